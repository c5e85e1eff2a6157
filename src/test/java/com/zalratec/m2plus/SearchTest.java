/*
 * Drives search inside an open book through Robolectric. A reader is opened with
 * LinkTest.openReader and its Search button pressed; the search helper then types a word, sends
 * Enter and waits, and a hit row is clicked. On the default phone configuration the button starts
 * the Search activity, and the test hands that activity's result intent back to the reader. Under
 * a tablet-sized qualifier the button shows the SearchView panel inside the reader and starts
 * nothing. Each jump is checked by the drawn page title and by a yellow pixel over the hit word.
 */
package com.zalratec.m2plus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import reader2.PDFInfo;
import stubs.BookMaker;

/** Search inside the open book: the Search screen on a phone, the SearchView panel on a tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { LinkTest.PageSurface.class, LinkTest.VideoSurface.class })
public class SearchTest {

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		// PDFInfo keeps page history and the current highlight in static fields; clearing them
		// keeps earlier tests from changing what Back does or what is highlighted.
		PDFInfo.historys.clear();
		PDFInfo.hilightInfo = null;
		// SearchView は前回の語と結果を本ごとに持ち越す
		Device.setStatic(SearchView.class, "isbn", "");
		Device.installBook(BookMaker.SAMPLE_ISBN, "");
	}

	@Test
	public void phoneSearchScreenHitOnPageShownHighlightsIt() throws Exception {
		// Opens at page index "2", the page the apple hit sits on, so the jump below stays on the
		// page already shown.
		Reader2 reader = LinkTest.openReader(BookMaker.SAMPLE_ISBN, "2");
		reader.findViewById(R.id.Search).performClick();
		Intent started = shadowOf(reader).getNextStartedActivity();
		assertEquals(Search.class.getName(), started.getComponent().getClassName());

		Search search = Robolectric.buildActivity(Search.class, started).setup().get();
		ListView list = search(search.findViewById(android.R.id.content), "apple");
		// 索引の見出し、索引の結果、全文の見出し、全文の結果
		assertEquals(4, list.getCount());
		// Position 3 is the full-text hit, the fourth row in the order given above, and clicking
		// it finishes Search with RESULT_OK.
		list.performItemClick(null, 3, 3);
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

		// Robolectric does not deliver the finished activity's result by itself, so the Search
		// result intent is passed to the reader here.
		shadowOf(reader).receiveResult(started, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		assertEquals("りんご p.3", LinkTest.title(LinkTest.drawPage(reader)));
		assertHighlighted(reader, 1);
		// 同じページなので履歴は増えない
		reader.findViewById(R.id.Back).performClick();
		// With no history entry added, Back finishes the reader instead of going to an earlier
		// page.
		assertTrue(reader.isFinishing());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void tabletSearchPanelHitMovesReaderAndHighlights() throws Exception {
		Reader2 reader = LinkTest.openReader(BookMaker.SAMPLE_ISBN, "0");
		reader.findViewById(R.id.Search).performClick();
		// On the tablet layout no activity is started, because the panel inside the reader takes
		// the search.
		assertNull(shadowOf(reader).getNextStartedActivity());
		View panel = reader.findViewById(R.id.SearchView);
		assertEquals(View.VISIBLE, panel.getVisibility());

		ListView list = search(panel, "tokyo");
		assertEquals(4, list.getCount());
		// Clicking the hit hides the panel and jumps from the cover (index 0) to the Tokyo page.
		list.performItemClick(null, 3, 3);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals("東京 p.4", LinkTest.title(LinkTest.drawPage(reader)));
		assertHighlighted(reader, 1);
	}

	@Test
	public void blankWordKeepsThePreviousResults() throws Exception {
		View screen = phoneSearchScreen();
		assertEquals(4, search(screen, "apple").getCount());
		// A word of only an ideographic space leaves the four earlier rows in place, and the
		// progress bar ends hidden.
		assertEquals(4, search(screen, "\u3000").getCount());
		assertEquals(View.GONE, screen.findViewById(R.id.ProgressBar).getVisibility());
	}

	@Test
	public void twoSpacesBetweenWordsOrAPrefixSearchStillListTheHit() throws Exception {
		View screen = phoneSearchScreen();
		// 索引は0件、全文は p.3 の1件（見出しの次）
		HashMap<?, ?> hit = (HashMap<?, ?>) search(screen, "りんご  apple").getItemAtPosition(2);
		assertEquals("apple は赤い果物です。", hit.get("Sentence"));
		// 「app*」は apple に一致するが、文中にその文字列は無い：文頭から
		hit = (HashMap<?, ?>) search(screen, "app*").getItemAtPosition(2);
		assertEquals("りんご apple は赤い果物です。", hit.get("Sentence"));
		// matchWord keeps the query as typed, asterisk included.
		assertEquals("app*", hit.get("matchWord"));
	}

	/** The sample book's cover, the Search button: the phone Search screen's content. */
	private static View phoneSearchScreen() throws Exception {
		Reader2 reader = LinkTest.openReader(BookMaker.SAMPLE_ISBN, "0");
		reader.findViewById(R.id.Search).performClick();
		return Robolectric.buildActivity(Search.class, shadowOf(reader).getNextStartedActivity()).setup().get().findViewById(android.R.id.content);
	}

	/** Types the word, presses Enter and waits for the hit list. */
	private static ListView search(View panel, String word) throws Exception {
		EditText edit = (EditText) panel.findViewById(R.id.SearchText);
		edit.setText(word);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		ListView list = (ListView) panel.findViewById(R.id.SearchList);
		// Polls at most 200 times. Each round sleeps 10 ms and runs LinkTest.idle, so results
		// posted from the search thread reach the list. It stops once the progress bar is GONE; on
		// timeout the list is returned as it is and the caller's assertions fail.
		for (int i = 0; i < 200 && panel.findViewById(R.id.ProgressBar).getVisibility() != View.GONE; i++) {
			Thread.sleep(10);
			LinkTest.idle();
		}
		return list;
	}

	/** The i-th word box of the page (left column, BookMaker) is tinted yellow. */
	static void assertHighlighted(Reader2 reader, int i) {
		// Samples x=50 at y = 410 + 60·i, so i=1 reads y=470. Full red and green with blue under
		// 200 count as yellow, and the colour's hex is the failure message.
		int c = LinkTest.pixel(reader, 50, 410 + 60 * i);
		assertTrue(Integer.toHexString(c), Color.red(c) == 255 && Color.green(c) == 255 && Color.blue(c) < 200);
	}
}
