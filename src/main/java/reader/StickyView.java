/*
 * A text view drawn as a colored note, placed by its margins inside a FrameLayout. It follows drag
 * gestures by changing those margins and reports drags and double taps, with its id, to one
 * StickyViewListener. Touch events are turned into screen coordinates before reaching a
 * GestureDetector. The detector's callbacks move the view and notify the listener set by
 * addListener.
 */
package reader;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.EventObject;

//=====================================================================================
//  [StickyView]
//      ページ上の付箋を表示するView（ドラッグで移動、ダブルタップで編集）
//=====================================================================================
public class StickyView extends TextView {

    private StickyViewListener listener;
    private GestureDetector gestureDetector;
    /**
     * The same LayoutParams object is edited on every drag and set again, so the layout picks up
     * the new margins.
     */
    private FrameLayout.LayoutParams params;
    private int stickyId;

    //=================================================================================
    //  コンストラクタ
    //      x, y    付箋左上の位置
    //=================================================================================
    public StickyView(Context con, int id, String text, String color, int x, int y) {

        super(con);
        stickyId = id;
        setText(text);
        setTextColor(Color.BLACK);
        // parseColor throws IllegalArgumentException for a string it cannot read, so color must be
        // in a form it accepts, such as #RRGGBB.
        setBackgroundColor(Color.parseColor(color));
        setPadding(8, 8, 8, 8);
        // Width is capped at a third of the screen and text at five lines ending in an ellipsis; a
        // 1080-pixel-wide screen caps the note at 360 pixels.
        setMaxWidth(con.getResources().getDisplayMetrics().widthPixels / 3);
        setMaxLines(5);
        setEllipsize(TextUtils.TruncateAt.END);

        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        setLayoutParams(params);

        gestureDetector = new GestureDetector(con, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector go on to report scrolls and double taps
                // for this gesture.
                return true;
            }

            // ドラッグ：付箋を動かして移動量を通知する（DBと同じく整数に切り捨てる）
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous minus the current position, so subtracting moves the
                // note with the finger. The cast drops fractions toward zero, so 2.7 moves 2
                // pixels, while the listener gets the unrounded floats.
                params.leftMargin -= (int)distanceX;
                params.topMargin -= (int)distanceY;
                setLayoutParams(params);
                if (listener != null)
                    listener.moveSticky(new EventObject(StickyView.this), stickyId, distanceX, distanceY);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null)
                    listener.doubleTapSticky(new EventObject(StickyView.this), stickyId);
                return true;
            }
        });
    }

    //=================================================================================
    //  タッチ
    //      付箋自体が動くので画面座標に直してから判定する
    //=================================================================================
    @Override
    public boolean onTouchEvent(MotionEvent e) {

        MotionEvent ev = MotionEvent.obtain(e);
        // Local coordinates would shift each time the note moves under the finger, so a copy is
        // given raw screen coordinates. The copy is recycled after use, and the original event is
        // left as it was.
        ev.setLocation(e.getRawX(), e.getRawY());
        gestureDetector.onTouchEvent(ev);
        ev.recycle();
        return true;
    }

    public void addListener(StickyViewListener listener) {
        // One listener is kept, and a later call replaces the earlier one.
        this.listener = listener;
    }
}
