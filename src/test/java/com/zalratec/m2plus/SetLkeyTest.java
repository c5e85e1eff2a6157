/*
 * Checks that a book installed with no key cannot be read. Reader2 starts SetLkey for that ISBN
 * and finishes itself. In SetLkey, a wrong key entered with Enter shows the InputKeyFail toast,
 * starts nothing, keeps the screen open and leaves the key stored in UserInfoDB empty.
 */
package com.zalratec.m2plus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import db.UserInfoDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.BookMaker;

@RunWith(RobolectricTestRunner.class)
public class SetLkeyTest {

	@Before
	public void setUp() throws Exception {
		Device.setUp();
	}

	@Test
	public void bookWithoutKeyOpensSetLkeyAndWrongKeyFails() throws Exception {
		Device.installBook(BookMaker.OTHER_ISBN, "");
		Reader2 reader = Reader2Test.open(new Intent().putExtra("ISBN", BookMaker.OTHER_ISBN));
		Intent started = shadowOf(reader).getNextStartedActivity();
		assertEquals(SetLkey.class.getName(), started.getComponent().getClassName());
		assertEquals(BookMaker.OTHER_ISBN, started.getStringExtra("ISBN"));
		assertTrue(reader.isFinishing());

		SetLkey setLkey = Robolectric.buildActivity(SetLkey.class, started).setup().get();
		EditText edit = (EditText) setLkey.findViewById(R.id.EditLKey);
		edit.setText("abc");
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// The key is submitted with Enter, sent as a down and an up event; no button is touched.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(setLkey.getString(R.string.InputKeyFail), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(setLkey).getNextStartedActivity());
		assertFalse(setLkey.isFinishing());
		// The failed attempt writes nothing, so the stored key is still the empty string.
		assertEquals("", UserInfoDB.getLkey(BookMaker.OTHER_ISBN));
	}
}
