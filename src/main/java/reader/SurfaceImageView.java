/*
 * Shows one page bitmap on a SurfaceView by scaling a source bitmap into a display bitmap and
 * drawing it at an offset over a light gray background. Every touch goes through onTouchEvent:
 * pinch deltas change the scale in multiScaling, lifting the second finger snaps the image back to
 * the edges or the center, and every event is also handed to a GestureDetector, which calls back
 * for scroll, fling, tap and double tap. srcBitmap must be set before initBitmap, replaceBitmap or
 * surfaceChanged run, because each reads it. Redraws, flings and taps are reported to one
 * registered SurfaceImageViewListener.
 */
package reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import db.ContentsDB;

import java.util.EventObject;
import java.util.HashMap;

public class SurfaceImageView extends SurfaceView
    implements SurfaceHolder.Callback, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	/**
	 * Zoom cap: multiScaling rejects scales above orgScale * MAX_POW, while link zoom in
	 * replaceBitmap(redraw, bookID, pageNo) compares the scale with MAX_POW itself and falls back
	 * to orgScale when it is larger.
	 */
	private final static float MAX_POW = 3.0f;		// 1Pで最大拡大率

	/**
	 * Only one listener is held, and addListener replaces it; every callback site checks it for
	 * null first.
	 */
	protected SurfaceImageViewListener listener;
	private SurfaceHolder holder;					// サーフェスホルダー
	private GestureDetector gestureDetector;		// ジェスチャークラス
	private Context con;							// コンテキスト

	/**
	 * Multiplier that initBitmap(true) applies on top of the fit scale.
	 */
	private float settingPow;

	public int displayWidth, displayHeight;			// 画面の幅、高さ
	public Bitmap srcBitmap;						// 元画像
	public Bitmap convBitmap = null;				// 表示画像（リサイズされたりしたもの）

	/**
	 * orgScale fits the page to the screen, width in portrait and height in landscape; nowScale is
	 * the current scale, and onDoubleTap and link zoom test nowScale == orgScale exactly to detect
	 * the unzoomed state.
	 */
	public float orgScale, nowScale = 0;			// 拡大率
	/**
	 * Top-left corner of convBitmap on the surface; negative values mean the image is scrolled
	 * left or up.
	 */
	public Point nowPoint = new Point();			// 表示位置
	/**
	 * Inverts the direction flag passed to imageFling.
	 */
	public boolean LeftFlg;							// 左開きｏｒ右開き
	/**
	 * When true, flings are ignored and the next single tap is reported through touchSticky, which
	 * also ends the mode.
	 */
	public boolean stickyMode = false;				// 付箋モード
	/**
	 * Suppresses one touchLink; onSingleTapUp clears it after every non-sticky tap.
	 */
	public boolean isBtnTouch = false;

	/**
	 * When false, onScroll keeps x fixed; link zoom sets it false, and pinch zoom or double-tap
	 * zoom sets it back to true.
	 */
	private boolean isXScrl = true;					// 画像と違う軸のコントロールをできなくする
	/**
	 * When true, any fast horizontal fling counts as being at an edge and turns the page.
	 */
	private boolean isFakeReflow = false;			// 疑似リフロー
	/**
	 * Makes onDoubleTap alternate between zooming in and resetting to the fit scale.
	 */
	private boolean isDblTapZoom = false;			// ダブルタップで拡大

//===============================================
//コンストラクタ
//===============================================
	public SurfaceImageView(Context con) {
		super(con);
	    this.con = con;

	    holder = getHolder();
	    holder.addCallback(this);

	    // Because this view also implements OnDoubleTapListener, the detector delivers double taps
	    // to it as well.
	    gestureDetector = new GestureDetector(this);

	    // 画面サイズ
	    WindowManager wm = (WindowManager )con.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    // These are only initial values; surfaceChanged replaces them with the real surface size.
	    displayWidth  = display.getWidth();
	    displayHeight = display.getHeight();

	    // The Zoom preference is in tenths, so 5 gives a setting zoom of 1.5.
	    settingPow = 1.0f + PreferenceManager.getDefaultSharedPreferences(con).getInt("Zoom", 0) / 10.0f;
	}

