/*
 * Draws one page or a two-page spread on a SurfaceView, with zoom, pan, link boxes and word
 * highlights. When the surface width changes, two AsyncTasks start: one renders the bitmap and
 * computes the fit scale, and the other loads links and highlight rects from ContentsDB.
 * drawBitmap waits until both srcBitmap and lLink exist, so whichever task finishes second gives
 * the first frame. Touches go through the scale and gesture detectors, which change nowScale, dx,
 * dy and the link selection, and then the view redraws.
 */
package reader2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;

import com.zalratec.m2plus.Reader2;

import common.Common;

import db.ContentsDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder surfaceHolder;
	public ProgressBar progress;
	private Rect viewRect = new Rect(0, 0, 0, 0);
	private Bitmap srcBitmap = null;
	/**
	 * orgScale fits the bitmap into the view, and nowScale is the scale in use. userScale starts
	 * the page zoomed past the fit scale.
	 */
	private float userScale, orgScale, nowScale, doubleTapScale = 2;
	/**
	 * Pan offsets in screen pixels, applied after centring.
	 */
	private int dx = 0, dy = 0;
	/**
	 * Set during a pan or pinch so that the ACTION_UP ending it is not handled as a link tap.
	 */
	private boolean isGrap = false;
	/**
	 * A non-null lLink marks the DB load as done, and rLink is set only for a two-page spread.
	 */
	private List<HashMap<String, String>> lLink = null, rLink = null;
	private List<Rect> lHilights = null, rHilights = null;
	private List<LinkRect> linkRectArray = new ArrayList<LinkRect>();
	public int fragmentIdx;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleGestureDetector;
	/**
	 * Index into linkRectArray of the pressed link, or -1 for none.
	 */
	private int selectLinkIdx = -1;
	private MainImageTask mainImageTask;
	private LoadDBTask loadDBTask;

	public MySurfaceView(Context context) {
		super(context);
		init(context);
	}

	public MySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		gestureDetector = new GestureDetector(context, gestureListener);
		scaleGestureDetector = new ScaleGestureDetector(context, scaleListener);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// A Zoom preference of 5 gives userScale 1.5.
		userScale = 1.0f + pref.getInt("Zoom", 0) / 10.0f;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Only a change of width counts as a new layout. A change of height alone just redraws.
		boolean isNewView = (viewRect.width() != w);
		if (isNewView) {
			// Clearing these makes drawBitmap skip drawing until both tasks have filled them
			// again.
			srcBitmap = null;
			rLink = lLink = null;
			viewRect = new Rect(0, 0, w, h);
			mainImageTask = new MainImageTask();
			loadDBTask = new LoadDBTask();
			mainImageTask.execute((Void) null);
			loadDBTask.execute((Void) null);
		} else {
			drawBitmap();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void drawBitmap() {
		if (srcBitmap == null || lLink == null)
			return;
		if (progress.getVisibility() != View.GONE)
			progress.setVisibility(View.GONE);

		Canvas canvas = surfaceHolder.lockCanvas();
		if (canvas == null)
			return;
		canvas.drawColor(Color.BLACK);

		// The bitmap is drawn at nowScale, centred, then panned.
		canvas.setMatrix(createMatrix(nowScale));
		BitmapDrawable drawable = new BitmapDrawable(srcBitmap);
		int w = srcBitmap.getWidth();
		int h = srcBitmap.getHeight();
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);

		linkRectArray = new ArrayList<LinkRect>();
		if (rLink == null) {
			// pdfScale maps PDF page units to screen pixels, so links and highlights share the
			// bitmap's placement. A bitmap width of 1200, nowScale 0.5 and page width 600 give
			// 1.0.
			float pdfScale = srcBitmap.getWidth() * nowScale / PDFInfo.pageInfoArray.get(fragmentIdx).w;
			setLinkRect(lLink, 0);
			canvas.setMatrix(createMatrix(pdfScale));
		} else {
			// The spread bitmap holds two pages side by side, so the width is halved per page, and
			// right-page links are shifted by the left page's width.
			float pdfScale = srcBitmap.getWidth() * nowScale / 2 / PDFInfo.pageInfoArray.get(fragmentIdx).w;
			setLinkRect(lLink, 0);
			setLinkRect(rLink, PDFInfo.pageInfoArray.get(fragmentIdx).w);
			canvas.setMatrix(createMatrix(pdfScale));
		}

		if (PDFInfo.isLink) {
			for (int i = 0; i < linkRectArray.size(); i++) {
				LinkRect r = linkRectArray.get(i);
				if (i == selectLinkIdx) {
					if (r.url.startsWith("movie") || r.url.startsWith("audio")) {
						r.paint.setColor(Color.parseColor("#66FF0000"));
					} else {
						r.paint.setColor(Color.parseColor("#660000FF"));
					}
				}
				canvas.drawRect(r.rect, r.paint);
			}
		}
		for (Rect r : setHilightOffsetRect())
			canvas.drawRect(r, PDFInfo.hilightInfo.paint);
		surfaceHolder.unlockCanvasAndPost(canvas);
	}

	private Matrix createMatrix(float s) {
		// Centres the scaled bitmap: view width 1080 and bitmap width 1000 at scale 0.9 give bx =
		// (1080 - 900) / 2 = 90.
		int bx = (viewRect.width() - (int) (srcBitmap.getWidth() * nowScale)) / 2;
		int by = (viewRect.height() - (int) (srcBitmap.getHeight() * nowScale)) / 2;
		Matrix matrix = new Matrix();
		// Scaling comes first, so the later translations stay in screen pixels whatever s is.
		matrix.postScale(s, s);
		matrix.postTranslate(bx, by);
		matrix.postTranslate(dx, dy);
		return matrix;
	}

	private void setLinkRect(List<HashMap<String, String>> linkInfo, int offset) {
		for (int i = 0; i < linkInfo.size(); i++) {
			LinkRect linkRect = PDFUtil.linkToRect(linkInfo.get(i), offset);
			if (linkRect != null)
				linkRectArray.add(linkRect);
		}
	}

	private List<Rect> setHilightOffsetRect() {
		List<Rect> rects = new ArrayList<Rect>();
		if (PDFInfo.hilightInfo == null || lHilights == null)
			return rects;
		rects.addAll(lHilights);
		if (rHilights == null)
			return rects;
		// Right-page highlights get the same shift as right-page links.
		int offset = PDFInfo.pageInfoArray.get(fragmentIdx).w;
		for (Rect rect : rHilights)
			rects.add(new Rect(rect.left + offset, rect.top, rect.right + offset, rect.bottom));
		return rects;
	}

	// タッチイベント設定
	public final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// At rest, a double tap zooms to twice the fit scale and pans by the tap's distance
			// from the centre. A tap at x=900 in a view 1080 wide gives dx = -360. In any other
			// state it returns to fit.
			if (orgScale == nowScale && dx == 0 && dy == 0) {
				nowScale = orgScale * doubleTapScale;
				dx = -(((int) e.getX()) - viewRect.width() / 2);
				dy = -(((int) e.getY()) - viewRect.height() / 2);
			} else {
				nowScale = orgScale;
				dx = dy = 0;
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// At fit scale there is nothing to pan, so paging and link selection are left alone.
			if (orgScale == nowScale)
				return true;
			selectLinkIdx = -1;
			setViewPagerPaging(false);
			isGrap = true;
			// distanceX is the old position minus the new one, so subtracting it moves the page
			// with the finger.
			dx -= (int) distanceX;
			dy -= (int) distanceY;
			return false;
		}

		// メニュー表示切替
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Only taps in the middle third of the width toggle the menu.
			int width = getWidth() / 3;
			if (width < e.getX() && e.getX() < width * 2)
				((Reader2) getContext()).toggleMenu();
			return false;
		}
	};

	// ズーム設定
	public final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		float prevFocusX, prevFocusY;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector d) {
			selectLinkIdx = -1;
			setViewPagerPaging(false);
			isGrap = true;
			prevFocusX = d.getFocusX();
			prevFocusY = d.getFocusY();
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector d) {
			// Follows the pinch focus so the content moves with the fingers while scaling.
			dx -= (int) (prevFocusX - d.getFocusX());
			dy -= (int) (prevFocusY - d.getFocusY());
			prevFocusX = d.getFocusX();
			prevFocusY = d.getFocusY();
			nowScale *= d.getScaleFactor();
			// Zoom is capped at three times the fit scale. The lower limit is applied when the
			// finger lifts.
			if (orgScale * 3.0f < nowScale) {
				nowScale = orgScale * 3.0f;
			}
			return true;
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The pinch is seen first: at fit scale onScroll returns true and ends the event here.
		scaleGestureDetector.onTouchEvent(event);
		if (gestureDetector.onTouchEvent(event))
			return true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A press only records the link. The link fires on release if no drag happened in
			// between.
			int idx = isLinkTouch(event);
			if (idx != -1)
				selectLinkIdx = idx;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (isGrap) {
				isGrap = false;
				// A pinch below fit scale snaps back to fit, and pan is reset whenever the view is
				// at fit.
				if (nowScale < orgScale)
					nowScale = orgScale;
				if (orgScale == nowScale)
					dx = dy = 0;
			} else {
				// Releasing over a different link, or over no link, clears the selection and
				// cancels media.
				if (selectLinkIdx != -1 && selectLinkIdx == isLinkTouch(event)) {
					LinkRect linkRect = linkRectArray.get(selectLinkIdx);
					Common.LOG("url=" + linkRect.url);
					((Reader2) getContext()).touchLink(linkRect.url);
				} else {
					selectLinkIdx = -1;
					((Reader2) getContext()).cancelMedia();
				}
			}
			// Paging is turned back on after every release.
			setViewPagerPaging(true);
		}
		drawBitmap();
		return true; // 戻り値に実装しないと下の操作の制御に影響がある
	}

	// viewPagerのスクロール設定
	private void setViewPagerPaging(boolean enabled) {
		((Reader2) getContext()).viewPager.setPagingEnabled(enabled);
	}

	// リンクのタッチ判定
	private int isLinkTouch(MotionEvent event) {
		// Maps the touch back into PDF page units to test it against the link rects.
		if (srcBitmap == null)
			return -1;
		Matrix matrix = createMatrix(nowScale);
		float[] values = new float[9];
		matrix.getValues(values);
		float bx = values[Matrix.MTRANS_X], by = values[Matrix.MTRANS_Y];
		// Using the height keeps the scale right for spreads, whose width covers two pages.
		float pageScale = srcBitmap.getHeight() * nowScale / PDFInfo.pageInfoArray.get(fragmentIdx).h;
		// With bx=100 and pageScale=2, a touch at x=500 lands at page x 200.
		int x = Math.round((event.getX() - bx) / pageScale);
		int y = Math.round((event.getY() - by) / pageScale);
		for (int i = 0; i < linkRectArray.size(); i++) {
			// When links overlap, the first one in the list wins.
			if (linkRectArray.get(i).rect.contains(x, y))
				return i;
		}
		return -1;
	}

	public void killTaskAndBitmap() {
		// The tasks check isCancelled only before their work starts.
		if (mainImageTask != null)
			mainImageTask.cancel(true);
		if (loadDBTask != null)
			loadDBTask.cancel(true);
		// 画像を解放
		if (srcBitmap != null) {
			srcBitmap.recycle();
			srcBitmap = null;
		}
	}

	// 画像読み込み→開始
	class MainImageTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			// Bitmap calls take page numbers one higher than the DB queries in LoadDBTask.
			if (isCancelled() == false && !PDFInfo.isSpread) {
				srcBitmap = PDFUtil.getBitmap(PDFInfo.fragmentIdxToPage(fragmentIdx) + 1, false);
			} else if (isCancelled() == false) {
				PDFInfo.SpreadPage spPage = PDFInfo.getSpreadPage(fragmentIdx);
				if (spPage.isSingle)
					srcBitmap = PDFUtil.getBitmap(spPage.page, false);
				else
					srcBitmap = PDFUtil.getSpreadBitmap(getContext(), spPage.left, spPage.right);
			}
			if (srcBitmap != null) {
				// The fit scale is the smaller ratio: a view of 1080x1920 and a bitmap of
				// 1200x1600 give sx 0.9 and sy 1.2, so 0.9.
				float sx = (float) viewRect.width() / srcBitmap.getWidth();
				float sy = (float) viewRect.height() / srcBitmap.getHeight();
				orgScale = (sx < sy) ? sx : sy;
				nowScale = orgScale * userScale;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, and draws nothing until the links are loaded too.
			drawBitmap();
		}
	}

	// DB読み込み→開始
	class LoadDBTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			if (isCancelled() == false && !PDFInfo.isSpread) {
				int current = PDFInfo.fragmentIdxToPage(fragmentIdx);
				lLink = ContentsDB.getLink(PDFInfo.isbn, Integer.toString(current));
				if (PDFInfo.isHilight())
					lHilights = PDFInfo.hilightInfo.getRect(current);
			} else if (isCancelled() == false) {
				PDFInfo.SpreadPage spPage = PDFInfo.getSpreadPage(fragmentIdx);
				if (spPage.isSingle) {
					lLink = ContentsDB.getLink(PDFInfo.isbn, Integer.toString(spPage.page - 1));
					if (PDFInfo.isHilight())
						lHilights = PDFInfo.hilightInfo.getRect(spPage.page - 1);
				} else {
					lLink = ContentsDB.getLink(PDFInfo.isbn, Integer.toString(spPage.left - 1));
					// rLink is set only here, and drawBitmap uses it to choose the spread layout.
					rLink = ContentsDB.getLink(PDFInfo.isbn, Integer.toString(spPage.right - 1));
					if (PDFInfo.isHilight()) {
						lHilights = PDFInfo.hilightInfo.getRect(spPage.left - 1);
						rHilights = PDFInfo.hilightInfo.getRect(spPage.right - 1);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Draws nothing until the bitmap has also been loaded.
			drawBitmap();
		}
	}
}
