package setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static setting.AddContentsTest.MAIL;
import static setting.AddContentsTest.PASS;
import static setting.AddContentsTest.clickRow;
import static setting.AddContentsTest.waitFor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;

import com.zalratec.m2plus.Device;
import com.zalratec.m2plus.R;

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
public class ValidContentsTest {

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		StubServer.start("stubs/newinfo.json");
		StubServer.addAccount(MAIL, PASS);
		Device.installBook(BookMaker.SAMPLE_ISBN, "");
		UserInfoDB.setUserInfo(MAIL, PASS);
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void licenceServerRefusalShowsAuthAlert() throws Exception {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		clickRow((ListView) setting.findViewById(R.id.List), 3);
		Intent intent = shadowOf(setting).getNextStartedActivity();
		assertEquals(ValidContents.class.getName(), intent.getComponent().getClassName());

		ValidContents valid = Robolectric.buildActivity(ValidContents.class, intent).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(valid.getString(R.string.AuthFailTitle), shadowOf(alert).getTitle().toString());
		assertEquals(valid.getString(R.string.AuthFailText), shadowOf(alert).getMessage().toString());
		assertEquals(0, ((ListView) valid.findViewById(R.id.List)).getCount());
		assertTrue(UserInfoDB.isValid(BookMaker.SAMPLE_ISBN));
	}
}
