/*
 * Plays a video file from the current book's directory as an overlay that the user can drag with
 * one finger and pinch to resize. setPath resolves the file and the start offset, onPrepared then
 * seeks and starts playback, and completion hides the view. Touches feed a gesture detector, which
 * moves the view and shows the media controller on a tap, and a scale detector, which resizes the
 * view around its centre. When the surface is destroyed, the hosting Reader2 is told to finish the
 * movie unless stopMovie set isUserCancel first.
 */
package reader2;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalratec.m2plus.Reader2;

import common.Common;
import common.Define;

/**
 * Video再生Viewクラス
 */
public class MyVideoView extends VideoView
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {

	private MediaController mediaController;
	/**
	 * Start offset in milliseconds, set by setPath and applied in onPrepared.
	 */
	private int seekTime;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleGestureDetector;
	/**
	 * stopMovie sets this before hiding the view so that surfaceDestroyed skips the finishMovie
	 * callback; setPath clears it for each new video.
	 */
	public boolean isUserCancel;

	public MyVideoView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnPreparedListener(this);
		setOnCompletionListener(this);
		// Registering as the surface callback is what lets surfaceDestroyed report the end of
		// playback.
		getHolder().addCallback(this);
		// A single controller is reused, and it is only attached to the view on the first tap.
		mediaController = new MediaController(context);
		gestureDetector = new GestureDetector(context, gestureListener);
		scaleGestureDetector = new ScaleGestureDetector(context, scaleListener);
	}
	
	/**
	 * 動画を再生する
	 * '#mm:ss'を指定することで開始時間を指定できる。
	 * 指定がない場合は0。
	 * @param path 動画ファイルパス
	 */
	public void setPath(String path) {
		setVisibility(VISIBLE);
		// Keeps this video surface drawn above the other surfaces in the window, so it overlays
		// the page.
		setZOrderMediaOverlay(true);
		// Text before the first '#' is the file name, relative to a directory named by the MD5
		// string of the current ISBN; text after it is the start time.
		String[] args = path.split("#");
		setVideoPath(Define.SD_ROOT_DIR + Common.getMD5Str(PDFInfo.isbn) + "/" + args[0]);
		if (1 < args.length) {
			args = args[1].split(":");
			// Minutes and seconds become milliseconds, e.g. 'clip.mp4#01:30' gives 60000 + 30000 =
			// 90000; a time without a ':' or with non-numeric parts throws.
			seekTime = Integer.parseInt(args[0]) * 60000 + Integer.parseInt(args[1]) * 1000;
		} else {
			seekTime = 0;
		}
		isUserCancel = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The seek can only be applied once the player is prepared, so the offset from setPath
		// waits until here.
		seekTo(seekTime);
		start();
	}

	/**
	 * 再生完了
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Hiding the view releases its surface, so surfaceDestroyed follows and, as this is not a
		// user cancel, finishMovie is called.
		setVisibility(GONE);
	}

	/**
	 * TouchEventをインターセプトして自前メソッドで処理する
	 * @return 常にtrue
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		scaleGestureDetector.onTouchEvent(ev);
		// Both detectors see every event; returning true keeps the rest of each gesture coming to
		// this view.
		return true;
	}

	/**
	 * SurfaceViewが消去された時、ユーザーによる停止でなければ動画終了を通知する
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The cast requires the view to be created with a Reader2 context.
		if (!isUserCancel) {
			((Reader2)getContext()).finishMovie();
		}
	}

	/**
	 * 再生中なら停止。 
	 */
	public void stopMovie() {
		// When nothing is playing, the view is left as it is and isUserCancel stays false.
		if (isPlaying()) {
			isUserCancel = true;
			setVisibility(GONE);
		}
	}

	/**
	 * ドラッグで移動、タップでコントローラー表示
	 */
	public final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		
		// Last raw touch position in the current drag; 0 means no earlier point yet.
		private int prevX; 
		private int prevY;
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Reset on each new touch, so the first scroll of a drag moves nothing.
			prevX = prevY = 0;
			return false;
		}
		
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			int x = Math.round(e2.getRawX());
			int y = Math.round(e2.getRawY());
			// The detector's distances are replaced with the move since the previous event in raw
			// screen coordinates, which the view's own movement does not shift, e.g. previous x
			// 200 and now 230 gives distanceX -30, moving the view 30 pixels right.
			if (0 == prevX) distanceX = 0; else  distanceX = prevX - x; 
			if (0 == prevY) distanceY = 0; else  distanceY = prevY - y; 
			int left = getLeft();
			int top = getTop();
			int right = getRight();
			int bottom = getBottom();
			// All four edges shift by the same amount, so the size is kept.
			layout(Math.round(left - distanceX), Math.round(top - distanceY),
					Math.round(right - distanceX), Math.round(bottom - distanceY));
			prevX = x;
			prevY = y;
			return false;
		};
		
		/**
		 * コントローラーを表示
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			setMediaController(mediaController);
			mediaController.show();
			return true;
		}
	};
	
	/**
	 * ピンチで拡大縮小
	 */
	public final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Returning true lets the detector go on to deliver onScale for this pinch.
			return true;
		}
		
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor is relative to the previous scale event, so resizing compounds over a
			// pinch.
			float scale = detector.getScaleFactor();
			Common.LOG("onScale:" + scale);
			// Every edge is scaled from the origin, then shifted so the centre stays in place. For
			// example, with left 100, right 300 and scale 1.5, the edges become 150..450, and x =
			// 100 gives 50..350.
			int left = Math.round(getLeft() * scale); 
			int top = Math.round(getTop() * scale);
			int right = Math.round(getRight() * scale);
			int bottom = Math.round(getBottom() * scale);
			// How far the scaled centre moved away from the old centre.
			int x = (left + right - getLeft() - getRight()) / 2;
			int y = (top + bottom - getTop() - getBottom()) / 2;
			layout(left - x, top - y, right - x, bottom - y);
			return true;
		};
	};

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {}

}
