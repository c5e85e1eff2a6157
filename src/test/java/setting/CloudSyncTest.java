/*
 * Tests cloud backup and restore started from Setting, against the stub server with a signed-in
 * account and the sample book installed. tap clicks the Setting row with a given id and waitAlert
 * returns the next real alert; agreement checks the consent page and result checks the result
 * dialog. The first test goes through consent, sync and restore in the UI. The second drives
 * DataSynchro and HttpAsync directly, once with a cut-off response and once with a missing temp
 * file, and checks that the local data survives both.
 */
package setting;

import static org.junit.Assert.*;
import static setting.AddContentsTest.MAIL;
import static setting.AddContentsTest.PASS;
import static setting.AddContentsTest.clickRow;
import static setting.AddContentsTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.zalratec.m2plus.Device;
import com.zalratec.m2plus.R;

import common.Define;

import db.UserInfoDB;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import network.HttpAsync;
import network.HttpAsyncResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

	/** Setting の行（id）をタップし、次に出るアラート（同意画面か結果）を返す */
	private static AlertDialog tap(Setting setting, int id) throws Exception {
		// Cleared so that an alert left over from an earlier tap cannot satisfy the wait.
		ShadowAlertDialog.reset();
		ListView list = (ListView) setting.findViewById(R.id.List);
		// Rows are matched by id, not position; if no row has the id nothing is clicked and
		// waitAlert fails on timeout.
		for (int i = 0; i < list.getCount(); i++) {
			if (((SimpleListData) list.getItemAtPosition(i)).id == id) {
				clickRow(list, i);
			}
		}
		return waitAlert();
	}

	private static AlertDialog waitAlert() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();	// 押したボタンの処理
		// ProgressDialog extends AlertDialog, so it is excluded in order to wait for the consent
		// or result alert.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** 同意画面：サーバーが返したページを WebView で見せる */
	private static AlertDialog agreement(AlertDialog alert) {
		// The consent page arrives as data loaded with a base URL into the WebView shown as the
		// dialog's view.
		String page = shadowOf((WebView) shadowOf(alert).getView()).getLastLoadDataWithBaseURL().data;
		// The page is passed as the assertion message, so a failure prints what was shown.
		assertTrue(page, page.contains("M2Cloud 利用規約"));
		return alert;
	}

	/** 同期・復元の結果のアラート：タイトル M2Cloud、そのメッセージ */
	private static String result(AlertDialog alert) {
		assertEquals("M2Cloud", shadowOf(alert).getTitle().toString());
		return shadowOf(alert).getMessage().toString();
	}

	@Test
	public void firstSyncAsksAgreementThenSyncThenRestoreBringsDataBack() throws Exception {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		// 同意画面：Cancel では何も送らず、次もまた同意画面
		agreement(tap(setting, 12)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Accepting lets the sync run; its result alert comes after the consent dialog.
		agreement(tap(setting, 12)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("データは最新の状態です。", result(waitAlert()));

		// 同意済み：復元は同意画面なしで進む
		UserInfoDB.deleteContents(BookMaker.SAMPLE_ISBN);
		// The local list is emptied first, so the restore visibly brings the book back.
		assertTrue(UserInfoDB.getContentsList().isEmpty());
		assertEquals("データを更新しました。", result(tap(setting, 13)));
		assertEquals(BookMaker.bookName(BookMaker.SAMPLE_ISBN), UserInfoDB.getName(BookMaker.SAMPLE_ISBN));
	}

	@Test
	public void restoreThatBreaksOffOrCannotBeCopiedKeepsLocalData() throws Exception {
		String[] alert = new String[1];
		// Only the alert callback records anything, keeping the last message in alert[0] for the
		// asserts.
		DataSynchro sync = new DataSynchro(new DataSynchroInterface() {
			public void dataSynchroAlert(String title, String message) {
				alert[0] = message;
			}

			public void showAgree(HttpAsyncResult result) {
			}

			public void throughAgree() {
			}
		}, 1);
		// 復元の本体が途中で切れる：切れたデータで置き換えず、通信エラー
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					// The request is read before replying, so the client has finished sending.
					s.getInputStream().read(new byte[8192]);
					// The headers announce an update and a chunked body, but the chunk stops after
					// a few bytes and the socket closes, so the body ends early.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nupdate: 1\r\nlength: 1000\r\nTransfer-Encoding: chunked\r\n\r\n3e8\r\nSQLite format 3".getBytes("UTF-8"));
				} catch (Exception e) {
				}
			}).start();
			HttpAsync http = new HttpAsync(sync, DataSynchroTag.SYNCHRO);
			// The body goes to DataSynchroTag.tmpDBPath, the same file the later copy step reads.
			http.setFileOutputStream(DataSynchroTag.tmpDBPath);
			http.execute("http://127.0.0.1:" + server.getLocalPort() + "/");
			waitFor(() -> alert[0] != null);
		}
		assertEquals("お手数ですが時間をおいてから再度お試し下さい。", alert[0]);
		// 新しいデータありと言われても、受け取ったファイルが無ければコピーできない
		new File(DataSynchroTag.tmpDBPath).delete();
		// A hand-made 200 result with the update header reaches onHttpAsyncPostExecute directly,
		// with no network involved.
		HttpAsyncResult result = new HttpAsyncResult();
		result.tag = DataSynchroTag.SYNCHRO;
		result.code = 200;
		result.headers.put("update", "1");
		sync.onHttpAsyncPostExecute(result);
		assertEquals("データ更新に失敗しました。", alert[0]);
		// どちらの後も手元のデータはそのまま
		UserInfoDB.setNewDB(RuntimeEnvironment.getApplication());
		assertEquals(BookMaker.bookName(BookMaker.SAMPLE_ISBN), UserInfoDB.getName(BookMaker.SAMPLE_ISBN));
	}
}