//===============================================
//向き（V updown, H left right)
//===============================================
	private boolean isVertical() {
		// A square screen counts as landscape, so fitting then uses the height.
		return (displayWidth < displayHeight);
	}

//===============================================
//サーフェス作ったとき
//===============================================
	public void surfaceCreated(SurfaceHolder holder) { }

//===============================================
//サーフェス変わった時
//===============================================
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The bitmap is rebuilt only when the size really changes, for example on rotation from
		// 480x800 to 800x480, and it is then recentered at the preference zoom; otherwise the
		// current state is just redrawn.
		if ( (displayWidth != width) || (displayHeight != height) ) {
			displayWidth  = width;
			displayHeight = height;
			initBitmap(true);
		}
		drawBitmap();
	}

//===============================================
//サーフェス破棄時
//===============================================
	public void surfaceDestroyed(SurfaceHolder holder) { }

//===============================================
//初期化
//	reset	画像の向きが変化した時など
//===============================================
	public void initBitmap(boolean reset) {
		// Example: a 600-pixel-wide source on a 480-wide portrait screen gives orgScale 0.8, and
		// with a Zoom preference of 5 (settingPow 1.5) nowScale becomes 1.2.
		if (isVertical() == true) {
			orgScale = (float)displayWidth / srcBitmap.getWidth();
		} else {
			orgScale = (float)displayHeight / srcBitmap.getHeight();
		}
		nowScale = orgScale;
		if (reset)
			nowScale *= settingPow;		// 設定ズームにする

		// The old display bitmap is released before the new one is made, so only one scaled copy
		// exists at a time.
		ReaderCommon.killBitmap(convBitmap);
		convBitmap = ReaderCommon.getConvBitmap(srcBitmap, nowScale);

		// Centers the image; a larger image gets negative offsets, for example 960 wide on 480
		// gives x = -240.
		nowPoint.x = (displayWidth  - convBitmap.getWidth()) / 2;
		nowPoint.y = (displayHeight - convBitmap.getHeight()) / 2;
	}

//===============================================
//Bitmapを入れ替える
//===============================================
	public void replaceBitmap(boolean redraw) {
		// This overload keeps the current nowScale for the new source and only recomputes
		// orgScale; the position is kept when the scaled width is unchanged and recentered
		// otherwise, and a change in height alone does not recenter.
		int oldWidth = convBitmap.getWidth();	// 比較用

		float w;
		if (isVertical() == true) {
			w = srcBitmap.getWidth();
			orgScale = (displayWidth / w);
		} else {
			w = srcBitmap.getHeight();
			orgScale = (displayHeight / w);
		}

		ReaderCommon.killBitmap(convBitmap);
		convBitmap = ReaderCommon.getConvBitmap(srcBitmap, nowScale);

		// 表示サイズが変わった場合は位置を再計算する
		if (oldWidth != convBitmap.getWidth()) {
			nowPoint.x = (displayWidth  - convBitmap.getWidth()) / 2;
			nowPoint.y = (displayHeight - convBitmap.getHeight()) / 2;
		}
		if (redraw)
			drawBitmap();
	}

