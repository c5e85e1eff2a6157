/*
 * Robolectric tests that open a book in the reader, press Info to start About, and tap its rows.
 * License must load the book's agreement page, and Version must show the book's title and version.
 * For CODE_ISBN a third code-search row appears; turning it on makes the reader's Search button
 * ask for a code and jump to the keyword's page.
 */
package com.zalratec.m2plus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import reader2.PDFInfo;
import setting.Version;
import stubs.BookMaker;
import stubs.StubServer;

/** About from the reader's Info button: License, Version, and code search for the ISBNs About names. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { LinkTest.PageSurface.class, LinkTest.VideoSurface.class })
public class AboutTest {
	// About がコード検索を出すISBNの一つ（BookMakerは見本以外のISBNを「もう一つの本」にする）
	private static final String CODE_ISBN = "9784840742023";

	// Reader state held in static fields survives from test to test, so history, highlight and
	// Related's isbn are cleared before the sample book is installed again.
	@Before
	public void setUp() throws Exception {
		Device.setUp();
		PDFInfo.historys.clear();
		PDFInfo.hilightInfo = null;
		Device.setStatic(Related.class, "isbn", null);
		Device.installBook(BookMaker.SAMPLE_ISBN, "");
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void licenseLoadsAgreementPageAndVersionShowsBook() throws Exception {
		// The stub server must hold the book's zip for License to fetch its page; the temporary
		// zip is deleted once its bytes are copied in.
		StubServer.start("stubs/newinfo.json");
		File zip = File.createTempFile("book", ".zip");
		BookMaker.writeZip(zip, BookMaker.SAMPLE_ISBN);
		StubServer.addBook(BookMaker.SAMPLE_ISBN, BookMaker.bookName(BookMaker.SAMPLE_ISBN), Files.readAllBytes(zip.toPath()));
		zip.delete();
		About about = openAbout(LinkTest.openReader(BookMaker.SAMPLE_ISBN, "0"));
		ListView list = (ListView) about.findViewById(R.id.List);
		// コード検索の行はない
		assertEquals(2, list.getCount());

		License license = Robolectric.buildActivity(License.class, click(about, list, 0)).setup().get();
		assertEquals("サンプルブック", ((TextView) license.findViewById(R.id.Title)).getText().toString());
		String url = shadowOf((WebView) license.findViewById(R.id.WebView)).getLastLoadedUrl();
		// The WebView shadow only records the URL, so the page is fetched directly to check that
		// it holds the book's heading.
		try (InputStream in = new URL(url).openStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page, page.contains("<h1>サンプルブック</h1>"));
		}

		Version version = Robolectric.buildActivity(Version.class, click(about, list, 1)).setup().get();
		assertEquals("サンプルブック", ((TextView) version.findViewById(R.id.Title)).getText().toString());
		assertEquals("バージョン 1", ((TextView) version.findViewById(R.id.TextCopyright)).getText().toString().trim());
	}

	@Test
	public void codeSearchRowTurnsItOnAndSearchJumpsToKeywordPage() throws Exception {
		Device.installBook(CODE_ISBN, "");
		// The reader opens the sample book at page "2"; picking the first related entry then
		// switches PDFInfo.isbn to the other installed book.
		Reader2 reader = LinkTest.openReader(BookMaker.SAMPLE_ISBN, "2");
		// 鍵のないその本へは関連ワードで移る
		RelatedTest.pickRelated(reader, 0);
		assertEquals(CODE_ISBN, PDFInfo.isbn);

		About about = openAbout(reader);
		ListView list = (ListView) about.findViewById(R.id.List);
		// With CODE_ISBN open, About lists three rows, and row 2 starts CodeSearchSetting.
		assertEquals(3, list.getCount());
		CodeSearchSetting setting = Robolectric.buildActivity(CodeSearchSetting.class, click(about, list, 2)).setup().get();
		ToggleButton toggle = (ToggleButton) setting.findViewById(R.id.Toggle);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		// Turning the toggle on stores true in default shared preferences under "CodeSearch_" plus
		// the ISBN.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(setting).getBoolean("CodeSearch_" + CODE_ISBN, false));

		reader.findViewById(R.id.Search).performClick();
		// With code search on, Search starts no activity and instead shows a dialog holding the
		// code field.
		assertNull(shadowOf(reader).getNextStartedActivity());
		EditText code = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.CodeEdit);
		// Entering "トウキョウ" must bring the reader to the page titled "東京 p.2" with the first hit
		// highlighted.
		code.setText("トウキョウ");
		assertEquals("東京 p.2", LinkTest.title(LinkTest.drawPage(reader)));
		SearchTest.assertHighlighted(reader, 0);
	}

	/** The reader's Info button starts About. */
	private static About openAbout(Reader2 reader) {
		reader.findViewById(R.id.Info).performClick();
		Intent started = shadowOf(reader).getNextStartedActivity();
		assertEquals(About.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(About.class, started).setup().get();
	}

	/** Taps About's row and returns the screen it starts. */
	private static Intent click(About about, ListView list, int position) {
		// performItemClick with a null view still calls the list's item listener, and the started
		// intent is read back from About's shadow.
		list.performItemClick(null, position, position);
		return shadowOf(about).getNextStartedActivity();
	}
}
