/*
 * Tests the Related screen, which lists the other book's pages that share the current page's
 * words. setUp installs both books, clears PDFInfo's history and highlight, and nulls Related's
 * cached isbn. pickRelated drives the Related button, the confirm dialog and the Related activity,
 * waits for its list, taps a hit and gives Related's result back to the reader. The second test
 * holds ContentsDB's lock so the search stalls, closes and reopens Related, and checks the
 * reopened list is complete.
 */
package com.zalratec.m2plus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import db.ContentsDB;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import reader2.PDFInfo;
import stubs.BookMaker;

/** Related words: pages of the other book sharing the current page's words; a tap switches the reader there. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { LinkTest.PageSurface.class, LinkTest.VideoSurface.class })
public class RelatedTest {

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		PDFInfo.historys.clear();
		PDFInfo.hilightInfo = null;
		// Related は前回の結果を同じ本・ページなら使い回す
		Device.setStatic(Related.class, "isbn", null);
		Device.installBook(BookMaker.SAMPLE_ISBN, "");
		Device.installBook(BookMaker.OTHER_ISBN, "");
	}

	@Test
	public void relatedListsOtherBooksPageAndTapSwitchesReader() throws Exception {
		Reader2 reader = LinkTest.openReader(BookMaker.SAMPLE_ISBN, "2");
		ListView list = pickRelated(reader, 0);
		// もう一つの本の p.3 が「りんご」「apple」で2件。どちらもこのページの索引語なので★付き
		assertEquals(2, list.getCount());
		for (int i = 0; i < 2; i++) {
			HashMap<?, ?> hit = (HashMap<?, ?>) list.getItemAtPosition(i);
			assertEquals(BookMaker.OTHER_ISBN, hit.get("ISBN"));
			assertEquals("3", hit.get("Nombre"));
			assertEquals("true", hit.get("Star"));
		}
		assertEquals(BookMaker.OTHER_ISBN, PDFInfo.isbn);
		assertEquals("りんご p.3", LinkTest.title(reader));
		// word is 0 when the tapped hit at position 0 is "りんご", else 1, and is what
		// assertHighlighted checks on the other book's page.
		int word = ((HashMap<?, ?>) list.getItemAtPosition(0)).get("Words").equals("りんご") ? 0 : 1;
		SearchTest.assertHighlighted(reader, word);

		// Back は元の本のページに戻る
		reader.findViewById(R.id.Back).performClick();
		assertEquals(BookMaker.SAMPLE_ISBN, PDFInfo.isbn);
		assertEquals("りんご p.3", LinkTest.title(LinkTest.drawPage(reader)));
	}

	@Test
	public void reopenedWhileItsSearchRunsListsTheWholeResult() throws Exception {
		Reader2 reader = LinkTest.openReader(BookMaker.SAMPLE_ISBN, "2");
		reader.findViewById(R.id.Related).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LinkTest.idle();
		Intent started = shadowOf(reader).getNextStartedActivity();
		// pageList is emptied, so whatever the reopened screen lists must come from the search it
		// joins.
		Device.setStatic(Related.class, "pageList", new ArrayList<HashMap<String, String>>());
		Field lock = ContentsDB.class.getDeclaredField("lock");
		lock.setAccessible(true);
		Related again;
		// 検索が本のデータベースを待つ間に閉じて、同じページでもう一度開く
		synchronized (lock.get(null)) {
			Robolectric.buildActivity(Related.class, started).setup().pause().stop().destroy();
			again = Robolectric.buildActivity(Related.class, started).setup().get();
			LinkTest.idle();
		}
		ListView list = (ListView) again.findViewById(R.id.RelatedList);
		// Up to 200 polls 10 ms apart, until the list has an adapter and no dialog is still
		// showing.
		for (int i = 0; i < 200 && (list.getAdapter() == null || ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing)); i++) {
			Thread.sleep(10);
			LinkTest.idle();
		}
		assertEquals(2, list.getCount());
	}

	/** The Related button, OK, the Related screen's list, a tap on the hit; its result goes back to the reader. */
	static ListView pickRelated(Reader2 reader, int position) throws Exception {
		reader.findViewById(R.id.Related).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LinkTest.idle();
		Intent started = shadowOf(reader).getNextStartedActivity();
		assertEquals(Related.class.getName(), started.getComponent().getClassName());

		Related related = Robolectric.buildActivity(Related.class, started).setup().get();
		ListView list = (ListView) related.findViewById(R.id.RelatedList);
		// The list gets its adapter only when the search is done; polled for up to about 2 s.
		for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
			Thread.sleep(10);
			LinkTest.idle();
		}
		// No item view is passed; the position doubles as the id.
		list.performItemClick(null, position, position);
		assertTrue(related.isFinishing());
		// Robolectric does not carry results between activities, so Related's result is handed to
		// the reader by hand.
		shadowOf(reader).receiveResult(started, Activity.RESULT_OK, shadowOf(related).getResultIntent());
		LinkTest.drawPage(reader);
		return list;
	}
}
