package reader;

import java.util.EventListener;
import java.util.EventObject;

//=====================================================================================
//  [LinkViewListener]
//      リンクアクションを通知するリスナー
//=====================================================================================
public interface LinkViewListener extends EventListener {

    // リンクViewの削除を通知する
    void deleteLinkView(EventObject e);
}
