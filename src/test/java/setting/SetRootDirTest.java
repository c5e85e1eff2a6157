/*
 * Tests choosing where the M2PR book folder is kept. SetRootDir lists folders under external
 * storage; a tap enters a folder or goes up through "..", and a long press confirmed with OK
 * relocates M2PR there. Within the same storage the move is done at once; to a folder registered
 * with its own StatFs stats it is copied behind a progress dialog. Afterwards the BaseDir
 * preference holds the new parent, and a new Home points Define.SD_ROOT_DIR at it.
 */
package setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static setting.SettingTest.clickRow;
import static setting.SettingTest.open;
import static setting.SettingTest.waitFor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.m2plus.Device;
import com.zalratec.m2plus.Home;
import com.zalratec.m2plus.R;

import common.Common;
import common.Define;

import java.io.File;

import list.FileListData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.BookMaker;

@RunWith(RobolectricTestRunner.class)
public class SetRootDirTest {
	/**
	 * The sample book's MAIN.DAT path relative to an M2PR folder, used to see where the book ended
	 * up.
	 */
	private static final String BOOK = Common.getMD5Str(BookMaker.SAMPLE_ISBN) + "/MAIN.DAT";

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		Device.installBook(BookMaker.SAMPLE_ISBN, "");
	}

	/**
	 * Finds a row by folder name and fails with an AssertionError naming the folder if none
	 * matches.
	 */
	private static int row(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((FileListData) list.getItemAtPosition(i)).dirName.equals(name)) return i;
		}
		throw new AssertionError(name);
	}

	/** 行を長押しして、確認のダイアログで OK を押す */
	private static void longPressAndConfirm(ListView list, String name) {
		int i = row(list, name);
		// The long-click listener is called directly, with the position also passed as the id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the OK button posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void longPressMovesOrCopiesM2prAndBooksAreReadFromThere() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		File card = new File(ext, "Books/Card"), other = new File(ext, "Other");
		card.mkdirs();
		other.mkdirs();
		// 別の記憶領域（空き容量が違う）：移動でなくコピーになる
		ShadowStatFs.registerStats(other, 100000, 100000, 100000);
		SetRootDir screen = open(SetRootDir.class, R.string.SettingTitleRootDir);
		assertEquals("長押し選択で保存場所を変更できます", ShadowToast.getTextOfLatestToast());
		TextView current = (TextView) screen.findViewById(R.id.CurrentDir);
		ListView list = (ListView) screen.findViewById(R.id.ListView);
		assertEquals("currentDir: " + ext.getAbsolutePath(), current.getText().toString());
		// Used reads just "used:" until the size, computed in the background, fills in.
		waitFor(() -> !((TextView) screen.findViewById(R.id.Used)).getText().toString().equals("used:"));

		// フォルダをたどる
		clickRow(list, row(list, "Books"));
		assertEquals("currentDir: " + new File(ext, "Books").getAbsolutePath(), current.getText().toString());
		longPressAndConfirm(list, "Card");
		assertTrue(new File(card, "M2PR/" + BOOK).exists());
		// The old folder is gone, so this was a move within the same storage, finished
		// synchronously.
		assertFalse(new File(ext, "M2PR").exists());
		SharedPreferences pref = screen.getSharedPreferences("M2PlusReaderPref", 0);
		assertEquals(card.getAbsolutePath(), pref.getString("BaseDir", ""));
		assertEquals("保存場所を変更しました", ShadowToast.getTextOfLatestToast());

		clickRow(list, row(list, ".."));
		longPressAndConfirm(list, "Other");
		// The copy to the other storage shows a progress dialog and completes asynchronously, so
		// the wait follows it.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitFor(() -> pref.getString("BaseDir", "").equals(other.getAbsolutePath()));
		assertTrue(new File(other, "M2PR/" + BOOK).exists());
		assertFalse(new File(card, "M2PR").exists());

		// 次の起動：本は新しい場所から読む
		Define.SD_ROOT_DIR = ext + "/M2PR/";
		Robolectric.buildActivity(Home.class).setup();
		assertEquals(other.getAbsolutePath() + "/M2PR/", Define.SD_ROOT_DIR);
		assertTrue(Common.getSmallBitmapPath(BookMaker.SAMPLE_ISBN).startsWith(Define.SD_ROOT_DIR));
		assertTrue(new File(Common.getSmallBitmapPath(BookMaker.SAMPLE_ISBN)).exists());
	}

	@Test
	public void missingStorageFolderShowsNothingUsed() throws Exception {
		// With the root folder deleted there are no M2PR folders, and Used must show zero rather
		// than stay blank.
		Common.delete(Define.SD_ROOT_DIR);
		assertTrue(Common.getM2PRDirs().isEmpty());
		SetRootDir screen = open(SetRootDir.class, R.string.SettingTitleRootDir);
		waitFor(() -> ((TextView) screen.findViewById(R.id.Used)).getText().toString().equals("used:0.00KB"));
	}
}
