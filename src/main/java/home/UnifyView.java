/*
 * Custom view that shows one page of a book shelf grid and turns gestures into taps, page flips
 * and drag reordering, with ControlPriority holding the order and the views. Layout is deferred:
 * onSizeChanged only records the size and sets initialize, and the next onDraw runs init to count
 * pages, clamp nowPage and place the page. Taps report an ISBN, flings change page, and a long
 * press starts a drag that onTouchEvent follows until the finger lifts, when the new order goes to
 * the listener. Holding a dragged thumbnail past either edge for 1.5 seconds flips the page.
 */
package home;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zalratec.m2plus.R;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Timer;
import java.util.TimerTask;

public class UnifyView extends View implements GestureDetector.OnGestureListener {

    private ControlPriority cp;
    public boolean initialize = true;
    /**
     * Static, so every instance shares the current page and it outlives a recreated view.
     */
    private static int nowPage;
    private GestureDetector gestureDetector;
    private int allScreenNum;           //全ページ数
    private UnifyViewListner listener;
    private int width;
    private int height;
    boolean isBigThumbNail = true;

    // Dragしているか
    private boolean isLongTouch = false;

    private boolean outOfScreen = false;
    private Timer scrollTimer = null;
    private int outOfScreenTime;
    private Handler timerHandler = new Handler();
    private static final int timerDelay = 100;
    private static final int waitTime = 1500;

    public UnifyView(Context c, boolean isBig) {
        super(c);
        setFocusable(true);
        cp = new ControlPriority(c);
        gestureDetector = new GestureDetector(this);
        isBigThumbNail = isBig;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        //縦横の背景設定と初期化用にwidth,heightを渡す
        width = w;
        height = h;

        initialize = true;
    }

    private void init() {
        //縦横の背景設定
        if (width > height) {
            this.setBackgroundResource(R.drawable.home_bg_yoko);
        } else {
            this.setBackgroundResource(R.drawable.home_bg_tate);
        }

        int thumbnailWidth = isBigThumbNail ? 150 : 60;
        int thumbnailHeight = isBigThumbNail ? 200 : 80;
        int columnNum = width / (thumbnailWidth + 10);
        int rowNum = height / (thumbnailHeight + 10);
        // Pages needed at this size: big thumbnails on 1080 x 1260 fit 6 x 6 = 36 per page, so 40
        // ISBNs give ceil(40 / 36) = 2; an empty shelf still counts as one page.
        allScreenNum = (int) Math.ceil((double) cp.isbnCount() / (double) (columnNum * rowNum));

        if (allScreenNum == 0)
            allScreenNum = 1;

        if (nowPage >= allScreenNum)
            nowPage = allScreenNum - 1;

        if (listener != null)
            listener.setPosImage(allScreenNum, nowPage);

        cp.setBitmaps(nowPage, width, height, isBigThumbNail);

        initialize = false;
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (initialize) {
            init();
        }

        cp.drawBitmaps(canvas);
    }

    public void add(String isbn) {
        cp.add(isbn);
    }

    public void clear() {
        cp.clear();
    }

    // タッチイベントが起きた時のメソッド
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture callbacks here all return false, so after the detector has seen an event it
        // still reaches the drag handling below.
        if (gestureDetector.onTouchEvent(event))
            return true;

        if (isLongTouch) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    isLongTouch = false;
                    timerCancel();
                    cp.reverseOpaque();
                    // calcOrder reinserts the dragged ISBN, then the page is laid out again and
                    // the listener receives the whole reordered list.
                    if (cp.calcOrder(nowPage, getWidth(), getHeight(), isBigThumbNail)) {
                        cp.setBitmaps(nowPage, getWidth(), getHeight(), isBigThumbNail);
                        ArrayList<String> isbnList = cp.getISBNList();
                        if (listener != null) {
                            listener.sortContents(new EventObject(this), isbnList);
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    cp.callMoveEvent(event);

                    // While any part of the dragged view is off screen a 100 ms timer runs; later
                    // off-screen moves do not restart it, and moving back inside cancels it and
                    // resets the wait.
                    if (cp.isScreenOutCheck(width)) {
                        outOfScreen = true;

                        if (scrollTimer == null) {
                            outOfScreenTime = 0;
                            scrollTimer = new Timer(true);
                            scrollTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Ticks arrive on the Timer's own thread; posting to
                                    // timerHandler runs timerEvent on the thread that created the
                                    // view, where view state is touched.
                                    timerHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            timerEvent();
                                        }
                                    });
                                }
                            }, timerDelay, timerDelay);
                        }
                    } else {
                        timerCancel();
                    }

                    break;
            }

            invalidate();
        }

        return true;
    }

    //ドラッグ中画面外に移動したときのタイマー
    private void timerEvent() {
        if (outOfScreen) {
            // Fifteen ticks of 100 ms reach the 1500 ms wait; the page then moves toward the edge
            // the view crossed and the timer stops, so one hold flips one page.
            outOfScreenTime += timerDelay;
            if (cp.selectedView != null && outOfScreenTime >= waitTime) {
                scroll(cp.isOutOfRight(width));
                timerCancel();
            }
        } else {
            timerCancel();
        }
    }

    private void timerCancel() {
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }

        outOfScreen = false;
        outOfScreenTime = 0;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    //タップ時に呼ばれる
    @Override
    public boolean onSingleTapUp(MotionEvent event) {

        String isbn = cp.touchBmpISBN(event);
        if (listener != null && !isbn.equals("")) {
            listener.touchImage(new EventObject(this), isbn);
        }

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent event, MotionEvent e2, float dx, float dy) {
        return false;
    }

    //長押し時に呼ばれる
    @Override
    public void onLongPress(MotionEvent event) {
        // A hit lifts the thumbnail from the page, makes it translucent and switches onTouchEvent
        // into drag mode; a miss leaves isLongTouch false.
        isLongTouch = cp.isLongTouch(event);
        if (isLongTouch) {
            cp.opaqueBitmap();
            invalidate();
        }
    }

    //フリック時に呼ばれる
    @Override
    public boolean onFling(MotionEvent event, MotionEvent event2, float vx, float vy) {
        // Only flings faster than 1000 pixels per second count, and only with more than one page;
        // a rightward fling goes to the previous page.
        if (allScreenNum > 1 && 1000 < Math.abs((int) vx)) {
            boolean isSwipeRight = vx >= 0;
            scroll(!isSwipeRight);
        }

        return false;
    }

    //スクロール処理
    private void scroll(boolean isRight) {
        if (isRight) {
            nowPage++;
        } else {
            nowPage--;
        }

        // Pages wrap: with 3 pages, stepping right from page 2 gives 3, which becomes 0, and
        // stepping left from 0 gives -1, which becomes 2.
        if (nowPage < 0)
            nowPage = allScreenNum - 1;

        if (allScreenNum <= nowPage)
            nowPage = 0;

        cp.setBitmaps(nowPage, getWidth(), getHeight(), isBigThumbNail);
        if (listener != null) {
            listener.setPosImage(allScreenNum, nowPage);
        }

        invalidate();
    }

    //リスナー
    public void addListener(UnifyViewListner la) {
        // Holds one listener; a later call replaces it.
        listener = la;
    }
}