//===============================================
//Bitmapを入れ替える
//	リンク先へグローアップ
//===============================================
	public void replaceBitmap(boolean redraw, String bookID, int pageNo) {
		// Link zoom locks horizontal scrolling until a pinch or double-tap zoom unlocks it.
		isXScrl = false;

		float w;
		w = srcBitmap.getWidth();
		// Unlike initBitmap, this path always fits the width, whatever the orientation.
		orgScale = (displayWidth / w);

		HashMap<String, String> mapRect = ContentsDB.getMinRect(bookID, pageNo);
		// The values stored in the database are widened by a 5-pixel margin: 5 is added to the
		// width and 5 is taken off the start; a missing or non-numeric value makes parseInt throw
		// NumberFormatException.
		int rectWidth = Integer.parseInt(mapRect.get("RectWidth")) + 5;
		int width = Integer.parseInt(mapRect.get("Width"));
		int rectStartX = Integer.parseInt(mapRect.get("StartX")) - 5;
		// pp is the scale at which the rectangle spans the display. Example: display 480 and
		// RectWidth 395 give rectWidth 400 and pp 1.2; Width 1000 gives scaledWidth 1200, so a
		// 1000-pixel source gets nowScale 1.2.
		float pp = (float)displayWidth / rectWidth;
		float scaledWidth = width * pp;

		if (rectWidth != 0) {
			w = srcBitmap.getWidth();
			nowScale = (scaledWidth / w);
			// A scale below the fit or above MAX_POW falls back to the fit width.
			if ((nowScale < orgScale) || (MAX_POW < nowScale))
				nowScale = orgScale;
		} else {
			nowScale = orgScale;
		}

		ReaderCommon.killBitmap(convBitmap);
		convBitmap = ReaderCommon.getConvBitmap(srcBitmap, nowScale);
		// At the fit scale the page is left-aligned; otherwise the rectangle start moves to the
		// left edge, so StartX 105 (rectStartX 100) at pp 1.2 gives x = -120 - 5 = -125. Both
		// cases center the image vertically.
		if (nowScale == orgScale) {
			nowPoint.x = 0;
			nowPoint.y = (displayHeight - convBitmap.getHeight()) / 2;
		} else {
			nowPoint.x = -(int)(rectStartX * pp) - 5;
			nowPoint.y = (displayHeight - convBitmap.getHeight()) / 2;
		}

		if (redraw)
			drawBitmap();
	}

//===============================================
//画面描画
//===============================================
	public void drawBitmap() {
		// The listener hears of each frame before it is drawn.
		if (listener != null) {
			listener.surfaceChange(new EventObject(this));
		}

		Rect rect = new Rect(0, 0, displayWidth, displayHeight);
		Canvas can = holder.lockCanvas(rect);
		// Fills the whole surface so that areas the image does not cover are cleared.
		can.drawColor(Color.LTGRAY);

		Paint paint = new Paint();
		can.drawBitmap(convBitmap, nowPoint.x, nowPoint.y, paint);

		holder.unlockCanvasAndPost(can);
	}

	/**
	 * Stores the caller's Point object itself, so later changes to nowPoint also change the
	 * caller's Point.
	 */
	public void drawBitmap(Point p) {
		nowPoint = p;
		drawBitmap();
	}

//===============================================
//画面中央へ
//===============================================
	public void center() {
		nowPoint.x = (displayWidth  - convBitmap.getWidth()) / 2;
		nowPoint.y = (displayHeight - convBitmap.getHeight()) / 2;
		drawBitmap(nowPoint);
	}

//===============================================
//マルチタッチ
//===============================================
	public boolean onTouchEvent(MotionEvent e) {
		// The old mode is read before judgeMultiMode updates ReaderCommon.multiMode, which lets
		// the switch from two fingers to fewer be detected.
		boolean oldMultiMode = ReaderCommon.multiMode;
		ReaderCommon.judgeMultiMode(e);

		// Pinch zoom is checked on every event, before any repositioning.
		multiScaling(e);

		// 2本指を離したときは位置調整する
		if (oldMultiMode && (oldMultiMode != ReaderCommon.multiMode)) {
			// 横
			if (nowPoint.x > 0) {
				if (displayWidth < convBitmap.getWidth()) {
					nowPoint.x = 0;
				} else {
					nowPoint.x = (displayWidth - convBitmap.getWidth()) / 2;
				}
			} else if ( (nowPoint.x + convBitmap.getWidth()) < displayWidth) {
				if (displayWidth < convBitmap.getWidth())
					nowPoint.x += displayWidth - (nowPoint.x + convBitmap.getWidth());
				else
					nowPoint.x = (displayWidth - convBitmap.getWidth()) / 2;
			} 
			// 縦
			if (nowPoint.y > 0) {
				// The vertical axis uses the same rules as the horizontal one, with heights.
				if (displayHeight < convBitmap.getHeight()) {
					nowPoint.y = 0;
				} else {
					nowPoint.y = (displayHeight - convBitmap.getHeight()) / 2;
				}
			} else if ( (nowPoint.y + convBitmap.getHeight()) < displayHeight) {
				if (displayHeight < convBitmap.getHeight())
					nowPoint.y += displayHeight - (nowPoint.y + convBitmap.getHeight());
				else
					nowPoint.y = (displayHeight - convBitmap.getHeight()) / 2;
			} 
			drawBitmap();
		}

		// The detector's result is ignored, and true is always returned so that this view keeps
		// getting the rest of the gesture.
		if(gestureDetector.onTouchEvent(e)){
		}
		return true;
	}

