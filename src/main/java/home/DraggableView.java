/*
 * One book thumbnail on the home shelf: it loads or builds a bitmap for an ISBN, keeps the
 * rectangle dst it is drawn in, and follows the finger while dragged. setPosition must run before
 * move or onDraw can show anything, since it fetches the bitmap from the cache or addCacheBitmap
 * and centres it in its box. onTouchEvent arms dragging on a down inside dst, shifts dst by each
 * move's delta while armed, and reports whether the point is inside.
 */
package home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.ImageView;

import common.Common;
import common.Define;
import common.ImageCache;

import java.io.File;

public class DraggableView extends ImageView {

    private Bitmap showBitmap;
    private Point prePoint = new Point(0, 0);
    private Point touchPoint = new Point(0, 0);
    private Paint paint = new Paint();
    private boolean isDragable = false;
    public Rect dst;
    public String ISBN;
    /**
     * Defaults are the big size. The constructor and addCacheBitmap set them from isBig.
     */
    private int thumbnailWidth = 150;
    private int thumbnailHeight = 200;
    private boolean isBig;

    public DraggableView(Context context, String isbn, boolean isBig) {
        super(context);
        ISBN = isbn;
        this.isBig = isBig;
        // キャッシュした表紙でも小さい枠に置く
        if (!isBig) {
            thumbnailWidth = 60;
            thumbnailHeight = 80;
        }
        dst = new Rect(0, 0, thumbnailWidth, thumbnailHeight);
    }

    public Bitmap addCacheBitmap() {
        String path = Define.SD_ROOT_DIR + Common.getMD5Str(ISBN);
        String imagePath;
        if (isBig) {
            imagePath = Common.getBigBitmapPath(ISBN);
        } else {
            imagePath = Common.getSmallBitmapPath(ISBN);
        }

        Bitmap bitmap = null;
        File pathObj = new File(path);
        File imagePathObj = new File(imagePath);

        // A cover is read only when both the per-ISBN directory, named from the MD5 of the ISBN,
        // and the size-specific image file exist.
        if (pathObj.exists() && imagePathObj.exists()) {
            bitmap = Common.getBitmapFromSD(imagePath);
        }

        if (isBig) {
            thumbnailWidth = 150;
            thumbnailHeight = 200;
        } else {
            thumbnailWidth = 60;
            thumbnailHeight = 80;
        }

        // 表紙がまだ無い本は空の枠（キャッシュしない）
        if (bitmap == null) {
            return Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
        }

        // Scales by the smaller ratio so the whole cover fits in the box with its aspect kept: a
        // 300 x 600 cover in the 150 x 200 box gives sx 0.5 and sy 0.333, so 100 x 200. Only
        // scaled covers go into the cache.
        Matrix m = new Matrix();
        float sx = (float) thumbnailWidth / bitmap.getWidth();
        float sy = (float) thumbnailHeight / bitmap.getHeight();
        float scale = sx < sy ? sx : sy;
        m.postScale(scale, scale);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        ImageCache.setHomeIconImage(ISBN, bitmap);

        return bitmap;
    }

    public void setPosition(int x, int y) {
        showBitmap = ImageCache.getHomeIconImage(ISBN);
        if (showBitmap == null) {
            showBitmap = addCacheBitmap();
        }

        // Centres the bitmap in its box, so that 100 x 200 cover placed at x = 10 gets left = (150
        // - 100) / 2 + 10 = 35.
        dst.left = (thumbnailWidth - showBitmap.getWidth()) / 2 + x;
        dst.top = (thumbnailHeight - showBitmap.getHeight()) / 2 + y;
        dst.right = dst.left + showBitmap.getWidth();
        dst.bottom = dst.top + showBitmap.getHeight();
    }

    /**
     * Keeps the bitmap's size, so dst only translates.
     */
    public void move(int x, int y) {
        dst.left = x;
        dst.top = y;
        dst.right = x + showBitmap.getWidth();
        dst.bottom = y + showBitmap.getHeight();

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (showBitmap == null)
            return;

        canvas.drawBitmap(showBitmap, dst.left, dst.top, paint);
    }

    public void alpha(int i) {
        paint.setAlpha(i);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        //タッチポイントを取得
        int px = (int) event.getX();
        int py = (int) event.getY();

        //ドラッグの処理
        if (event.getAction() == MotionEvent.ACTION_MOVE && isDragable) {
            // The move is applied before the hit test, so dst follows the finger even when a fast
            // move has left the old rectangle.
            touchPoint.set(px, py);
            move(dst.left + (touchPoint.x - prePoint.x),
                    dst.top + (touchPoint.y - prePoint.y));
            prePoint.set(touchPoint.x, touchPoint.y);
        }

        //タッチ判定
        if (isTouchImage(px, py)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                prePoint.set(px, py);
                isDragable = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                isDragable = false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * タッチイベントが画像範囲内で起きたか
     */
    private boolean isTouchImage(int px, int py) {
        return dst.left <= px && px <= dst.right &&
                dst.top <= py && py <= dst.bottom;
    }
}
