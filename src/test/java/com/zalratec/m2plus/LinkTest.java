/*
 * Robolectric tests of the links on the sample book's page index 4, plus pinch zoom and the Link
 * toggle. Two shadows replace the system surface: PageSurface gives the page view a Holder whose
 * canvas draws into a bitmap the test can read, and VideoSurface also records the path passed to
 * setVideoPath. openReader starts Reader2 at a page, then drawPage creates the surface and waits
 * through settle until the page's progress view is GONE. tapLink and pixel turn page coordinates
 * into surface coordinates with onScreen.
 */
package com.zalratec.m2plus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import common.Common;
import common.Define;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import reader.SurfaceImageViewTest;
import reader2.MySurfaceView;
import reader2.MyVideoView;
import reader2.PDFInfo;
import stubs.BookMaker;

/** Links on the sample's page 5 (Page 4): page number, http, isbn:// and Back, movie, audio; the Link button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { LinkTest.PageSurface.class, LinkTest.VideoSurface.class })
public class LinkTest {

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		// PDFInfo's static history, link switch and highlight are reset so Back and link drawing
		// do not depend on which test ran before.
		PDFInfo.historys.clear();
		PDFInfo.isLink = true;
		PDFInfo.hilightInfo = null;
		Device.installBook(BookMaker.SAMPLE_ISBN, "");
	}

	@Test
	public void pageLinkMovesBackReturnsAndHttpLinkStartsView() throws Exception {
		// Page "4" is the 0-based index shown as p.5.
		Reader2 reader = openReader(BookMaker.SAMPLE_ISBN, "4");
		// Link 0 is a page link to p.3, which is pager item 2.
		tapLink(reader, 0);
		assertEquals("りんご p.3", title(reader));
		assertEquals(2, reader.viewPager.getCurrentItem());

		// Back pops the history the page link pushed; drawPage redraws the returned page so its
		// link boxes can be hit again.
		reader.findViewById(R.id.Back).performClick();
		assertEquals("リンク p.5", title(drawPage(reader)));
		tapLink(reader, 1);
		// Link 1 is an http link, which Reader2 opens with an ACTION_VIEW intent carrying the URL.
		Intent view = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.com/", view.getDataString());
	}

	@Test
	public void isbnLinkOpensOtherBookAndBackReturns() throws Exception {
		Reader2 reader = openReader(BookMaker.SAMPLE_ISBN, "4");
		// 未インストールの本へのリンクは開かない
		tapLink(reader, 2);
		// While the target book is missing, Reader2 shows an alert and stays on the same book.
		assertEquals("未インストールのコンテンツへのリンクです。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(BookMaker.SAMPLE_ISBN, PDFInfo.isbn);

		// Once the other book is installed, the same link switches PDFInfo.isbn and lands on that
		// book's p.2.
		Device.installBook(BookMaker.OTHER_ISBN, "");
		tapLink(reader, 2);
		assertEquals(BookMaker.OTHER_ISBN, PDFInfo.isbn);
		assertEquals("東京 p.2", title(reader));
		// The other book's page is drawn so its surface is ready before Back is pressed.
		drawPage(reader);

		reader.findViewById(R.id.Back).performClick();
		idle();
		assertEquals(BookMaker.SAMPLE_ISBN, PDFInfo.isbn);
		assertEquals("リンク p.5", title(reader));
		// With the history now empty, Back finishes the reader.
		reader.findViewById(R.id.Back).performClick();
		assertTrue(reader.isFinishing());
	}

	@Test
	public void movieAndAudioLinksPlayTheBooksMedia() throws Exception {
		final MediaPlayer[] audio = new MediaPlayer[1];
		// The create listener keeps the MediaPlayer that Reader2 makes, the test's only handle on
		// it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> audio[0] = player);
		String dir = Define.SD_ROOT_DIR + Common.getMD5Str(BookMaker.SAMPLE_ISBN) + "/";
		// The shadow player is told the book's sample.mp3 lasts 5000 ms, so it can prepare and
		// play that file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "sample.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
		Reader2 reader = openReader(BookMaker.SAMPLE_ISBN, "4");

		tapLink(reader, 4);
		assertEquals(DataSource.toDataSource(dir + "sample.mp3"), shadowOf(audio[0]).getDataSource());
		assertTrue(audio[0].isPlaying());
		// 最後まで鳴った後も、もう一度鳴る
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(audio[0].isPlaying());
		tapLink(reader, 4);
		assertTrue(audio[0].isPlaying());
		// リンクの外をタップすると止まる
		tap(surface(reader), 300, 100);
		idle();
		assertFalse(audio[0].isPlaying());

		// Link 3 is the movie link: it shows the video view and hands it the book's sample.mp4.
		tapLink(reader, 3);
		MyVideoView video = (MyVideoView) reader.findViewById(R.id.MyVideoView);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(dir + "sample.mp4", ((VideoSurface) Shadow.extract(video)).path);
	}

	@Test
	public void firstTapOnSecondLinkOfPageFiresIt() throws Exception {
		Reader2 reader = openReader(BookMaker.SAMPLE_ISBN, "4");
		// Each tap here is the first on its link, so neither relies on an earlier tap.
		tapLink(reader, 1);
		assertEquals(Intent.ACTION_VIEW, shadowOf(reader).getNextStartedActivity().getAction());
		tapLink(reader, 3);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.MyVideoView).getVisibility());
	}

	@Test
	public void pinchZoomsFromFitScale() throws Exception {
		MySurfaceView view = surface(openReader(BookMaker.SAMPLE_ISBN, "0"));
		// nowScale, read by reflection, holds the fit scale before any touch.
		float fit = (float) Reader2Test.field(view, "nowScale");
		// 2本指を広げながら、その中点も動く
		SurfaceImageViewTest.touch(view, MotionEvent.ACTION_DOWN, 40, 200);
		// Pointer index 1 shifted into the action bits marks the second finger's down.
		SurfaceImageViewTest.touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 200, 220, 200);
		for (int i = 1; i <= 5; i++) {
			// Each of the 5 steps moves the left finger 4 px left and the right one 20 px right,
			// both 6 px down, so the span grows from 180 to 300 and the midpoint moves from (130,
			// 200) to (170, 230).
			SurfaceImageViewTest.touch(view, MotionEvent.ACTION_MOVE, 40 - 4 * i, 200 + 6 * i, 220 + 20 * i, 200 + 6 * i);
		}
		SurfaceImageViewTest.touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 230, 320, 230);
		SurfaceImageViewTest.touch(view, MotionEvent.ACTION_UP, 20, 230);
		// The span ratio is 300 / 180, about 1.67, so a zoom above 1.2 times the fit scale is
		// expected.
		assertTrue((float) Reader2Test.field(view, "nowScale") > fit * 1.2f);
	}

	@Test
	public void linkButtonHidesAndShowsLinkBoxes() throws Exception {
		Reader2 reader = openReader(BookMaker.SAMPLE_ISBN, "4");
		// (330, 410) lies inside a link box drawn in this light blue; with links hidden the page
		// shows white there.
		assertEquals(Color.rgb(221, 221, 255), pixel(reader, 330, 410));

		reader.findViewById(R.id.Link).performClick();
		// drawPage redraws the page after the toggle, before the pixel is read.
		assertEquals(Color.WHITE, pixel(drawPage(reader), 330, 410));
		reader.findViewById(R.id.Link).performClick();
		assertEquals(Color.rgb(221, 221, 255), pixel(drawPage(reader), 330, 410));
	}

	// --- the reader as the tests see it ---

	/** The page surface as the system gives it: what the page view draws lands in a bitmap the test reads. */
	@Implements(SurfaceView.class)
	public static class PageSurface extends ShadowSurfaceView {
		/**
		 * One Holder per shadowed view, so getHolder always returns the same holder and its
		 * bitmap.
		 */
		private final Holder holder = new Holder();

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** The video view on the same surface; the media layer only takes the file it is given. */
	@Implements(VideoView.class)
	public static class VideoSurface extends PageSurface {
		/**
		 * Last argument to setVideoPath, null until it is called; nothing is played.
		 */
		String path;

		@Implementation
		protected void setVideoPath(String path) {
			this.path = path;
		}
	}

	// Holder keeps what the page view draws in screen; lockCanvas returns null until
	// emitSurfaceChanged has made that bitmap, so nothing is drawn before the surface has a size.
	public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
		public Bitmap screen;

		@Override
		public void emitSurfaceChanged(int format, int width, int height) {
			// The bitmap is made before super runs, so a view that draws from its surfaceChanged
			// callback already finds a canvas.
			screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			super.emitSurfaceChanged(format, width, height);
		}

		@Override
		public Canvas lockCanvas() {
			// Each lock wraps the same bitmap in a new Canvas, so successive draws land on one
			// screen.
			return screen == null ? null : new Canvas(screen);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// The dirty rectangle is ignored and the whole bitmap is handed out.
			return lockCanvas();
		}
	}

	/** Reader2 started as the shelf does, its current page drawn. */
	static Reader2 openReader(String isbn, String page) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Reader2.class).putExtra("ISBN", isbn);
		// With page null, no "Page" extra is sent and Reader2 picks its own start page.
		if (page != null) intent.putExtra("Page", page);
		// visible() attaches the window, so the views get real sizes for the surface and onScreen.
		Reader2 reader = Robolectric.buildActivity(Reader2.class, intent).setup().visible().get();
		drawPage(reader);
		return reader;
	}

	/** The system creates the current page's surface; waits until the page view has drawn into it. */
	static Reader2 drawPage(Reader2 reader) throws Exception {
		idle();
		MySurfaceView view = surface(reader);
		Holder holder = (Holder) view.getHolder();
		// The surface is created only once per page view; later calls reuse its bitmap.
		if (holder.screen == null) holder.emitSurfaceChanged(0, view.getWidth(), view.getHeight());
		// Up to 100 settle rounds, each waiting at most 10 s for the serial executor.
		for (int i = 0; i < 100 && view.progress.getVisibility() != View.GONE; i++) {
			settle();
		}
		// 画像とDBの読み込みは順に走る。両方が終わって描き終えるまで待つ
		settle();
		// Fails the test if the page is still loading after those rounds.
		assertEquals(View.GONE, view.progress.getVisibility());
		return reader;
	}

	static MySurfaceView surface(Reader2 reader) {
		// The pager also holds its neighbouring pages, so the view is picked by fragmentIdx equal
		// to the current item.
		return find(reader.viewPager, reader.viewPager.getCurrentItem());
	}

	private static MySurfaceView find(View v, int idx) {
		// Depth-first search; returns the first match, or null when no view has that index.
		if (v instanceof MySurfaceView && ((MySurfaceView) v).fragmentIdx == idx) return (MySurfaceView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				MySurfaceView found = find(((ViewGroup) v).getChildAt(i), idx);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Where a point of the 600x800 page lies on the surface (the page fitted and centred). */
	static float[] onScreen(MySurfaceView view, int x, int y) {
		// Example: a 480x800 surface gives s = min(0.8, 1.0) = 0.8, a 480x640 page, offsets 0 and
		// (800 - 640) / 2 = 80, so page point (440, 425) lands at (352, 420).
		float s = Math.min(view.getWidth() / 600f, view.getHeight() / 800f);
		return new float[] { (view.getWidth() - (int) (600 * s)) / 2 + x * s, (view.getHeight() - (int) (800 * s)) / 2 + y * s };
	}

	static int pixel(Reader2 reader, int x, int y) {
		MySurfaceView view = surface(reader);
		float[] p = onScreen(view, x, y);
		// Needs drawPage to have made the screen bitmap; before that screen is null.
		return ((Holder) view.getHolder()).screen.getPixel((int) p[0], (int) p[1]);
	}

	/** Taps the i-th link box of the page (right column, BookMaker). */
	static void tapLink(Reader2 reader, int i) throws Exception {
		// Link boxes sit at page x 440 and y 425 + 60·i: link 0 at 425, link 4 at 665.
		tap(surface(reader), 440, 425 + 60 * i);
		idle();
	}

	static void tap(View view, int x, int y) {
		// Views other than the page view get the coordinates unchanged.
		float[] p = view instanceof MySurfaceView ? onScreen((MySurfaceView) view, x, y) : new float[] { x, y };
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
	}

	static String title(Reader2 reader) {
		return ((TextView) reader.findViewById(R.id.pageTitle)).getText().toString();
	}

	/** Lets the page loaders (AsyncTask, one after another) finish and their results reach the main thread. */
	static void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time in order, so the latch counts down only
		// after every loader queued before it; the assert fails after 10 s.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Delivers the loaders' results posted to the main thread.
		idle();
	}

	static void idle() {
		// Runs the main-looper tasks that are due now.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