//===============================================
//拡大率はorgScale～orgScaleのMAX_POW倍に制限する
//===============================================
	private void multiScaling(MotionEvent e) {
		// The pinch delta is divided by 1500, so d = 300 adds 0.2 to the scale. The new scale is
		// used only if it is above orgScale and at most orgScale * MAX_POW; other values are
		// dropped, so a pinch cannot shrink the page below the fit.
		int d = ReaderCommon.getPinchDelta(e);
		if (d != 0) {
			float np = nowScale + ((float)d / 1500);		// 仮設定の拡大率
			if (np > orgScale) {
				if (np > orgScale * MAX_POW) {
				} else {
					isXScrl = true;
					nowScale = np;
					Point beforeP = new Point(convBitmap.getWidth(), convBitmap.getHeight());
					ReaderCommon.killBitmap(convBitmap);
					convBitmap = ReaderCommon.getConvBitmap(srcBitmap, nowScale);
					Point afterP = new Point(convBitmap.getWidth(), convBitmap.getHeight());
					// The offset is moved by ReaderCommon.getDeltaPoint of the old and new sizes,
					// so the view shifts along with the resize.
					Point vec = ReaderCommon.getDeltaPoint(beforeP, afterP);
					nowPoint = new Point(nowPoint.x + vec.x, nowPoint.y + vec.y);
					drawBitmap(nowPoint);
				}
			}
		}
	}

//===============================================
//スクロール
//===============================================
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float scrollX, float scrollY) {
		// A scroll distance is subtracted from the offset, which is then clamped to [-(image -
		// display), 0] on each axis where the image is larger than the screen. Example: width 800
		// on a 480 screen allows x from -320 to 0. Axes where the image fits cannot scroll, and
		// nothing scrolls while two fingers are down.
		int rx = nowPoint.x;
		int ry = nowPoint.y;
		if (!ReaderCommon.multiMode) {
			// スクロール範囲の制限は画像の大きさを越えるときのみ
			if (convBitmap.getWidth() > displayWidth) {
				rx -= (int)scrollX;
				int dx = -(convBitmap.getWidth() - displayWidth);
				if (rx < dx)
					rx = dx;
				else if (rx > 0)
					rx = 0;
			}
			if (convBitmap.getHeight() > displayHeight) {
				ry -= (int)scrollY;
				int dy = -(convBitmap.getHeight() - displayHeight);
				if (ry < dy)
					ry = dy;
				else if (ry > 0)
					ry = 0;
			}

			// With the horizontal lock on, only the vertical offset changes.
			if (isXScrl == false)
				rx = nowPoint.x;
			nowPoint = new Point(rx, ry);
			drawBitmap(nowPoint);
		}
		return false;
	}

