/*
 * Robolectric tests that open History from Home's button, with three history rows across two
 * books. Rows must be listed newest first, and a row must open the reader at its page. A RESULT_OK
 * from the reader must close History. Long-press delete, filtering by book, clearing and a removed
 * book are then checked. titles joins each row's Title value with spaces for comparing.
 */
package com.zalratec.m2plus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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

import reader2.PDFInfo;
import stubs.BookMaker;

/** The History screen from the shelf: open an entry in the reader, delete one, filter by book, clear. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { LinkTest.PageSurface.class, LinkTest.VideoSurface.class })
public class HistoryTest {

	// Book names from BookMaker, used both when adding history rows and when checking dialog text.
	private final String sample = BookMaker.bookName(BookMaker.SAMPLE_ISBN), other = BookMaker.bookName(BookMaker.OTHER_ISBN);

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		PDFInfo.historys.clear();
		Device.installBook(BookMaker.SAMPLE_ISBN, "");
		Device.installBook(BookMaker.OTHER_ISBN, "");
		// Three rows are added oldest first, and History lists them newest first as 東京, 東京, りんご.
		UserInfoDB.addHistory(BookMaker.SAMPLE_ISBN, "2", "3", sample, "りんご");
		UserInfoDB.addHistory(BookMaker.OTHER_ISBN, "1", "2", other, "東京");
		UserInfoDB.addHistory(BookMaker.SAMPLE_ISBN, "3", "4", sample, "東京");
	}

	@Test
	public void entryOpensInReaderAndReaderOkClosesHistory() throws Exception {
		History history = open();
		ListView list = (ListView) history.findViewById(R.id.List);
		assertEquals("東京 東京 りんご", titles(list));
		// Position 2 is the oldest row, the sample book's りんご entry, and its intent must carry the
		// sample ISBN.
		list.performItemClick(null, 2, 2);
		Intent started = shadowOf(history).getNextStartedActivity();
		assertEquals(BookMaker.SAMPLE_ISBN, started.getStringExtra("ISBN"));
		Reader2 reader = Robolectric.buildActivity(Reader2.class, started).setup().visible().get();
		assertEquals("りんご p.3", LinkTest.title(LinkTest.drawPage(reader)));

		// Returning RESULT_OK as the reader's result must make History finish.
		shadowOf(history).receiveResult(started, Activity.RESULT_OK, new Intent());
		assertTrue(history.isFinishing());
	}

	@Test
	public void deleteFilterClearAndRemovedBook() throws Exception {
		History history = open();
		ListView list = (ListView) history.findViewById(R.id.List);
		// 長押しで1件削除
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(sample + history.getString(R.string.HistoryDeleteAlert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the deletion and the list refresh run before the titles are read.
		LinkTest.idle();
		assertEquals("東京 りんご", titles(list));

		// 本で絞り込み、その本の分だけクリア
		StickyTest.touch(history.findViewById(R.id.ContentsName));
		ShadowAlertDialog choose = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// In the book chooser, item 2 is the sample book; choosing it sets the label and leaves
		// only its りんご row.
		assertEquals(sample, choose.getItems()[2].toString());
		choose.clickOnItem(2);
		assertEquals(sample, ((TextView) history.findViewById(R.id.ContentsName)).getText().toString());
		assertEquals("りんご", titles(list));
		// Clear with the sample book chosen removes that book's rows, and choosing item 0
		// afterwards lists the other book's remaining 東京 row.
		StickyTest.touch(history.findViewById(R.id.Clear));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LinkTest.idle();
		assertEquals("", titles(list));
		StickyTest.touch(history.findViewById(R.id.ContentsName));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("東京", titles(list));

		// 削除された本の履歴は開かずに知らせる
		UserInfoDB.deleteContents(BookMaker.OTHER_ISBN);
		// Once the book is deleted, tapping its row starts nothing and shows the not-installed
		// message instead.
		list.performItemClick(null, 0, 0);
		assertNull(shadowOf(history).getNextStartedActivity());
		assertEquals(history.getString(R.string.ContentsInstallNone), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** History as the shelf's History button starts it. */
	private static History open() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		StickyTest.touch(home.findViewById(R.id.History));
		return Robolectric.buildActivity(History.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	private static String titles(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			s.append(i == 0 ? "" : " ").append(((HashMap<?, ?>) list.getItemAtPosition(i)).get("Title"));
		}
		return s.toString();
	}
}
