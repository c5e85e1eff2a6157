/*
 * Drives the add-contents flow under Robolectric against a stub store server. setUp registers free
 * space, starts the server with one account and one sample book zip, and binds AddContentsService
 * so that AddContents' bindService reaches the same service instance the tests control. Each test
 * opens AddContents from the Setting list and waits on the main looper for the store list. It then
 * taps a row and runs startCommand by hand so the service downloads and installs. Results are read
 * from toasts, dialogs, files under Define.SD_ROOT_DIR and UserInfoDB. The static zip, waitFor,
 * clickRow, MAIL and PASS are imported by CloudSyncTest and DeleteContentsTest.
 */
package setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.m2plus.Device;
import com.zalratec.m2plus.Home;
import com.zalratec.m2plus.HomeTest;
import com.zalratec.m2plus.R;
import com.zalratec.m2plus.Reader2;

import common.Common;
import common.Define;
import common.ImageCache;

import db.UserInfoDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import list.ContentsListData;
import list.DownloadListArrayAdapter;

import network.HttpList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.BookMaker;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AddContentsTest {
	/**
	 * The single account registered with the stub server; other test classes import these values,
	 * so changing them changes those tests too.
	 */
	public static final String MAIL = "user@example.com", PASS = "secret";
	private Context context;
	/**
	 * Controller for the one service instance handed out by bindService; tests call startCommand
	 * on it themselves, because under Robolectric startService only records the intent.
	 */
	private ServiceController<AddContentsService> service;

	@Before
	public void setUp() throws Exception {
		context = Device.setUp();
		// 空き容量（AddContents は zip の 2.5 倍を要する）
		ShadowStatFs.registerStats(Define.SD_ROOT_DIR, 100000, 100000, 100000);
		// Each test gets its own stub server, since tearDown stops it again.
		StubServer.start("stubs/newinfo.json");
		StubServer.addAccount(MAIL, PASS);
		// The sample book is served as a real zip built by BookMaker, so the install path unpacks
		// genuine contents.
		StubServer.addBook(BookMaker.SAMPLE_ISBN, BookMaker.bookName(BookMaker.SAMPLE_ISBN), zip(BookMaker.SAMPLE_ISBN));
		// AddContents が bindService で受け取るサービス（startService の後は startCommand で動かす）
		service = Robolectric.buildService(AddContentsService.class, new Intent(context, AddContentsService.class)).create();
		// Binding to this binder makes AddContents talk to the same instance whose startCommand
		// the tests drive; without it the bind would reach no service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, AddContentsService.class), service.get().onBind(null));
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/**
	 * Lets BookMaker write the zip to a temp file and returns its bytes; deleteOnExit removes the
	 * file when the JVM ends.
	 */
	public static byte[] zip(String isbn) throws Exception {
		File zip = File.createTempFile("book", ".zip");
		zip.deleteOnExit();
		BookMaker.writeZip(zip, isbn);
		return Files.readAllBytes(zip.toPath());
	}

	/** 条件が満たされるまでメインルーパーを回す（最大10秒） */
	public static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Each round sleeps so worker threads can progress, then idles the main looper so the
		// results they posted actually run; the loop stops early once cond holds.
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the loop, so a timeout fails the test instead of returning
		// quietly.
		assertTrue(cond.getAsBoolean());
	}

	public static void clickRow(ListView list, int position) {
		// getChildAt takes an index among visible children, so the adapter position is shifted by
		// the first visible position; for example, position 3 with first visible 2 clicks child 1.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
	}

	/** Setting → コンテンツ追加 */
	private AddContents openAddContents() {
		// Row 1 of Setting's list is the add-contents row; the started intent is checked to target
		// AddContents before that activity is built from it.
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		clickRow((ListView) setting.findViewById(R.id.List), 1);
		Intent intent = shadowOf(setting).getNextStartedActivity();
		assertEquals(AddContents.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AddContents.class, intent).setup().get();
	}

	@Test
	public void tapDownloadsInstallsAndBookOpens() throws Exception {
		UserInfoDB.setUserInfo(MAIL, PASS);
		AddContents add = openAddContents();
		ListView list = (ListView) add.findViewById(R.id.List);
		// The adapter is set only after the store list arrives, so the wait needs both the adapter
		// and the single row for the sample book.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
		assertEquals(BookMaker.bookName(BookMaker.SAMPLE_ISBN), ((TextView) list.getChildAt(0).findViewWithTag("title")).getText().toString());
		ImageView icon = (ImageView) list.getChildAt(0).findViewWithTag("icon");
		// The icon loads after the title, so it needs its own wait.
		waitFor(() -> icon.getDrawable() != null);
		assertEquals(75, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		clickRow(list, 0);
		// Tapping a row only starts the service; the intent is read back here, and startCommand
		// then runs the download inside the service.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AddContentsService.class.getName(), started.getComponent().getClassName());
		service.startCommand(0, 1);
		String success = add.getString(R.string.InstallSuccess);
		waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()));
		// After success, no progress dialog is left showing and the installed book drops out of
		// the list.
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		assertEquals(0, list.getCount());

		// Books live in a folder named by the MD5 of the ISBN; the .tmp file used during install
		// must be gone afterwards.
		String dir = Define.SD_ROOT_DIR + Common.getMD5Str(BookMaker.SAMPLE_ISBN) + "/";
		assertTrue(new File(dir + "MAIN.DAT").exists());
		assertTrue(new File(dir + "LINENUMBER.DAT").exists());
		assertFalse(new File(Define.SD_ROOT_DIR + Common.getMD5Str(BookMaker.SAMPLE_ISBN) + ".tmp").exists());
		assertEquals(BookMaker.bookName(BookMaker.SAMPLE_ISBN), UserInfoDB.getName(BookMaker.SAMPLE_ISBN));
		assertEquals("1", UserInfoDB.getVersion(BookMaker.SAMPLE_ISBN));
		assertFalse(UserInfoDB.getLineNumber(BookMaker.SAMPLE_ISBN).isEmpty());

		// 本棚に並び、タップで読める
		Intent read = HomeTest.tapFirstCover(Robolectric.buildActivity(Home.class).setup().get());
		assertEquals(BookMaker.SAMPLE_ISBN, read.getStringExtra("ISBN"));
		Activity reader = Robolectric.buildActivity(Reader2.class, read).setup().get();
		// Reader2 neither finishes nor starts another screen, which shows that the installed files
		// could be opened.
		assertFalse(reader.isFinishing());
		assertNull(shadowOf(reader).getNextStartedActivity());
	}

	@Test
	public void brokenZipToastsFailureAndInstallsNothing() throws Exception {
		installFails("zip ではない".getBytes("UTF-8"));
	}

	@Test
	public void wrongAccountGetsAuthAlert() throws Exception {
		// With a wrong password the store refuses the list, so the auth alert shows and the list
		// never gets an adapter.
		UserInfoDB.setUserInfo(MAIL, "wrong");
		AddContents add = openAddContents();
		// ProgressDialog extends AlertDialog, so it is excluded in order to wait for the real
		// alert rather than the loading spinner.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(add.getString(R.string.AuthFailText), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(((ListView) add.findViewById(R.id.List)).getAdapter());
	}

	@Test
	public void refreshListsTheStoreAgain() throws Exception {
		UserInfoDB.setUserInfo(MAIL, PASS);
		AddContents add = openAddContents();
		ListView list = (ListView) add.findViewById(R.id.List);
		waitFor(() -> list.getAdapter() != null && list.getCount() == 1);

		// Added only after the first listing, so only the refresh can show it, as the second row.
		StubServer.addBook(BookMaker.OTHER_ISBN, BookMaker.bookName(BookMaker.OTHER_ISBN), zip(BookMaker.OTHER_ISBN));
		shadowOf(add).clickMenuItem(R.id.Refresh);
		waitFor(() -> list.getCount() == 2);
		assertEquals(BookMaker.bookName(BookMaker.OTHER_ISBN), ((ContentsListData) list.getItemAtPosition(1)).title);
	}

	@Test
	public void reboundRowGetsNoIconOfItsEarlierItem() throws Exception {
		// Async tasks are queued in tasks instead of running, so the test chooses when the icon
		// fetch completes.
		List<Runnable> tasks = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		HashMap<String, String> a = new HashMap<String, String>(), b = new HashMap<String, String>();
		a.put("pkey", "A");
		b.put("pkey", "B");
		// An icon bitmap is put in ImageCache first, so a completing fetch has an image it could
		// show.
		ImageCache.setDLIconImage("https://store.example/img/A-0.png", Bitmap.createBitmap(75, 100, Bitmap.Config.ARGB_8888));
		DownloadListArrayAdapter adapter = new DownloadListArrayAdapter(context, R.layout.list_contents,
				Arrays.asList(new ContentsListData(null, "A", a), new ContentsListData(null, "B", b)));
		// 行が B に使い回されてから、A のアイコン取得が終わる
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		// Runs the first queued task, the one that getView(0) started for A's row.
		tasks.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		// The row now shows B, so A's late result must leave its icon empty.
		assertNull(((ImageView) row.findViewWithTag("icon")).getDrawable());
	}

	@Test
	public void zipWithoutLineNumbersToastsFailureAndInstallsNothing() throws Exception {
		// A zip with only a MAIN.DAT of 16 zero bytes and no LINENUMBER.DAT entry, unlike the
		// complete books checked earlier.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("MAIN.DAT"));
			out.write(new byte[16]);
		}
		installFails(zip.toByteArray());
	}

	/** The other book, served as the given zip, is tapped in the list: the install fails with a toast and leaves no row. */
	private void installFails(byte[] zip) throws Exception {
		// The second book makes the list two rows long, and row 1 is the one tapped below.
		StubServer.addBook(BookMaker.OTHER_ISBN, BookMaker.bookName(BookMaker.OTHER_ISBN), zip);
		UserInfoDB.setUserInfo(MAIL, PASS);
		AddContents add = openAddContents();
		ListView list = (ListView) add.findViewById(R.id.List);
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
		clickRow(list, 1);
		service.startCommand(0, 1);
		// Both a non-zip body and a zip missing an entry are reported with the HTTPFail text.
		String fail = add.getString(R.string.HTTPFail);
		waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
		// An empty name from UserInfoDB means nothing was registered for that ISBN.
		assertEquals("", UserInfoDB.getName(BookMaker.OTHER_ISBN));
	}

	@Test
	public void rowOfTheOldListStillDownloadsAfterAFailedRefresh() throws Exception {
		UserInfoDB.setUserInfo(MAIL, PASS);
		AddContents add = openAddContents();
		ListView list = (ListView) add.findViewById(R.id.List);
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
		// 更新は認証エラー：アラートが出て、前のリストは表示されたまま
		StubServer.addAccount(MAIL, "changed");
		shadowOf(add).clickMenuItem(R.id.Refresh);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// The failed refresh keeps the earlier list with its one row.
		assertEquals(1, list.getCount());
		clickRow(list, 0);
		// Tapping a row of the kept list still removes it and starts the service.
		assertEquals(0, list.getCount());
		assertEquals(AddContentsService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void listGivesUpWhenTheServerStalls() throws Exception {
		// Port 0 lets the OS pick a free port.
		try (ServerSocket server = new ServerSocket(0)) {
			// 応答の頭と本体の一部だけ送って黙るサーバー
			Socket[] accepted = new Socket[1];
			new Thread(() -> {
				try {
					accepted[0] = server.accept();
					// Content-Length promises 100 bytes, but only a few are sent and the socket
					// stays open, so the client's read blocks until its timeout.
					accepted[0].getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n<list>".getBytes("UTF-8"));
				} catch (IOException e) {
				}
			}).start();
			HttpList http = new HttpList(new Handler(Looper.getMainLooper()), "http://127.0.0.1:" + server.getLocalPort() + "/");
			// 読み取りの待ちは 10 秒まで
			http.join(15000);
			assertFalse(http.isAlive());
			assertEquals(HttpList.Status.TIMEOUT_ERROR, http.state);
			// Closed by the test because the server thread leaves the socket open.
			accepted[0].close();
		}
	}
}
