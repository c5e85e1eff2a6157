/*
 * Covers stickies from creation to deletion. In the reader, the Sticky button starts StickyEdit.
 * Its result intent, passed back through receiveResult, adds a StickyView to StickyFrame on that
 * page only. Dragging the view stores the new X and Y in UserInfoDB, and a double tap reopens
 * StickyEdit, where empty text deletes the sticky. From Home, the Sticky button opens StickyList,
 * which shows UserInfoDB stickies newest first and can open, delete, filter by book and clear
 * them.
 */
package com.zalratec.m2plus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import db.UserInfoDB;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import reader.StickyView;
import reader2.PDFInfo;
import stubs.BookMaker;

/** Stickies: StickyEdit from the Sticky button, StickyView on its page (drag, double tap), and the StickyList screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { LinkTest.PageSurface.class, LinkTest.VideoSurface.class })
public class StickyTest {

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		// PDFInfo's static page history is cleared so entries from earlier tests are not carried
		// in.
		PDFInfo.historys.clear();
		Device.installBook(BookMaker.SAMPLE_ISBN, "");
	}

	@Test
	public void addedStickyShowsOnItsPageMovesEditsAndDeletes() throws Exception {
		Reader2 reader = LinkTest.openReader(BookMaker.SAMPLE_ISBN, "2");
		FrameLayout frame = (FrameLayout) reader.findViewById(R.id.StickyFrame);
		reader.findViewById(R.id.Sticky).performClick();
		Intent started = shadowOf(reader).getNextStartedActivity();
		StickyEdit edit = Robolectric.buildActivity(StickyEdit.class, started).setup().get();
		// StickyEdit's Title shows the title of page index 2, where the reader is.
		assertEquals("りんご", ((TextView) edit.findViewById(R.id.Title)).getText().toString());
		closeWith(edit, "買い物メモ");
		// Robolectric does not return StickyEdit's result by itself, so it is handed to the reader
		// here.
		shadowOf(reader).receiveResult(started, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		StickyView sticky = (StickyView) frame.getChildAt(0);
		assertEquals("買い物メモ", sticky.getText().toString());

		// 別のページでは出ず、戻ると出る
		reader.viewPager.setCurrentItem(3, false);
		assertEquals(0, frame.getChildCount());
		reader.viewPager.setCurrentItem(2, false);
		sticky = (StickyView) frame.getChildAt(0);
		assertEquals("買い物メモ", sticky.getText().toString());

		// ドラッグで動かすと位置がUserInfo.dbに残る
		String id = UserInfoDB.getStickys("").get(0).get("Id");
		// This is the stored position before the drag; only one sticky exists, so get(0) is that
		// sticky.
		int x = Integer.parseInt(UserInfoDB.getSticky(id).get("X"));
		int y = Integer.parseInt(UserInfoDB.getSticky(id).get("Y"));
		long t = SystemClock.uptimeMillis();
		// Moving from (100, 100) to (130, 140) shifts the sticky by 30 and 40, and the stored X
		// and Y must follow.
		sticky.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		sticky.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 130, 140, 0));
		sticky.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 130, 140, 0));
		assertEquals(Integer.toString(x + 30), UserInfoDB.getSticky(id).get("X"));
		assertEquals(Integer.toString(y + 40), UserInfoDB.getSticky(id).get("Y"));
		reader.viewPager.setCurrentItem(3, false);
		reader.viewPager.setCurrentItem(2, false);
		// Leaving and returning rebuilds the view, whose left margin now comes from the stored X.
		assertEquals(x + 30, ((FrameLayout.LayoutParams) frame.getChildAt(0).getLayoutParams()).leftMargin);

		// ダブルタップで編集
		editByDoubleTap(reader, "買い物メモ", "牛乳");
		assertEquals("牛乳", ((TextView) frame.getChildAt(0)).getText().toString());
		// 空にすると消える
		editByDoubleTap(reader, "牛乳", "");
		assertEquals(0, frame.getChildCount());
		// The record is gone from UserInfoDB too, so getSticky returns an empty map.
		assertTrue(UserInfoDB.getSticky(id).isEmpty());
	}

	@Test
	public void stickyListOpensDeletesFiltersAndClears() throws Exception {
		Device.installBook(BookMaker.OTHER_ISBN, "");
		String sample = BookMaker.bookName(BookMaker.SAMPLE_ISBN), other = BookMaker.bookName(BookMaker.OTHER_ISBN);
		UserInfoDB.addSticky(BookMaker.SAMPLE_ISBN, "2", "3", sample, "りんご", "一つ目", "#AFDFE4", "10", "10");
		UserInfoDB.addSticky(BookMaker.OTHER_ISBN, "1", "2", other, "東京", "二つ目", "#AFDFE4", "10", "10");
		UserInfoDB.addSticky(BookMaker.SAMPLE_ISBN, "3", "4", sample, "東京", "三つ目", "#AFDFE4", "10", "10");
		// The three stickies are stored before Home starts, in the order sample, other, sample.
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		touch(home.findViewById(R.id.Sticky));
		StickyList screen = Robolectric.buildActivity(StickyList.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.List);
		// Rows are newest first, the reverse of insertion.
		assertEquals("三つ目 二つ目 一つ目", texts(list));

		// 開くとその本のそのページでリーダーへ
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(Reader2.class.getName(), open.getComponent().getClassName());
		assertEquals(BookMaker.OTHER_ISBN, open.getStringExtra("ISBN"));
		assertEquals("1", open.getStringExtra("Page"));

		// 長押しで1件削除
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		// Row 1 was long-pressed by calling its listener directly, and confirming the dialog
		// deletes that sticky.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LinkTest.idle();
		assertEquals("三つ目 一つ目", texts(list));

		// 本で絞り込み、その本の分だけクリア
		UserInfoDB.addSticky(BookMaker.OTHER_ISBN, "1", "2", other, "東京", "四つ目", "#AFDFE4", "10", "10");
		// A fourth sticky for the other book has just been stored in the database; touching
		// ContentsName opens the book chooser.
		touch(screen.findViewById(R.id.ContentsName));
		ShadowAlertDialog choose = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Chooser item 2 is the sample book. Picking it names the book and lists only its two
		// stickies.
		assertEquals(sample, choose.getItems()[2].toString());
		choose.clickOnItem(2);
		assertEquals(sample, ((TextView) screen.findViewById(R.id.ContentsName)).getText().toString());
		assertEquals("三つ目 一つ目", texts(list));
		// Clear, once confirmed, removes only the filtered book's stickies.
		touch(screen.findViewById(R.id.Clear));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LinkTest.idle();
		assertEquals("", texts(list));
		touch(screen.findViewById(R.id.ContentsName));
		// Item 0 lists every book again, which leaves only the other book's newer sticky.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("四つ目", texts(list));

		// 削除された本の付箋は開かずに知らせる
		UserInfoDB.deleteContents(BookMaker.OTHER_ISBN);
		// With the other book's contents deleted, opening its sticky starts nothing and shows the
		// ContentsInstallNone message.
		list.performItemClick(null, 0, 0);
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(screen.getString(R.string.ContentsInstallNone), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Types the note's text and touches Close. */
	private static void closeWith(StickyEdit edit, String text) {
		((EditText) edit.findViewById(R.id.EditText)).setText(text);
		touch(edit.findViewById(R.id.Close));
		assertTrue(edit.isFinishing());
	}

	/** Double-taps the page's sticky: StickyEdit opens with its text; closed with the new text, its result goes back to the reader. */
	private static void editByDoubleTap(Reader2 reader, String text, String newText) {
		View sticky = ((FrameLayout) reader.findViewById(R.id.StickyFrame)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Two taps at the same point, each 50 ms long and 150 ms apart, make a double tap.
		sticky.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		sticky.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		sticky.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100, 0));
		sticky.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 100, 100, 0));
		Intent started = shadowOf(reader).getNextStartedActivity();
		assertEquals(StickyEdit.class.getName(), started.getComponent().getClassName());
		StickyEdit edit = Robolectric.buildActivity(StickyEdit.class, started).setup().get();
		assertEquals(text, ((TextView) edit.findViewById(R.id.EditText)).getText().toString());
		closeWith(edit, newText);
		// StickyEdit's own result code and intent go back to the reader.
		shadowOf(reader).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN at (1, 1) is sent; the buttons used here act on touch down.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	private static String texts(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Joins the "Text" values with single spaces; an empty list gives the empty string.
			s.append(i == 0 ? "" : " ").append(((HashMap<?, ?>) list.getItemAtPosition(i)).get("Text"));
		}
		return s.toString();
	}
}
