/*
 * Robolectric tests for Calc, opened the way a book's page link opens it. The page and its CSS
 * must be extracted to the app's files folder and served through a content provider. Paths outside
 * that folder must be refused. The page's JavaScript bridge must expose annotated methods that
 * copy to the clipboard and start a mail intent.
 */
package com.zalratec.m2plus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.ClipboardManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.BookMaker;

@RunWith(RobolectricTestRunner.class)
public class CalcTest {

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		Device.installBook(BookMaker.SAMPLE_ISBN, "");
	}

	/**
	 * Reads until read returns 0 or -1, then closes the stream and decodes the collected bytes as
	 * UTF-8.
	 */
	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	/** Calc started as a book's page link does: explicit intent with ISBN, contentsName, htmlName. */
	private static Calc open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Calc.class).putExtra("ISBN", BookMaker.SAMPLE_ISBN)
				.putExtra("contentsName", BookMaker.bookName(BookMaker.SAMPLE_ISBN)).putExtra("htmlName", "calc.html");
		return Robolectric.buildActivity(Calc.class, intent).setup().get();
	}

	@Test
	public void pageIsExtractedAndShownThroughFileProvider() throws Exception {
		Calc calc = open();
		assertEquals(BookMaker.bookName(BookMaker.SAMPLE_ISBN), ((TextView) calc.findViewById(R.id.Title)).getText().toString());
		WebView web = (WebView) calc.findViewById(R.id.WebView);
		// Extraction finishes asynchronously, so the test polls up to 200 times at 20 ms, about 4
		// seconds. It idles the main looper each round so posted work can load the URL.
		for (int i = 0; i < 200 && shadowOf(web).getLastLoadedUrl() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("content://com.zalratec.m2plus.fileprovider/calc.html", shadowOf(web).getLastLoadedUrl());
		// The progress dialog must be closed once the page has loaded.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The stylesheet the page refers to is extracted next to the HTML file.
		assertTrue(new File(Device.APP_DIR + "files/default.css").exists());

		// WebView が読むページと、そこから参照される CSS
		ContentResolver resolver = calc.getContentResolver();
		assertTrue(read(resolver.openInputStream(Uri.parse(shadowOf(web).getLastLoadedUrl()))).contains("<p id=\"r\">1 + 2 = 3</p>"));
		assertTrue(read(resolver.openInputStream(Uri.parse("content://com.zalratec.m2plus.fileprovider/default.css"))).startsWith("body {"));
		// フォルダの外は出さない
		try {
			// An encoded ../ path that would reach the databases folder must raise
			// FileNotFoundException; if it opens, fail() ends the test.
			resolver.openInputStream(Uri.parse("content://com.zalratec.m2plus.fileprovider/..%2Fdatabases%2FUserInfo.db"));
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void pageButtonsReachCopyAndMail() throws Exception {
		Calc calc = open();
		Object js = shadowOf((WebView) calc.findViewById(R.id.WebView)).getJavascriptInterface("android");
		// API 17 以降の WebView は @JavascriptInterface の付いたメソッドだけをページに出す
		Method clip = js.getClass().getMethod("toClip", String.class);
		Method mail = js.getClass().getMethod("toMail", String.class, String.class);
		assertNotNull(clip.getAnnotation(JavascriptInterface.class));
		assertNotNull(mail.getAnnotation(JavascriptInterface.class));

		// Reflection calls the same bridge object the page would use, and the clipboard must then
		// hold the text.
		clip.invoke(js, "1 + 2 = 3");
		assertEquals("1 + 2 = 3", ((ClipboardManager) calc.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		mail.invoke(js, "計算", "1 + 2 = 3");
		Intent sent = shadowOf(calc).getNextStartedActivity();
		// toMail must start a SENDTO intent that carries its first argument as the subject.
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals("計算", sent.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
