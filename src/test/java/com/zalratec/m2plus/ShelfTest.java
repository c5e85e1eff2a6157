/*
 * Exercises the Home screen: its book shelf, the launch-book setting and the search across
 * installed books. Shelf tests lay out and draw the shelf at a chosen width, then send raw touch
 * events. A long press is made by idling the main looper for a second after ACTION_DOWN, and the
 * new order is read back from UserInfoDB.getShowContentsList. Search tests type into SearchText,
 * press Enter or the Search button and wait in results until SearchList turns visible. Each row is
 * read as a map keyed by "ISBN", "Sentence" and "matchWord", and started screens are checked
 * through the intents Robolectric records.
 */
package com.zalratec.m2plus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import common.Common;
import common.Define;
import common.ImageCache;

import db.UserInfoDB;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.BookMaker;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		// 追加した本が先頭に来る：もう一つの本、サンプルブックの順
		Device.installBook(BookMaker.SAMPLE_ISBN, "");
		Device.installBook(BookMaker.OTHER_ISBN, "");
	}

	@Test
	public void longPressDragReordersShelfAndOrderIsKept() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// The order starts as other book, then sample book; dropping the first cover at x=240 puts
		// the sample book first.
		drag(shelf(home, 480), 80, 240);

		assertEquals(Arrays.asList(BookMaker.SAMPLE_ISBN, BookMaker.OTHER_ISBN), isbns(UserInfoDB.getShowContentsList()));
		// 次の起動：先頭の表紙はサンプルブック
		home = Robolectric.buildActivity(Home.class).setup().get();
		// A fresh Home reads the order from the database, so tapping the first cover at (80, 110)
		// opens the sample book.
		assertEquals(BookMaker.SAMPLE_ISBN, tap(home, shelf(home, 480), 80, 110).getStringExtra("ISBN"));
	}

	@Test
	@Config(qualifiers = "w1080dp-h800dp")
	public void coverDroppedOnSlotTakesItOnWideShelf() throws Exception {
		// Installs 9784000000003 to 9784000000007, and the last installed comes first. The shelf
		// then runs …007, …006, …005, …004, …003, other book, sample book.
		for (int i = 3; i <= 7; i++) Device.installBook("978400000000" + i, "");
		// 1080 px の本棚は 180 px の6列：先頭の表紙を6番目の枠（中心 x=990）へ
		drag(shelf(Robolectric.buildActivity(Home.class).setup().get(), 1080), 90, 990);
		// The former front cover, …007, now sits at index 5, the sixth slot.
		assertEquals("9784000000007", isbns(UserInfoDB.getShowContentsList()).get(5));
	}

	@Test
	public void startUpBookOpensAtLaunchWhileShown() throws Exception {
		// The "StartUp" preference names a book that Home opens in Reader2 as soon as it is set
		// up.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("StartUp", BookMaker.SAMPLE_ISBN).commit();
		Intent started = shadowOf(Robolectric.buildActivity(Home.class).setup().get()).getNextStartedActivity();
		assertEquals(Reader2.class.getName(), started.getComponent().getClassName());
		assertEquals(BookMaker.SAMPLE_ISBN, started.getStringExtra("ISBN"));

		// Once that book is hidden, the same setting starts nothing.
		UserInfoDB.updateHidden(BookMaker.SAMPLE_ISBN, true);
		assertNull(shadowOf(Robolectric.buildActivity(Home.class).setup().get()).getNextStartedActivity());
	}

	@Test
	public void searchListsHitsAcrossBooksAndHitOpensReaderHighlighted() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		((EditText) home.findViewById(R.id.SearchText)).setText("東京");
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent: the Search button starts the search on touch down, without a
		// click.
		home.findViewById(R.id.Search).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ListView list = results(home);
		// While results show, the shelf frame is hidden, and rows come in shelf order with the
		// other book first.
		assertEquals(View.GONE, home.findViewById(R.id.SurfaceFrame).getVisibility());
		assertEquals(Arrays.asList(BookMaker.OTHER_ISBN, BookMaker.SAMPLE_ISBN), isbns(items(list)));

		// Row 1 is the sample book's hit. Its intent carries page "3" and the word, and the reader
		// opened from it shows page index 3 with the hit's rectangle in lHilights.
		shadowOf(list).performItemClick(1);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(Reader2.class.getName(), started.getComponent().getClassName());
		assertEquals(BookMaker.SAMPLE_ISBN, started.getStringExtra("ISBN"));
		assertEquals("3", started.getStringExtra("Page"));
		assertEquals("東京", started.getStringExtra("Word"));

		Reader2 reader = Reader2Test.open(started);
		assertEquals(3, reader.viewPager.getCurrentItem());
		assertEquals(Arrays.asList(new Rect(40, 400, 280, 450)), Reader2Test.field(Reader2Test.shownPage(reader), "lHilights"));
	}

	@Test
	public void searchSkipsBooksWithSearchOffEmptyKeywordStartsNothingBackClears() throws Exception {
		// The other book is excluded from search before Home starts.
		UserInfoDB.updateSearch(BookMaker.OTHER_ISBN, false);
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		EditText text = (EditText) home.findViewById(R.id.SearchText);
		// Enter on an empty keyword shows no ProgressDialog and keeps the list hidden.
		enter(text);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals(View.GONE, home.findViewById(R.id.SearchList).getVisibility());

		text.setText("東京");
		enter(text);
		assertEquals(Arrays.asList(BookMaker.SAMPLE_ISBN), isbns(items(results(home))));

		// Back is consumed while results are up. It clears the word, hides the list and shows the
		// shelf again, and Home does not finish.
		assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("", text.getText().toString());
		assertEquals(View.GONE, home.findViewById(R.id.SearchList).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.SurfaceFrame).getVisibility());
		assertFalse(home.isFinishing());
	}

	@Test
	public void blankSearchFailsEachBookAndTheNextSearchReadsEachBooksOwnData() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		EditText text = (EditText) home.findViewById(R.id.SearchText);
		// A keyword of only an ideographic space yields no rows for any book; Back then resets the
		// screen.
		text.setText("\u3000");
		enter(text);
		assertTrue(items(results(home)).isEmpty());
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		text.setText("りんご");
		enter(text);
		List<HashMap<String, String>> hits = items(results(home));
		// The next search still finds both books, and row 1 carries the sample book's own
		// sentence.
		assertEquals(Arrays.asList(BookMaker.OTHER_ISBN, BookMaker.SAMPLE_ISBN), isbns(hits));
		assertEquals("りんご apple は赤い果物です。", hits.get(1).get("Sentence"));
	}

	@Test
	public void eachSearchShowsItsOwnHitsWhenTheNextEndsBeforeTheyAreShown() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		EditText text = (EditText) home.findViewById(R.id.SearchText);
		// 二つの検索スレッドの仕事（run）が、最初の結果を表示する前に両方終わる
		text.setText("東京");
		// Idling empties the main queue first, so the single runOneTask below executes the first
		// run's post.
		shadowOf(Looper.getMainLooper()).idle();
		home.run();
		text.setText("りんご");
		// run is called on the test thread, once per keyword, and each call posts its hits to the
		// main looper.
		home.run();
		shadowOf(Looper.getMainLooper()).runOneTask();
		List<HashMap<String, String>> hits = items((ListView) home.findViewById(R.id.SearchList));
		assertEquals(2, hits.size());
		// Only the first post has run, so there are two rows, both for 東京, and none for the later
		// word.
		for (HashMap<String, String> hit : hits) assertEquals("東京", hit.get("matchWord"));
		// Running the second post replaces them with the りんご hits.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("りんご apple は赤い果物です。", items((ListView) home.findViewById(R.id.SearchList)).get(1).get("Sentence"));
	}

	@Test
	public void bookWhoseDatabaseCannotBeReadLeavesTheOtherSearchable() throws Exception {
		String md5 = Common.getMD5Str(BookMaker.OTHER_ISBN);
		// Creating an empty file at the other book's path SD_ROOT_DIR + md5 + "/" + md5 + ".db"
		// truncates its database; the search then lists only the sample book.
		new FileOutputStream(Define.SD_ROOT_DIR + md5 + "/" + md5 + ".db").close();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		EditText text = (EditText) home.findViewById(R.id.SearchText);
		text.setText("東京");
		enter(text);
		assertEquals(Arrays.asList(BookMaker.SAMPLE_ISBN), isbns(items(results(home))));
	}

	@Test
	public void smallThumbnailsTakeSmallSlots() throws Exception {
		// ThombnailBig set to false selects small thumbnails.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("ThombnailBig", false).commit();
		// An empty homeIconCache makes the first pass load the covers and the second take them
		// from that cache.
		Device.setStatic(ImageCache.class, "homeIconCache", new ConcurrentHashMap<String, Bitmap>());
		// 480 px の本棚は 80 px の6列：2番目の表紙 (90..150, 5..85)。2回目はキャッシュした表紙
		for (int i = 0; i < 2; i++) {
			Home home = Robolectric.buildActivity(Home.class).setup().get();
			// (120, 40) lies inside the second cover, which is the sample book.
			assertEquals(BookMaker.SAMPLE_ISBN, tap(home, shelf(home, 480), 120, 40).getStringExtra("ISBN"));
		}
	}

	@Test
	public void dropPastTheEdgeStopsTheScrollTimer() throws Exception {
		// The last installed book, 9784000000032, starts at the front.
		Device.installBook("9784000000031", "");
		Device.installBook("9784000000032", "");
		// 4冊で2ページ。先頭の表紙を左端の外へ出して、すぐ離す
		View shelf = shelf(Robolectric.buildActivity(Home.class).setup().get(), 160);
		// Drops the first cover at x=10, past the left edge of the 160 px shelf.
		drag(shelf, 80, 10);
		// A real-time wait lets any timer started by the drop fire; idle then runs what it posted.
		Thread.sleep(1700);
		shadowOf(Looper.getMainLooper()).idle();
		// 次に長押しして、動かさずに離す
		long t = SystemClock.uptimeMillis();
		shelf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 80, 110, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		shelf.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 80, 110, 0));
		// After both gestures, 9784000000032 is still the front book.
		assertEquals("9784000000032", isbns(UserInfoDB.getShowContentsList()).get(0));
	}

	private static View shelf(Home home, int width) {
		// The shelf is the first child of SurfaceFrame. It is laid out at width by 640 and drawn
		// once, so it has its size before any touch; every x in these tests depends on this width.
		View shelf = ((FrameLayout) home.findViewById(R.id.SurfaceFrame)).getChildAt(0);
		shelf.layout(0, 0, width, 640);
		shelf.draw(new Canvas(Bitmap.createBitmap(width, 640, Bitmap.Config.ARGB_8888)));
		return shelf;
	}

	/** 先頭の段の表紙を長押しして、x から toX へドラッグして離す */
	private static void drag(View shelf, int x, int toX) {
		long t = SystemClock.uptimeMillis();
		shelf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 110, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));	// 長押し
		t = SystemClock.uptimeMillis();
		// One MOVE straight to toX and an UP 50 ms later drop the cover there.
		shelf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, 110, 0));
		shelf.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 110, 0));
	}

	/** (x, y) の表紙をタップして、開いた画面のIntentを返す */
	private static Intent tap(Home home, View shelf, int x, int y) {
		long t = SystemClock.uptimeMillis();
		shelf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shelf.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Returns null when the tap starts no screen.
		return shadowOf(home).getNextStartedActivity();
	}

	private static void enter(EditText text) {
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** 検索スレッドの終わりを待って、結果リストを返す */
	private static ListView results(Home home) throws Exception {
		ListView list = (ListView) home.findViewById(R.id.SearchList);
		// Polls at most 200 times, 20 ms apart, idling the main looper so the search thread's post
		// can show the list. The list is returned whether or not it became visible.
		for (int i = 0; i < 200 && list.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	private static List<HashMap<String, String>> items(ListView list) {
		List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is a HashMap of row fields such as "ISBN", "Sentence" and
			// "matchWord".
			items.add((HashMap<String, String>) list.getAdapter().getItem(i));
		}
		return items;
	}

	private static List<String> isbns(List<HashMap<String, String>> items) {
		List<String> isbns = new ArrayList<String>();
		for (HashMap<String, String> item : items) {
			isbns.add(item.get("ISBN"));
		}
		return isbns;
	}
}
