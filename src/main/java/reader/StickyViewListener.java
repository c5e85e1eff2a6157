package reader;

import java.util.EventListener;
import java.util.EventObject;

//=====================================================================================
//  [StickyViewListener]
//      付箋の操作を通知するリスナー
//=====================================================================================
public interface StickyViewListener extends EventListener {

    // 付箋の移動を通知する（distanceX, distanceYは前回位置 - 今回位置）
    void moveSticky(EventObject e, int id, float distanceX, float distanceY);

    // 付箋のダブルタップを通知する
    void doubleTapSticky(EventObject e, int id);
}
