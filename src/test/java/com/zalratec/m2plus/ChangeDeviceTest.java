/*
 * Robolectric tests for the change-device path. When an installed book's license key differs from
 * this device's, Home starts ChangeDevice, and its Update request to the stub server is refused.
 * The key then stays as stored, and the refusal alert offers a mail. With an empty key Home starts
 * nothing.
 */
package com.zalratec.m2plus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static setting.AddContentsTest.MAIL;
import static setting.AddContentsTest.PASS;
import static setting.AddContentsTest.waitFor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import db.UserInfoDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.BookMaker;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChangeDeviceTest {

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		StubServer.start("stubs/newinfo.json");
		StubServer.addAccount(MAIL, PASS);
		UserInfoDB.setUserInfo(MAIL, PASS);
		// 以前の端末で発行されたキー（この端末のキーとは異なる、作り物の文字列）
		Device.installBook(BookMaker.OTHER_ISBN, "made-up-key");
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void homeOpensChangeDeviceAndUpdateShowsRefusal() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ChangeDevice.class.getName(), intent.getComponent().getClassName());

		ChangeDevice change = Robolectric.buildActivity(ChangeDevice.class, intent).setup().get();
		change.findViewById(R.id.Update).performClick();
		// ProgressDialog is itself an AlertDialog, so the wait skips it and ends on the result
		// alert.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ライセンスキーが更新出来ません。\nお手数ですがExampleSoftまでお問い合わせ下さい。", shadowOf(alert).getMessage().toString());
		// The refused update must leave the stored key unchanged.
		assertEquals("made-up-key", UserInfoDB.getLkey(BookMaker.OTHER_ISBN));

		// Mail：再発行依頼のメールに製品名が入る
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the button posted before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = shadowOf(change).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail text must contain the product name, and ChangeDevice finishes once the mail is
		// started.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(BookMaker.bookName(BookMaker.OTHER_ISBN)));
		assertTrue(change.isFinishing());
	}

	@Test
	public void noChangeDeviceWithoutDifferingKey() throws Exception {
		// The book is removed and installed again with an empty key, so no key differs and Home
		// starts no activity.
		UserInfoDB.deleteContents(BookMaker.OTHER_ISBN);
		Device.installBook(BookMaker.OTHER_ISBN, "");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
