/*
 * Tests the Setting screen and the screens its rows open: entry from Home, account entry, guards
 * when no account or books exist, advanced display settings, data export, and licence and version
 * pages. The static helpers are shared with ContentsChoiceTest and SetRootDirTest. tapRow and open
 * find a row by its title text and build the activity it started. tap sends a touch at an x
 * offset, and waitFor idles the main looper. Each test starts from Device.setUp.
 */
package setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.m2plus.Device;
import com.zalratec.m2plus.Home;
import com.zalratec.m2plus.R;

import db.UserInfoDB;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import list.SimpleListData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import reader2.MySurfaceView;
import reader2.PDFInfo;
import stubs.BookMaker;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	static final String MAIL = "user@example.com", PASS = "secret";

	@Before
	public void setUp() throws Exception {
		Device.setUp();
	}

	/** Setting の一覧で title の行をタップして、始まった画面の Intent を返す（何も始まらなければ null） */
	static Intent tapRow(Setting setting, int title) {
		ListView list = (ListView) setting.findViewById(R.id.List);
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are matched by title text, so reordering rows does not break tests; the return
			// is null when the row only shows an alert, and a missing title throws an
			// AssertionError.
			if (((SimpleListData) list.getItemAtPosition(i)).title.equals(setting.getString(title))) {
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
				return shadowOf(setting).getNextStartedActivity();
			}
		}
		throw new AssertionError(setting.getString(title));
	}

	/** Setting → title の行 → その画面 */
	static <T extends Activity> T open(Class<T> screen, int title) {
		Intent intent = tapRow(Robolectric.buildActivity(Setting.class).setup().get(), title);
		// The started intent must target the expected class before that screen is built from it.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static void clickRow(ListView list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
	}

	/** 指でタップする：画面のその位置に押して離す */
	static void tap(View v, float x) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		long t = SystemClock.uptimeMillis();
		// The touch lands at the view's vertical centre, and x is measured from its left edge in
		// window coordinates.
		float y = xy[1] + v.getHeight() / 2f;
		// Sending both events to the root view lets normal hit testing find the target, as a real
		// finger would; the up event comes 50 ms after the down.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0] + x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, xy[0] + x, y, 0));
	}

	/** 条件が満たされるまでメインルーパーを回す（最大10秒） */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Each round sleeps so background work can progress, then idles the main looper; the final
		// assert turns a timeout into a failure.
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(cond.getAsBoolean());
	}

	static int checkIcon(ImageView check) {
		// Robolectric's shadow records the resource id the drawable was created from.
		return shadowOf(check.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void shelfInfoAndSettingButtonsOpenSetting() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		for (int id : new int[] { R.id.Info, R.id.Setting }) {
			long t = SystemClock.uptimeMillis();
			// Only ACTION_DOWN is sent, so each of these buttons must start Setting on the press
			// itself.
			home.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
			assertEquals(Setting.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void accountIsSavedOnEnterAndShownAgain() throws Exception {
		Account account = open(Account.class, R.string.SettingTitleAccount);
		((EditText) account.findViewById(R.id.EditMail)).setText(MAIL);
		EditText pass = (EditText) account.findViewById(R.id.EditPass);
		pass.setText(PASS);
		pass.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		pass.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(account.getString(R.string.UserInfoSettingSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals(PASS, UserInfoDB.getUserInfo().get("pass"));

		account = open(Account.class, R.string.SettingTitleAccount);
		assertEquals(MAIL, ((EditText) account.findViewById(R.id.EditMail)).getText().toString());
		assertEquals(PASS, ((EditText) account.findViewById(R.id.EditPass)).getText().toString());
	}

	@Test
	public void badMailIsRefusedAndRowsWithoutAccountOrBooksShowAlerts() throws Exception {
		Account account = open(Account.class, R.string.SettingTitleAccount);
		((EditText) account.findViewById(R.id.EditMail)).setText("user.example.com");
		EditText pass = (EditText) account.findViewById(R.id.EditPass);
		pass.setText(PASS);
		// Only an up event for Enter is sent here; a mail without "@" is refused with a toast and
		// nothing is stored.
		pass.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(account.getString(R.string.UserInfoSettingMailFail), ShadowToast.getTextOfLatestToast());
		assertTrue(UserInfoDB.getUserInfo().isEmpty());

		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		// With no account the add row starts no screen and shows addContentsAlertText.
		assertNull(tapRow(setting, R.string.SettingTitleAdd));
		assertEquals(setting.getString(R.string.addContentsAlertText), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		for (int row : new int[] { R.string.SettingTitleDelete, R.string.SettingTitleValid, R.string.SettingTitleStartUp,
				R.string.SettingTitleHidden, R.string.SettingTitleSearch }) {
			// Cleared between rows, so each alert checked is new.
			ShadowDialog.reset();
			assertNull(tapRow(setting, row));
			assertEquals(setting.getString(R.string.installedContentsNone), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
	}

	@Test
	public void advancedSettingsAreStoredAndUsed() throws Exception {
		// Landscape, so spread display applies; full screen and spread both start on.
		RuntimeEnvironment.setQualifiers("+land");
		Advanced advanced = open(Advanced.class, R.string.SettingTitleAdvanced);
		assertTrue((advanced.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		PDFInfo.setSpread(advanced);
		assertTrue(PDFInfo.isSpread);

		// Each check is tapped at x = 10 to turn it off, and the seek bar at its last pixel to
		// reach its maximum.
		tap(advanced.findViewById(R.id.FullScreenTitle), 10);
		tap(advanced.findViewById(R.id.SpreadCheck), 10);
		View zoom = advanced.findViewById(R.id.ZoomSeekBar);
		tap(zoom, zoom.getWidth() - 1);

		assertEquals(R.drawable.ic_check_off, checkIcon((ImageView) advanced.findViewById(R.id.FullScreenCheck)));
		assertEquals(R.drawable.ic_check_off, checkIcon((ImageView) advanced.findViewById(R.id.SpreadCheck)));
		assertEquals("3.0倍", ((TextView) advanced.findViewById(R.id.ZoomLevelText)).getText().toString());
		// The stored Zoom of 20 is what MySurfaceView reads back below as a scale of 3.0.
		assertEquals(20, PreferenceManager.getDefaultSharedPreferences(advanced).getInt("Zoom", 0));
		// 使われる：次の画面はフルスクリーンでなく、横向きでも見開きにせず、ページは3倍に拡大する
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		assertEquals(0, setting.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		PDFInfo.setSpread(setting);
		assertFalse(PDFInfo.isSpread);
		// userScale is private, so it is read by reflection from a freshly built view.
		Field userScale = MySurfaceView.class.getDeclaredField("userScale");
		userScale.setAccessible(true);
		assertEquals(3.0f, userScale.getFloat(new MySurfaceView(setting)), 0.001f);
	}

	@Test
	public void exportSendsHistoriesAndStickiesOrShowsAlertWithoutLauncher() throws Exception {
		UserInfoDB.addHistory(BookMaker.SAMPLE_ISBN, "2", "3", "サンプル", "りんご");
		UserInfoDB.addSticky(BookMaker.SAMPLE_ISBN, "2", "3", "サンプル", "りんご", "メモ", "0", "10", "20");
		// With activity checking on, starting an intent that no activity resolves fails, and the
		// export row shows its alert instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		assertNull(tapRow(setting, R.string.SettingTitleExport));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("データ移行出来ません", shadowOf(alert).getTitle().toString());

		// ランチャーアプリが入っている端末
		ComponentName launcher = new ComponentName("com.m2plus", "com.m2plus.Import");
		// An activity with a filter for the DATA_EXPORT action and the default category lets the
		// export intent resolve; the sent intent names that package and carries the history and
		// sticky lists.
		shadowOf(setting.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter("com.zalratec.m2plus.DATA_EXPORT");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(setting.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		Intent sent = tapRow(setting, R.string.SettingTitleExport);
		assertEquals("com.m2plus", sent.getPackage());
		ArrayList<ContentValues> histories = sent.getParcelableArrayListExtra("histories");
		ArrayList<ContentValues> stickies = sent.getParcelableArrayListExtra("stickies");
		assertEquals(1, histories.size());
		assertEquals("りんご", histories.get(0).getAsString("Title"));
		assertEquals(1, stickies.size());
		assertEquals("メモ", stickies.get(0).getAsString("Text"));
	}

	@Test
	public void licenceTextAndVersion() throws Exception {
		Html html = open(Html.class, R.string.SettingTitleLicense);
		String url = shadowOf((WebView) html.findViewById(R.id.WebView)).getLastLoadedUrl();
		assertEquals("file:///android_asset/license/app_license_j.html", url);
		// Reading one byte from the asset path behind the URL shows the licence file really
		// exists.
		assertTrue(html.getAssets().open(url.substring("file:///android_asset/".length())).read() >= 0);

		Version version = open(Version.class, R.string.SettingTitleVersion);
		assertEquals("バージョン 1.0", ((TextView) version.findViewById(R.id.TextCopyright)).getText().toString());
		// Opened from Setting there is no book, so no licence key line is shown.
		assertFalse(((TextView) version.findViewById(R.id.TextProductID)).getText().toString().contains("ライセンスキー"));

		// 本の About から：ISBN と本の名前を付けて開く
		Device.installBook(BookMaker.OTHER_ISBN, "LKEY-OF-TEST");
		PreferenceManager.getDefaultSharedPreferences(html).edit().putString("Copyright_" + BookMaker.OTHER_ISBN, "(c) サンプル出版").commit();
		version = Robolectric.buildActivity(Version.class, new Intent().putExtra("ISBN", BookMaker.OTHER_ISBN)
				.putExtra("ContentsName", BookMaker.bookName(BookMaker.OTHER_ISBN))).setup().get();
		assertTrue(((TextView) version.findViewById(R.id.TextProductID)).getText().toString().endsWith("\nライセンスキー：LKEY-OF-TEST"));
		assertEquals("(c) サンプル出版\nバージョン 1", ((TextView) version.findViewById(R.id.TextCopyright)).getText().toString());
		assertEquals(BookMaker.bookName(BookMaker.OTHER_ISBN), ((TextView) version.findViewById(R.id.Title)).getText().toString());
	}
}
