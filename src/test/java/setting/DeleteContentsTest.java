/*
 * Tests deleting installed books from Setting's delete screen against the stub server. setUp
 * installs the sample book with one history entry and one sticky, so the tests can see that these
 * go with the book or stay. A tap deletes once the server accepts the account, clearing DB rows,
 * line numbers and the book folder. The All menu item deletes every book after a confirmation
 * dialog. A wrong password shows the auth alert and keeps everything.
 */
package setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static setting.AddContentsTest.MAIL;
import static setting.AddContentsTest.PASS;
import static setting.AddContentsTest.clickRow;
import static setting.AddContentsTest.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.zalratec.m2plus.Device;
import com.zalratec.m2plus.R;

import common.Common;
import common.Define;

import db.UserInfoDB;

import java.io.File;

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
public class DeleteContentsTest {
	private static final String ISBN = BookMaker.SAMPLE_ISBN;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		StubServer.start("stubs/newinfo.json");
		StubServer.addAccount(MAIL, PASS);
		Device.installBook(ISBN, "");
		// One history and one sticky for the book, so the tests can check that they are removed
		// with it or kept on failure.
		UserInfoDB.addHistory(ISBN, "2", "3", BookMaker.bookName(ISBN), "りんご");
		UserInfoDB.addSticky(ISBN, "2", "3", BookMaker.bookName(ISBN), "りんご", "メモ", "0", "10", "20");
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/** Setting → コンテンツ削除 */
	private DeleteContents openDeleteContents() {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		// Row 2 of Setting's list is the delete row; the started intent is checked before the
		// screen is built.
		clickRow((ListView) setting.findViewById(R.id.List), 2);
		Intent intent = shadowOf(setting).getNextStartedActivity();
		assertEquals(DeleteContents.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DeleteContents.class, intent).setup().get();
	}

	/**
	 * True only for a real alert, because ProgressDialog also extends AlertDialog.
	 */
	private static boolean alertShown() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && !(d instanceof android.app.ProgressDialog);
	}

	@Test
	public void tapDeletesBookAfterStoreAnswer() throws Exception {
		UserInfoDB.setUserInfo(MAIL, PASS);
		DeleteContents delete = openDeleteContents();
		ActionBar bar = delete.getSupportActionBar();
		assertEquals("コンテンツの削除", ((Toolbar) delete.findViewById(R.id.toolbar)).getTitle());
		// Up navigation is shown, and pressing home at the end of the test finishes the screen.
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// This screen's list uses android.R.id.list, unlike the R.id.List of the other screens.
		ListView list = (ListView) delete.findViewById(android.R.id.list);
		assertEquals(1, list.getCount());

		clickRow(list, 0);
		// Deletion completes only after the server answers, so the test waits for the list to
		// empty.
		waitFor(() -> list.getCount() == 0);
		assertTrue(UserInfoDB.getContentsList().isEmpty());
		assertTrue(UserInfoDB.getHistoryList("").isEmpty());
		assertTrue(UserInfoDB.getStickys("").isEmpty());
		assertTrue(UserInfoDB.getLineNumber(ISBN).isEmpty());
		// The whole MD5-named book folder is removed, not only its files.
		assertFalse(new File(Define.SD_ROOT_DIR + Common.getMD5Str(ISBN)).exists());

		shadowOf(delete).clickMenuItem(android.R.id.home);
		assertTrue(delete.isFinishing());
	}

	@Test
	public void allDeletesEveryBook() throws Exception {
		Device.installBook(BookMaker.OTHER_ISBN, "");
		UserInfoDB.setUserInfo(MAIL, PASS);
		DeleteContents delete = openDeleteContents();
		ListView list = (ListView) delete.findViewById(android.R.id.list);
		assertEquals(2, list.getCount());

		shadowOf(delete).clickMenuItem(R.id.menu_all);
		// All asks for confirmation first; only the positive button runs the deletion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getCount() == 0);
		assertTrue(UserInfoDB.getContentsList().isEmpty());
		assertFalse(new File(Define.SD_ROOT_DIR + Common.getMD5Str(BookMaker.OTHER_ISBN)).exists());
	}

	@Test
	public void wrongAccountShowsAlertAndDeletesNothing() throws Exception {
		UserInfoDB.setUserInfo(MAIL, "wrong");
		DeleteContents delete = openDeleteContents();
		ListView list = (ListView) delete.findViewById(android.R.id.list);
		clickRow(list, 0);
		waitFor(DeleteContentsTest::alertShown);
		assertEquals(delete.getString(R.string.AuthFailText), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the auth failure every count stays at one and the book's files remain.
		assertEquals(1, list.getCount());
		assertEquals(1, UserInfoDB.getContentsList().size());
		assertEquals(1, UserInfoDB.getHistoryList("").size());
		assertEquals(1, UserInfoDB.getStickys("").size());
		assertFalse(UserInfoDB.getLineNumber(ISBN).isEmpty());
		assertTrue(new File(Define.SD_ROOT_DIR + Common.getMD5Str(ISBN) + "/MAIN.DAT").exists());
	}
}
