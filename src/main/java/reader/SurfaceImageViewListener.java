/*
 * Callbacks from SurfaceImageView: redraw before each frame, page flings with a direction flag,
 * plain taps for link handling, and sticky taps with the image offset.
 */
package reader;

import android.graphics.Point;
import android.view.MotionEvent;

import java.util.EventListener;
import java.util.EventObject;

public interface SurfaceImageViewListener extends EventListener {
	// サーフェス再描画イベント
    void surfaceChange(EventObject e);

	// フリックイベント
    void imageFling(EventObject e, boolean fricFlg);

	// タッチイベント
    void touchLink(EventObject e, MotionEvent me);

	// タッチ（付箋）
    void touchSticky(EventObject e, MotionEvent me, Point nowPoint);
}
