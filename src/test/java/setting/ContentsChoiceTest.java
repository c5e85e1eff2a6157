/*
 * Checks three Setting screens that list installed books with check icons: start-up book, hidden
 * books and search targets. They are opened through SettingTest's open, clickRow and checkIcon.
 * setUp installs two books, newest first, so row 0 is OTHER_ISBN and row 1 is the sample book.
 * Each test toggles a row and the All menu item, then compares the icons with what UserInfoDB or
 * the default preferences now hold; for the start-up book it also checks whether Home launches
 * Reader2.
 */
package setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static setting.SettingTest.checkIcon;
import static setting.SettingTest.clickRow;
import static setting.SettingTest.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalratec.m2plus.Device;
import com.zalratec.m2plus.Home;
import com.zalratec.m2plus.R;
import com.zalratec.m2plus.Reader2;

import db.UserInfoDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.BookMaker;

/** 起動時・非表示・検索対象のコンテンツ（どれも Setting の行から開くチェック一覧） */
@RunWith(RobolectricTestRunner.class)
public class ContentsChoiceTest {

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		// 一覧は新しい本が先頭：もう一つの本、サンプルブックの順
		Device.installBook(BookMaker.SAMPLE_ISBN, "");
		Device.installBook(BookMaker.OTHER_ISBN, "");
	}

	private static ListView list(Activity screen) {
		// Idling first lets the rows posted after setup be laid out before the list is used.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) screen.findViewById(R.id.List);
	}

	private static int check(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the resource id the check drawable was made from, for comparison with
		// ic_check_on and ic_check_off.
		return checkIcon((ImageView) list.getChildAt(position).findViewWithTag("check"));
	}

	/**
	 * Keeps ISBNs in list order, so whole lists can be compared with assertEquals.
	 */
	private static List<String> isbns(List<HashMap<String, String>> books) {
		List<String> isbns = new ArrayList<String>();
		for (HashMap<String, String> book : books) {
			isbns.add(book.get("ISBN"));
		}
		return isbns;
	}

	@Test
	public void startUpBookIsChosenOpensAtLaunchAndIsCleared() throws Exception {
		StartUpContents screen = open(StartUpContents.class, R.string.SettingTitleStartUp);
		ListView list = list(screen);
		assertEquals(R.drawable.ic_check_off, check(list, 1));
		clickRow(list, 1);
		assertEquals(R.drawable.ic_check_on, check(list, 1));
		// The choice is stored as the sample ISBN under "StartUp", and a newly built Home starts
		// Reader2 for it.
		assertEquals(BookMaker.SAMPLE_ISBN, PreferenceManager.getDefaultSharedPreferences(screen).getString("StartUp", ""));
		Intent started = shadowOf(Robolectric.buildActivity(Home.class).setup().get()).getNextStartedActivity();
		assertEquals(Reader2.class.getName(), started.getComponent().getClassName());
		assertEquals(BookMaker.SAMPLE_ISBN, started.getStringExtra("ISBN"));

		// Tapping the chosen row again removes the key entirely, and Home then starts nothing.
		clickRow(list, 1);
		assertEquals(R.drawable.ic_check_off, check(list, 1));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).contains("StartUp"));
		assertNull(shadowOf(Robolectric.buildActivity(Home.class).setup().get()).getNextStartedActivity());
	}

	@Test
	public void hiddenBookLeavesShelfAndMenuShowsOrHidesAll() throws Exception {
		HiddenContents screen = open(HiddenContents.class, R.string.SettingTitleHidden);
		ListView list = list(screen);
		// Every book starts visible, so row 0 is checked; unchecking it hides the other book and
		// leaves only the sample.
		assertEquals(R.drawable.ic_check_on, check(list, 0));
		clickRow(list, 0);
		assertEquals(R.drawable.ic_check_off, check(list, 0));
		assertEquals(Arrays.asList(BookMaker.SAMPLE_ISBN), isbns(UserInfoDB.getShowContentsList()));

		// With one book hidden, All shows every book; pressed again with all shown, it hides every
		// book.
		shadowOf(screen).clickMenuItem(R.id.All);
		assertEquals(Arrays.asList(BookMaker.OTHER_ISBN, BookMaker.SAMPLE_ISBN), isbns(UserInfoDB.getShowContentsList()));
		assertEquals(R.drawable.ic_check_on, check(list, 0));
		shadowOf(screen).clickMenuItem(R.id.All);
		assertTrue(UserInfoDB.getShowContentsList().isEmpty());
		assertEquals(R.drawable.ic_check_off, check(list, 1));
	}

	@Test
	public void bookOutOfSearchTargetsIsNotSearchedAndMenuTogglesAll() throws Exception {
		SearchContents screen = open(SearchContents.class, R.string.SettingTitleSearch);
		ListView list = list(screen);
		// Search targets follow the same pattern, and getSearchContentsList is what the shelf
		// search uses.
		assertEquals(R.drawable.ic_check_on, check(list, 0));
		clickRow(list, 0);
		assertEquals(R.drawable.ic_check_off, check(list, 0));
		// 本棚の検索が対象にする本
		assertEquals(Arrays.asList(BookMaker.SAMPLE_ISBN), isbns(UserInfoDB.getSearchContentsList()));

		shadowOf(screen).clickMenuItem(R.id.All);
		assertEquals(2, UserInfoDB.getSearchContentsList().size());
		assertEquals(R.drawable.ic_check_on, check(list, 0));
		shadowOf(screen).clickMenuItem(R.id.All);
		assertTrue(UserInfoDB.getSearchContentsList().isEmpty());
		assertEquals(R.drawable.ic_check_off, check(list, 1));
	}
}
