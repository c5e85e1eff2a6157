package setting;

import static org.junit.Assert.*;
import static setting.AddContentsTest.MAIL;
import static setting.AddContentsTest.PASS;
import static setting.AddContentsTest.clickRow;
import static setting.AddContentsTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.ListView;

import com.zalratec.m2plus.Device;
import com.zalratec.m2plus.R;

import common.Define;

import db.UserInfoDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import list.SimpleListData;
import stubs.BookMaker;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		ShadowStatFs.registerStats(Define.SD_ROOT_DIR, 100000, 100000, 100000);
		StubServer.start("stubs/newinfo.json");
		StubServer.addAccount(MAIL, PASS);
		UserInfoDB.setUserInfo(MAIL, PASS);
		Device.installBook(BookMaker.SAMPLE_ISBN, "");
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/** Setting の行（id）をタップし、最後に出るアラートのメッセージを返す */
	private static String tapAndWaitAlert(Setting setting, int id) throws Exception {
		ShadowAlertDialog.reset();
		ListView list = (ListView) setting.findViewById(R.id.List);
		for (int i = 0; i < list.getCount(); i++) {
			if (((SimpleListData) list.getItemAtPosition(i)).id == id) {
				clickRow(list, i);
			}
		}
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("M2Cloud", shadowOf(alert).getTitle().toString());
		return shadowOf(alert).getMessage().toString();
	}

	@Test
	public void syncThenRestoreBringsDataBack() throws Exception {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		assertEquals("データは最新の状態です。", tapAndWaitAlert(setting, 12));

		UserInfoDB.deleteContents(BookMaker.SAMPLE_ISBN);
		assertTrue(UserInfoDB.getContentsList().isEmpty());
		assertEquals("データを更新しました。", tapAndWaitAlert(setting, 13));
		assertEquals(BookMaker.bookName(BookMaker.SAMPLE_ISBN), UserInfoDB.getName(BookMaker.SAMPLE_ISBN));
	}
}
