/*
 * Tests SurfaceImageView fitting and pinch zoom, and CreateMovieThread extracting one book entry.
 * A 600x800 source bitmap is fitted when LinkTest.Holder reports the surface size. The tests then
 * check the resulting convBitmap, its top-left nowPoint and pixels of the drawn screen. Pinches
 * are built from multi-pointer MotionEvents by touch, and ReaderCommon.multiMode is set while two
 * fingers are down. Extraction runs the thread on the book's LINENUMBER.DAT data, with
 * ShadowStatFs deciding free space, and reads the state the thread reports through its listener on
 * the main looper.
 */
package reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.zalratec.m2plus.Device;
import com.zalratec.m2plus.LinkTest;

import common.Common;
import common.Define;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import stubs.BookMaker;

/** The older page view: a page fitted to the surface, then spread with two fingers; the movie extraction beside it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LinkTest.PageSurface.class)
public class SurfaceImageViewTest {

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		// multiMode is static and is set by a pinch, so each test starts with it off.
		ReaderCommon.multiMode = false;
	}

	@Test
	public void pinchZoomsAroundTheCentre() {
		SurfaceImageView view = new SurfaceImageView(RuntimeEnvironment.getApplication());
		view.srcBitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.RGB_565);
		view.srcBitmap.eraseColor(Color.WHITE);
		view.initBitmap(false);
		LinkTest.Holder holder = (LinkTest.Holder) view.getHolder();
		holder.emitSurfaceChanged(0, view.displayWidth, view.displayHeight);
		// 320x470の画面に幅合わせ：320x427、上下に灰色の余白
		assertEquals(320, view.convBitmap.getWidth());
		assertEquals(new Point(0, 21), view.nowPoint);
		assertEquals(Color.LTGRAY, holder.screen.getPixel(10, 10));

		// 2本指の間を100から300に広げる：拡大率 +200/1500
		touch(view, MotionEvent.ACTION_DOWN, 100, 200);
		// The second finger goes down as pointer index 1, encoded in the action bits above
		// ACTION_POINTER_INDEX_SHIFT.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200);
		assertTrue(ReaderCommon.multiMode);
		// The fingers spread from 100 px apart to 300 px apart, x 0 and 300.
		touch(view, MotionEvent.ACTION_MOVE, 0, 200, 300, 200);
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200, 300, 200);
		touch(view, MotionEvent.ACTION_UP, 0, 200);
		assertFalse(ReaderCommon.multiMode);

		// The scale grows from 320/600 ≈ 0.533 by 200/1500 ≈ 0.133 to about 0.667, so 600 gives
		// 400 and 800 gives 533.
		assertEquals(400, view.convBitmap.getWidth());
		assertEquals(533, view.convBitmap.getHeight());
		// 中心を保つ：(320-400)/2、21+(427-533)/2
		assertEquals(new Point(-40, -32), view.nowPoint);
		// The enlarged page now covers the top-left corner, so the former grey margin reads white.
		assertEquals(Color.WHITE, holder.screen.getPixel(10, 10));
	}

	@Test
	public void turnedSurfaceRefitsAtTheSettingZoom() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("Zoom", 5).commit();
		SurfaceImageView view = new SurfaceImageView(RuntimeEnvironment.getApplication());
		view.srcBitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.RGB_565);
		view.initBitmap(false);
		// 横向き470x320：高さ合わせ0.4に設定ズーム1.5倍
		((LinkTest.Holder) view.getHolder()).emitSurfaceChanged(0, 470, 320);
		// The scale is 0.4 × 1.5 = 0.6, so the height is 800 × 0.6 = 480 and the width 600 × 0.6 =
		// 360.
		assertEquals(360, view.convBitmap.getWidth());
		assertEquals(480, view.convBitmap.getHeight());
	}

	@Test
	public void movieThreadExtractsItsEntryWhenThereIsRoom() throws Exception {
		Device.installBook(BookMaker.SAMPLE_ISBN, "");
		String data = Environment.getDataDirectory().getPath();
		// The data directory is registered with 100 blocks and none free, so the thread reports
		// full and writes nothing.
		ShadowStatFs.registerStats(data, 100, 0, 0);
		assertEquals(CreateMovieThread.MovieState.full, extract("default.css"));
		assertFalse(new File(Device.APP_DIR + "files/default.css").exists());

		ShadowStatFs.registerStats(data, 100000, 100000, 100000);
		// A leftover movie file in files/ is removed when an extraction completes.
		File stale = new File(Device.APP_DIR + "files/old.mp4");
		Files.write(stale.toPath(), new byte[] { 1 });
		assertEquals(CreateMovieThread.MovieState.complete, extract("default.css"));
		assertFalse(stale.exists());
		assertEquals("body { font-family: sans-serif; }\nh1 { color: #336699; }\n",
				new String(Files.readAllBytes(Paths.get(Device.APP_DIR + "files/default.css")), "UTF-8"));
	}

	@Test
	public void missingAddressFileIsAnError() throws Exception {
		Device.installBook(BookMaker.SAMPLE_ISBN, "");
		ShadowStatFs.registerStats(Environment.getDataDirectory().getPath(), 100000, 100000, 100000);
		String dir = Define.SD_ROOT_DIR + Common.getMD5Str(BookMaker.SAMPLE_ISBN) + "/";
		// Without ADDRESS.DAT the thread reports error, and setDataDirToFile itself throws
		// FileNotFoundException.
		assertTrue(new File(dir + "ADDRESS.DAT").delete());
		assertEquals(CreateMovieThread.MovieState.error, extract("default.css"));
		try {
			ReaderCommon.setDataDirToFile(ReaderCommon.loadLineNumber(dir + "LINENUMBER.DAT"), BookMaker.SAMPLE_ISBN, "default.css", false);
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	/** Runs the thread on the book's entry list; returns its state once the listener has run. */
	private static CreateMovieThread.MovieState extract(String name) throws Exception {
		String dir = Define.SD_ROOT_DIR + Common.getMD5Str(BookMaker.SAMPLE_ISBN) + "/";
		// One-element arrays let the lambda store the result and read the thread it belongs to.
		CreateMovieThread.MovieState[] posted = { null };
		CreateMovieThread[] thread = { null };
		// The listener copies the thread's state when it runs. The main looper is idled after the
		// join so that the listener can run; if it never ran, null is returned.
		thread[0] = new CreateMovieThread(new Handler(Looper.getMainLooper()), () -> posted[0] = thread[0].state,
				ReaderCommon.loadLineNumber(dir + "LINENUMBER.DAT"), BookMaker.SAMPLE_ISBN, name);
		thread[0].start();
		// Waits up to 10 s for the thread to end.
		thread[0].join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		return posted[0];
	}

	/** One touch event of one or more fingers (x, y of each). */
	public static void touch(View view, int action, float... xy) {
		// Each pair of numbers gives one pointer, with ids 0 to n−1; an odd last number is
		// ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		long t = SystemClock.uptimeMillis();
		// All pointers share one event time; x and y precision are 1 and no flags are set.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
