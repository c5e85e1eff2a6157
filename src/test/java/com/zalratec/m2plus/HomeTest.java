/*
 * Robolectric tests of the Home shelf activity, each starting from Device.setUp and building Home
 * to check what it starts or shows. Two tests install a book, tap the first cover through
 * tapFirstCover and read the Intent that Home started. The third clicks the notice dialog's
 * checkbox and checks that the "abandon_message" preference is written and that a second Home then
 * shows no dialog.
 */
package com.zalratec.m2plus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import common.Common;
import common.Define;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.BookMaker;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every test begins from what Device.setUp prepares.
		Device.setUp();
	}

	@Test
	public void shelfShowsInstalledBookAndTapOpensIt() throws Exception {
		Device.installBook(BookMaker.SAMPLE_ISBN, "");
		Intent started = tapFirstCover(Robolectric.buildActivity(Home.class).setup().get());
		// A cover tap must start Reader2 and pass the tapped book's ISBN under the "ISBN" extra.
		assertEquals(Reader2.class.getName(), started.getComponent().getClassName());
		assertEquals(BookMaker.SAMPLE_ISBN, started.getStringExtra("ISBN"));
	}

	@Test
	public void bookWithoutCoverFilesGetsABlankSlotThatOpensIt() throws Exception {
		// md5 names the book's directory under Define.SD_ROOT_DIR and prefixes its cover files, as
		// the paths below show.
		String isbn = "9784000000041", md5 = Common.getMD5Str(isbn);
		Device.installBook(isbn, "");
		// Wrapping delete in assertTrue fails the test if either cover file was never written, so
		// the no-cover case is really reached.
		assertTrue(new File(Define.SD_ROOT_DIR + md5 + "/" + md5 + "-0.png").delete());
		assertTrue(new File(Define.SD_ROOT_DIR + md5 + "/" + md5 + "-1.png").delete());
		assertEquals(isbn, tapFirstCover(Robolectric.buildActivity(Home.class).setup().get()).getStringExtra("ISBN"));
	}

	/** Lays the shelf out, taps its first cover and returns the activity that Home starts. */
	public static Intent tapFirstCover(Home home) {
		// The shelf is the first child of the SurfaceFrame container.
		View shelf = ((FrameLayout) home.findViewById(R.id.SurfaceFrame)).getChildAt(0);
		// The shelf is given a 480x640 frame and drawn once into an offscreen bitmap, so a tap
		// point means something on it.
		shelf.layout(0, 0, 480, 640);
		shelf.draw(new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)));
		long t = SystemClock.uptimeMillis();
		// (80, 110) lies in the first slot at this size; down and up share a down time and are 50
		// ms apart, so they read as a tap, not a long press.
		shelf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 80, 110, 0));
		shelf.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 80, 110, 0));
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void noticeDialogDoNotShowAgainIsKept() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// Setting up Home shows the notice dialog, so the latest dialog is that notice.
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		notice.findViewById(R.id.abandon_checkbox).performClick();
		// Runs the work the click posted, so the preference is written before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CheckBox) notice.findViewById(R.id.abandon_checkbox)).isChecked());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("abandon_message", false));

		// Clears the recorded dialogs, so the null check below only sees what the second Home
		// shows.
		ShadowDialog.reset();
		// The second Home reads the same default preferences, where "abandon_message" is now true.
		Robolectric.buildActivity(Home.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
