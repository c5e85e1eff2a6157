/*
 * Tests Reader2 on the sample book that setUp installs: opening, swipes and the seek bar, the
 * remembered page, landscape and right-to-left spreads, volume and menu keys, tool bar buttons, a
 * sticky with Back, and a book marked invalid. Unlike LinkTest it keeps the real surface:
 * shownPage calls surfaceChanged itself, polls the progress view, then settles the loaders. field
 * reads private members such as srcBitmap and nowScale by reflection. The asserts show six pages,
 * each 600x800.
 */
package com.zalratec.m2plus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import db.ContentsDB;
import db.UserInfoDB;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import reader.StickyView;
import reader2.MySurfaceView;
import reader2.PDFInfo;
import stubs.BookMaker;

@RunWith(RobolectricTestRunner.class)
public class Reader2Test {

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		Device.installBook(BookMaker.SAMPLE_ISBN, "");
	}

	@Test
	public void opensSampleDrawsPageAndFollowsSwipes() throws Exception {
		Reader2 reader = open(new Intent().putExtra("ISBN", BookMaker.SAMPLE_ISBN));
		// srcBitmap is the page image the view has loaded, at the page's 600x800 size.
		Bitmap first = (Bitmap) field(shownPage(reader), "srcBitmap");
		assertEquals(600, first.getWidth());
		assertEquals(800, first.getHeight());
		assertEquals(Color.WHITE, first.getPixel(5, 5));
		assertNotEquals(Color.WHITE, first.getPixel(40, 420));	// 単語の枠
		assertEquals("表紙 p.1", title(reader));
		// Six pages give a seek bar maximum of 5.
		assertEquals(5, seekBar(reader).getMax());

		reader.viewPager.beginFakeDrag();
		// A left drag of 60% of the width passes the halfway point, so the pager settles on the
		// next item.
		reader.viewPager.fakeDragBy(-reader.viewPager.getWidth() * 0.6f);
		reader.viewPager.endFakeDrag();
		assertEquals(1, reader.viewPager.getCurrentItem());
		assertEquals("目次 p.2", title(reader));
		assertEquals(1, seekBar(reader).getProgress());
		assertFalse(first.sameAs((Bitmap) field(shownPage(reader), "srcBitmap")));

		// シークバーを5ページ目までドラッグ
		SeekBar bar = seekBar(reader);
		// 4/5 of the track between the paddings maps to progress 4 of 5, which is page index 4
		// (p.5).
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 4 / 5f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2, 0));
		// The title follows the bar while the finger is still down; the pager moves only on the
		// up.
		assertEquals("リンク p.5", title(reader));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2, 0));
		assertEquals(4, reader.viewPager.getCurrentItem());
	}

	@Test
	public void lastPageIsRemembered() throws Exception {
		Reader2 reader = open(new Intent().putExtra("ISBN", BookMaker.SAMPLE_ISBN));
		reader.viewPager.setCurrentItem(3);
		// After this finish, the next open of the same book starts at index 3.
		reader.finish();

		reader = open(new Intent().putExtra("ISBN", BookMaker.SAMPLE_ISBN));
		assertEquals(3, reader.viewPager.getCurrentItem());
		assertEquals("東京 p.4", title(reader));
	}

	@Test
	public void landscapeShowsTwoPageSpreads() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Reader2.class).putExtra("ISBN", BookMaker.SAMPLE_ISBN);
		ActivityController<Reader2> controller = Robolectric.buildActivity(Reader2.class, intent).setup();
		controller.get().viewPager.setCurrentItem(3);
		RuntimeEnvironment.setQualifiers("+land");
		// configurationChange recreates the activity under the landscape qualifier set above.
		Reader2 reader = controller.configurationChange().get();
		// 6ページ：1 | 2-3 | 4-5 | 6
		assertEquals(4, reader.viewPager.getAdapter().getCount());
		// Page p.4 (index 3) lies in spread 4-5, which is item 2.
		assertEquals(2, reader.viewPager.getCurrentItem());
		assertEquals("東京 p.4", title(reader));
		Bitmap spread = (Bitmap) field(shownPage(reader), "srcBitmap");
		// A spread puts two 600-wide pages side by side.
		assertEquals(1200, spread.getWidth());
		assertEquals(800, spread.getHeight());
	}

	@Test
	public void rightToLeftSpreadsShowTheirOwnPages() throws Exception {
		SQLiteDatabase db = ContentsDB.initDB(BookMaker.SAMPLE_ISBN);
		// LeftFlg 'true' in Info makes the book open right to left; finishDB is called after the
		// change and before Reader2 opens the book.
		db.execSQL("UPDATE Info SET LeftFlg = 'true'");
		ContentsDB.finishDB(BookMaker.SAMPLE_ISBN);
		RuntimeEnvironment.setQualifiers("+land");
		Reader2 reader = open(new Intent().putExtra("ISBN", BookMaker.SAMPLE_ISBN));
		// 右開き：6 | 4-5 | 2-3 | 1
		assertEquals(3, reader.viewPager.getCurrentItem());
		reader.viewPager.setCurrentItem(1);
		assertEquals("東京 p.4", title(reader));

		// シークバーを2-3へ：その見開きに止まる
		seekBar(reader).setProgress(2);
		assertEquals("目次 p.2", title(reader));
		reader.onStopTrackingTouch(seekBar(reader));
		assertEquals(2, reader.viewPager.getCurrentItem());
	}

	@Test
	public void volumeKeysTurnPages() throws Exception {
		Reader2 reader = open(new Intent().putExtra("ISBN", BookMaker.SAMPLE_ISBN));
		// Reader2 consumes the volume key, so dispatchKeyEvent returns true.
		assertTrue(reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// Two volume-down presses from item 0 reach item 2.
		assertEquals(2, reader.viewPager.getCurrentItem());
		assertEquals("りんご p.3", title(reader));
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(1, reader.viewPager.getCurrentItem());
	}

	@Test
	public void menuKeyAndCentreTapToggleToolBar() throws Exception {
		Reader2 reader = open(new Intent().putExtra("ISBN", BookMaker.SAMPLE_ISBN));
		View toolBar = reader.findViewById(R.id.ToolBar);
		// The tool bar is shown on open, so a menu key press hides it.
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.GONE, toolBar.getVisibility());

		MySurfaceView page = shownPage(reader);
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, page.getWidth() / 2, page.getHeight() / 2, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, page.getWidth() / 2, page.getHeight() / 2, 0));
		// Idling 1 s lets tap handling that is delayed run before the tool bar is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, toolBar.getVisibility());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.Info).getVisibility());
	}

	@Test
	public void tocIndexAndHomeButtons() throws Exception {
		Reader2 reader = open(new Intent().putExtra("ISBN", BookMaker.SAMPLE_ISBN));
		reader.findViewById(R.id.Toc).performClick();
		assertEquals("目次 p.2", title(reader));
		reader.findViewById(R.id.Index).performClick();
		assertEquals("索引 p.6", title(reader));
		reader.findViewById(R.id.Home).performClick();
		assertTrue(reader.isFinishing());
		// The Home button finishes the reader with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
	}

	@Test
	public void bookOpenedAtCoverShowsItsStickyAndBackReturnsToIt() throws Exception {
		PDFInfo.historys.clear();
		// The sticky is stored for page "0", the cover, where the book opens.
		UserInfoDB.addSticky(BookMaker.SAMPLE_ISBN, "0", "1", BookMaker.bookName(BookMaker.SAMPLE_ISBN), "表紙", "表紙のメモ", "#AFDFE4", "10", "10");
		Reader2 reader = open(new Intent().putExtra("ISBN", BookMaker.SAMPLE_ISBN));
		assertEquals("表紙のメモ", ((StickyView) ((FrameLayout) reader.findViewById(R.id.StickyFrame)).getChildAt(0)).getText().toString());

		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// Back follows the history pushed by the page turn back to item 0 instead of finishing.
		reader.findViewById(R.id.Back).performClick();
		assertFalse(reader.isFinishing());
		assertEquals(0, reader.viewPager.getCurrentItem());
	}

	@Test
	public void deactivatedBookShowsValidAlertNotTheReader() throws Exception {
		UserInfoDB.setValid(BookMaker.SAMPLE_ISBN);	// YES → NO
		// Reader2 then starts ValidAlert and finishes instead of showing the book.
		Reader2 reader = open(new Intent().putExtra("ISBN", BookMaker.SAMPLE_ISBN));
		Intent started = shadowOf(reader).getNextStartedActivity();
		assertEquals(ValidAlert.class.getName(), started.getComponent().getClassName());
		assertTrue(reader.isFinishing());

		ValidAlert alert = Robolectric.buildActivity(ValidAlert.class, started).setup().get();
		assertTrue(((TextView) alert.findViewById(R.id.Text)).getText().toString().startsWith("コンテンツが無効化されています。"));
		alert.findViewById(R.id.OK).performClick();
		assertTrue(alert.isFinishing());
	}

	private static String title(Reader2 reader) {
		return ((TextView) reader.findViewById(R.id.pageTitle)).getText().toString();
	}

	private static SeekBar seekBar(Reader2 reader) {
		return (SeekBar) reader.findViewById(R.id.seekBar);
	}

	static Reader2 open(Intent intent) {
		// The component is filled in here, so callers pass only the extras.
		intent.setClass(RuntimeEnvironment.getApplication(), Reader2.class);
		return Robolectric.buildActivity(Reader2.class, intent).setup().get();
	}

	/** The page on show, once the system has given its surface a size and both of its loaders have finished. */
	static MySurfaceView shownPage(Reader2 reader) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		MySurfaceView page = find(reader.viewPager, reader.viewPager.getCurrentItem());
		// Nothing else gives the surface a size in this class, so surfaceChanged is called with
		// the view's own width and height.
		page.surfaceChanged(page.getHolder(), 0, page.getWidth(), page.getHeight());
		// Up to 200 polls 20 ms apart, about 4 s, for the progress view to go.
		for (int i = 0; i < 200 && page.progress.getVisibility() != View.GONE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The page shows once the image and the links are in; the highlights come last in the same loader.
		LinkTest.settle();
		return page;
	}

	static MySurfaceView find(View v, int fragmentIdx) {
		if (v instanceof MySurfaceView && ((MySurfaceView) v).fragmentIdx == fragmentIdx) return (MySurfaceView) v;
		// Depth-first; returns the first view whose fragmentIdx matches, or null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			MySurfaceView found = find(((ViewGroup) v).getChildAt(i), fragmentIdx);
			if (found != null) return found;
		}
		return null;
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