//===============================================
//フリック
//===============================================
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 付箋打ち中はフリックイベント殺す
		if (stickyMode)
			return false;

		if (!ReaderCommon.multiMode) {
			// Only horizontal speeds above 1000 pixels per second count. The page turns only if
			// the image fits in width or is scrolled fully to one edge, so a fling in the middle
			// of a zoomed page is ignored.
			if ( Math.abs((int)velocityX) > 1000 ) {
				boolean f = false;
				if (   (displayWidth > convBitmap.getWidth())
					|| (nowPoint.x == 0)
					|| (nowPoint.x == (displayWidth - convBitmap.getWidth())) )
					f = true;
				if (isFakeReflow)	// 疑似リフローは常に画面外とする
					f = true;

				if (f) {
					// A leftward fling (negative velocity) gives rt = true, and LeftFlg flips it
					// for the opposite binding.
					boolean rt;
					if (velocityX < 0)
						rt = true;
					else
						rt = false;
					if (LeftFlg)
						rt = (rt == false);
					if (listener != null)
						listener.imageFling(new EventObject(this), rt);
				}
			}
		}
		return false;
	}

//===============================================
//リセット
//	リセット具合：０画面外、１画面内
//	フリック方向：０右へ、１左へ
//===============================================
	public void flingReset(boolean reset, boolean fricFlg) {
		
		// Only an image wider than the screen is moved. The two conditions cover every case: when
		// reset and fricFlg differ, x becomes 0 (left edge), and otherwise it becomes -range
		// (right edge); for example range 320 with reset true and fricFlg false gives x = 0.
		// Nothing is redrawn here.
		if (convBitmap.getWidth() > displayWidth) {
			int range = convBitmap.getWidth() - displayWidth;
			if ( (!fricFlg && reset) || (fricFlg && !reset) )
				nowPoint.x = 0;
			if ( (!fricFlg && !reset) || (fricFlg && reset) )
				nowPoint.x = -range;
		}
	}

	/**
	 * The remaining gesture callbacks do nothing.
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}
	public void onLongPress(MotionEvent e) {
	}
	public void onShowPress(MotionEvent e) {
	}
//===============================================
//タッチ
//===============================================
	public boolean onSingleTapUp(MotionEvent e) {
		// 付箋打ち中のタッチは付箋イベントを通知する
		if (stickyMode) {
			// A sticky tap uses up the tap and ends sticky mode even when no listener is set.
			if (listener != null)
				listener.touchSticky(new EventObject(this), e, nowPoint);
			stickyMode = false;
			return false;
		}

		// A tap flagged by isBtnTouch does not reach touchLink; the flag is cleared either way.
		if ((listener != null) && (isBtnTouch == false)) {
			listener.touchLink(new EventObject(this), e);
		}
		isBtnTouch = false;
		return false;
	}

	public boolean onDoubleTap(MotionEvent e) {
		// Zoom happens only from the unzoomed, not already double-tapped state; any other state is
		// reset through initBitmap(false) to the centered fit, without the preference zoom.
		if ((isDblTapZoom == false) && (nowScale == orgScale)) {
			// 2倍で画面中央にダブルタップ座標を配置する
			// 拡大時、左右は座標が移動、上下は中央へ来るように
			float deltaX = e.getX() - (displayWidth / 2f);
			float deltaY = e.getY() - (displayHeight / 2f);
			nowPoint = new Point((int)-deltaX, (int)-deltaY);
			Point beforePoint = new Point(convBitmap.getWidth(), convBitmap.getHeight());
			nowScale = orgScale * 2;
			ReaderCommon.killBitmap(convBitmap);
			convBitmap = ReaderCommon.getConvBitmap(srcBitmap, nowScale);
			Point afterPoint = new Point(convBitmap.getWidth(), convBitmap.getHeight());
			Point deltaPoint = new Point((afterPoint.x - beforePoint.x) / 2
									   , (afterPoint.y - beforePoint.y) / 2);
			nowPoint = new Point(nowPoint.x - deltaPoint.x, nowPoint.y - deltaPoint.y);
			drawBitmap(nowPoint);
			isXScrl = true;
			isDblTapZoom = true;	// ダブルタップズームのフラグ
		} else {
			initBitmap(false);
			drawBitmap(nowPoint);
			isDblTapZoom = false;
		}

		return true;
	}

	/**
	 * Replaces any listener set before.
	 */
	public void addListener(SurfaceImageViewListener listener) {
		this.listener = listener;
	}

	/**
	 * The other double-tap callbacks are not used.
	 */
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}
}
