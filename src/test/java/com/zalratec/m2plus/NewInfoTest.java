/*
 * Tests Home's new-info button against StubServer. setUp starts the stub from a JSON file, adds
 * the test account and stores its login in UserInfoDB, and tearDown stops the server after each
 * test. The test waits for the new-info image, taps the button, builds InfoHtmlView from the
 * intent Home started for a result, checks the loaded URL, leaves with Back and hands the result
 * back to Home, which then shows the no-info image.
 */
package com.zalratec.m2plus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static setting.AddContentsTest.MAIL;
import static setting.AddContentsTest.PASS;
import static setting.AddContentsTest.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import common.Common;

import db.UserInfoDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewInfoTest {

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		StubServer.start("stubs/newinfo.json");
		StubServer.addAccount(MAIL, PASS);
		UserInfoDB.setUserInfo(MAIL, PASS);
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	private static int imageOf(ImageView view) {
		// getCreatedFromResId gives the drawable's resource id, so images are compared by resource
		// rather than by pixels.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void newEntryLightsNewButtonAndInfoPageClearsIt() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		ImageView button = (ImageView) home.findViewById(R.id.NewInfo);
		// The button changes only after Home has heard from the stub server, so the check is
		// repeated through waitFor instead of asserted once.
		waitFor(() -> imageOf(button) == R.drawable.ic_newinfo);

		long t = SystemClock.uptimeMillis();
		// A single ACTION_DOWN is enough here for Home to start InfoHtmlView for a result.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(InfoHtmlView.class.getName(), started.intent.getComponent().getClassName());
		assertTrue(started.intent.getBooleanExtra("NewInfo", false));

		InfoHtmlView info = Robolectric.buildActivity(InfoHtmlView.class, started.intent).setup().get();
		WebView web = (WebView) info.findViewById(R.id.WebView);
		ShadowWebView shadowWeb = shadowOf(web);
		// The check parameter comes from Common.getCheck of the stored login, and the mail address
		// is URL-encoded (@ becomes %40).
		String url = "https://www.vendor.example/m_index.cgi?maddr=user%40example.com&check=" + Common.getCheck(MAIL, PASS) + "&store=ebookstore";
		assertEquals(url, shadowWeb.getLastLoadedUrl());
		// WebView がページを読み終えた知らせ
		shadowWeb.getWebViewClient().onPageFinished(web, url);

		// Back finishes the page with RESULT_OK and a NewInfo extra of false.
		info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(info.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		Intent result = shadowOf(info).getResultIntent();
		assertFalse(result.getBooleanExtra("NewInfo", true));

		// receiveResult hands the result to Home as if InfoHtmlView had returned it.
		shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertEquals(R.drawable.ic_noinfo, imageOf(button));
	}
}
