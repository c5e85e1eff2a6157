package setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zalratec.m2plus.R;

import common.Common;
import common.XmlParser;

import db.UserInfoDB;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import list.ContentsListData;
import list.DownloadListArrayAdapter;

import network.HttpList;

import org.xmlpull.v1.XmlPullParserException;

public class AddContents extends Activity {
	// ListView データ
	private static List<ContentsListData> listData;
	// 画面の指定
	private ListView listView;
	private ProgressDialog httpListDialog;
	private ProgressDialog downloadDialog;
	// コンテンツリスト取得 HTTP スレッド
	private HttpList httpList = null;
	// サービスの開始と終了に利用
	private Intent IntentDL;
	// サービス
	private AddContentsServiceIF service = null;
	// AllDownload フラグ
	private boolean isAllDL = false;

	// HTTP 通信結果を中継
	private Handler listHandler = new Handler() {
		// Runs when the list request reports back, with msg.what as the response code and msg.obj
		// as the XML text. The branch taken depends on httpList.state rather than on the code.
		// Each error state shows its own alert and clears listData, while the adapter keeps
		// showing whatever was listed before.
		@Override
		public void handleMessage(Message msg) {
			// ダイアログを消す
			httpListDialog.dismiss();
			int resCode = msg.what;
			String xml = (String) msg.obj;
			Common.LOG("resCode:" + resCode);
			Common.LOG(xml);
			// XML parse errors are only logged, so the previous list stays on screen.
			if (httpList.state == HttpList.Status.SUCCESS) {
				try {
					List<HashMap<String, String>> contents = XmlParser.ContentsList(xml);
					setXMLData(contents);
				} catch (XmlPullParserException e) {
					Common.LOG(e.toString());
				} catch (IOException e) {
					Common.LOG(e.toString());
				}
			} else if (httpList.state == HttpList.Status.AUTH_ERROR) {
				// アラートの表示
				AlertDialog.Builder adb = new AlertDialog.Builder(AddContents.this);
				adb.setTitle(R.string.AuthFailTitle).setMessage(R.string.AuthFailText);
				adb.setPositiveButton(R.string.STRING_OK, null);
				adb.create().show();
				listData = null;
			} else if (httpList.state == HttpList.Status.TIMEOUT_ERROR) {
				// アラートの表示
				AlertDialog.Builder adb = new AlertDialog.Builder(AddContents.this);
				adb.setTitle(R.string.ServerErrorTitle).setMessage(R.string.ServerErrorText);
				adb.setPositiveButton(R.string.STRING_OK, null);
				adb.create().show();
				listData = null;
			} else if (httpList.state == HttpList.Status.OTHER_ERROR) {
				// アラートの表示
				AlertDialog.Builder adb = new AlertDialog.Builder(AddContents.this);
				adb.setTitle(R.string.ConnectionFailTitle).setMessage(R.string.ConnectionFailText);
				adb.setPositiveButton(R.string.STRING_OK, null);
				adb.create().show();
				listData = null;
			}
		}
	};

	// サービスのバインド成否を通知
	private ServiceConnection conn = new ServiceConnection() {
		// Registering cb here lets the service report progress and completion. Until this runs,
		// the service field is null.
		public void onServiceConnected(ComponentName className, IBinder svc) {
			// サービスにアクセスするためのインターフェースを取得する
			service = AddContentsServiceIF.Stub.asInterface(svc);
			try {
				// コールバックを設定する
				service.addCallback(cb);
			} catch (RemoteException e) {
				Common.LOG("onServiceConnected:" + e.toString());
			}
		}

		// Clears the service field, so later calls must wait for a new connection.
		public void onServiceDisconnected(ComponentName className) {
			try {
				// コールバックを解除する
				if (service != null) {
					service.removeCallback(cb);
				}
			} catch (RemoteException e) {
				Common.LOG("onServiceDisconnected:" + e.toString());
			}
			service = null;
		}
	};

	// サービス側からのコールバック
	private AddContentsServiceCB cb = new AddContentsServiceCB.Stub() {
		@Override
		// ダイアログの状態を更新する
		public void refreshDialog(int percent, String dispText) throws RemoteException {
			downloadDialog.setProgress(percent);
			downloadDialog.setMessage(dispText);
		}

		@Override
		// サービス終了時の処理
		public void finishService(boolean result) throws RemoteException {
			if (downloadDialog.isShowing()) {
				downloadDialog.dismiss();
			}
			// 完了通知 Toast
			Common.MyToast
					.makeText(AddContents.this, getResources().getText(result ? R.string.InstallSuccess : R.string.HTTPFail).toString(), Toast.LENGTH_SHORT)
					.show();
			// AllDownload 中なら次のアイテムを選択する
			if (isAllDL == true) {
				// Each clicked item is removed from the adapter before its download, so position 0
				// is always the next item not yet started. The chain ends when the list is empty.
				// If an item hits the disk-full alert, no service starts, so no further
				// finishService call arrives for it.
				if (listView.getCount() > 0) {
					listItemClicked(0);
				} else {
					isAllDL = false;
				}
			}
		}
	};

	/**
	 * The content list is requested right away, and item taps go to listItemClicked.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!Common.SDMountCheck(this)) {
			return;
		}
		setContentView(R.layout.setting_contents);
		// ListView の取得
		listView = (ListView) findViewById(R.id.List);
		// リスナの設定
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listItemClicked(position);
			}
		});
		// プログレスダイアログの表示
		getDownloadList();
	}

	@Override
	protected void onStart() {
		// 全画面表示にする
		Common.fullScreenSetting(this);
		super.onStart();
		// サービスのバインド
		IntentDL = new Intent(this, AddContentsService.class);
		// BIND_AUTO_CREATE creates the service on bind. The connection arrives later through conn.
		bindService(IntentDL, conn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		// サービスの解除と終了
		unbindService(conn);
		stopService(IntentDL);
		super.onStop();
	}

	/**
	 * The launcher version code appears twice in the URL, once in the path and once in the query.
	 * The check value is computed from the raw mail and password, while the URL carries only the
	 * encoded mail, not the password. If any value is null, no request is made and no dialog
	 * appears.
	 */
	private void getDownloadList() {
		Bundle data = getIntent().getExtras();
		String launcher = String.valueOf(Common.getVersionCode(this));
		String mail = URLEncoder.encode(data.getString("mail"));
		String pass = data.getString("pass");
		String check = Common.getCheck(data.getString("mail"), pass);
		String pid = Common.getProductID();
		if (launcher != null && mail != null && check != null && pid != null && launcher != null) {
			String url = String.format(
					"http://download.example/cgi-bin/ancs-R-%s/contents.cgi?email=%s&check=%s&pid=%s&launcher=%s",
					launcher, mail, check, pid, launcher);
			// httpList is assigned before the dialog so that the cancel listener and the refresh
			// menu act on the current request.
			httpList = new HttpList(listHandler, url);
			startHttpListDialog();
		}
	}

	/**
	 * Cancelling the spinner sets the kill flag on the running request. On a normal finish,
	 * listHandler dismisses the spinner.
	 */
	private void startHttpListDialog() {
		// プログレスダイアログを作成します
		httpListDialog = new ProgressDialog(this);
		httpListDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		httpListDialog.setMessage(getResources().getText(R.string.AddContentsGetList));
		httpListDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// キャンセルされたらスレッドを終了させる
				httpList.kill = true;
			}
		});
		httpListDialog.show();
	}

	/**
	 * An entry is kept only if its required launcher version is no higher than the installed
	 * version code, and the DB either has no version for its pkey (an empty string) or an older
	 * one. For example, with version code 5, an entry needing launcher 6 is skipped. An entry
	 * needing 4 with DB version "3" and offered version "4" is listed. With DB version "4" it is
	 * skipped. Entries with pkey "900001" are never listed.
	 */
	private void setXMLData(List<HashMap<String, String>> xml) {
		// リストを作成
		listData = new ArrayList<ContentsListData>();
		for (HashMap<String, String> data : xml) {
			// Launcher Version と DB 内のバージョンをチェック
			int nowVer = Common.getVersionCode(this);
			if (Integer.parseInt(data.get("launcher")) <= nowVer) {
				String dbVer = UserInfoDB.getVersion(data.get("pkey"));
				if (dbVer.equals("") || Integer.parseInt(dbVer) < Integer.parseInt(data.get("version"))) {
					ContentsListData contentsData = new ContentsListData(null, data.get("name"), data);
					if (!data.get("pkey").equals("900001")) {
						listData.add(contentsData);
					}
				}
			}
		}
		// リストをセットする
		DownloadListArrayAdapter adapter = new DownloadListArrayAdapter(this, R.layout.list_contents, listData);
		listView.setAdapter(adapter);
	}

	// リストをクリックされた時の処理
	private void listItemClicked(int position) {
		// Data の取得
		ContentsListData data = (ContentsListData) listView.getItemAtPosition(position);
		// データサイズチェック
		long contentsSize = Math.round((Long.parseLong(data.map.get("size")) * 2.5F));
		long freeSize = Common.getSDFreeSpace();
		// ダウンロードのインストールに必要とされる SD カードの容量
		// 2.5 倍以上の空き容量が必要
		DownloadListArrayAdapter adapter = (DownloadListArrayAdapter) listView.getAdapter();

		// 容量不足アラートの表示
		if (freeSize < contentsSize) {
			AlertDialog.Builder adb = new AlertDialog.Builder(AddContents.this);
			adb.setMessage(R.string.AddContentsDiskFull);
			adb.setPositiveButton(R.string.STRING_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			adb.create().show();
		} else {
			// 項目削除（表示中のリストから。取得に失敗した後も前のリストが表示されている）
			adapter.remove(data);
			// リストを更新する
			adapter.notifyDataSetChanged();
			// パッケージ名と copyright を保存します
			String packages = data.map.get("package");
			String copyright = data.map.get("copyright");
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = pref.edit();
			// Both values are keyed by pkey, for example "Package_" followed by the pkey. commit
			// writes them synchronously before the service starts.
			editor.putString("Package_" + data.map.get("pkey"), packages);
			editor.putString("Copyright_" + data.map.get("pkey"), copyright);
			editor.commit();
			// パラメータの受け渡しとサービスの開始
			try {
				// If either exception is thrown, it is only logged and the progress dialog is not
				// shown.
				setParamStartService(data.map);
				startDownloadDialog(data.map.get("name"));
			} catch (UnsupportedEncodingException e) {
				Common.LOG(e.toString());
			} catch (RemoteException e) {
				Common.LOG(e.toString());
			}
		}
	}

	/**
	 * Builds a registration URL from the same credential values plus the item's pkey and the
	 * URL-encoded device model. It hands the URL and item details to the service, then starts it.
	 * This needs the service to already be connected. If a required value is null, the service is
	 * neither given parameters nor started.
	 */
	private void setParamStartService(HashMap<String, String> map) throws UnsupportedEncodingException, RemoteException {
		Bundle data = getIntent().getExtras();
		String launcher = String.valueOf(Common.getVersionCode(this));
		String mail = URLEncoder.encode(data.getString("mail"), "UTF-8");
		String pass = data.getString("pass");
		String check = Common.getCheck(data.getString("mail"), pass);
		String pid = Common.getProductID();
		if (launcher != null && mail != null && check != null && map.get("pkey") != null && pid != null) {
			String model = URLEncoder.encode(Build.MODEL, "UTF-8");
			String url = String.format(
					"http://download.example/cgi-bin/ancs-R-%s/download-regist.cgi?email=%s&check=%s&pkey=%s&pid=%s&launcher=%s&device=%s",
					launcher, mail, check, map.get("pkey"), pid, launcher, model);
			// The word "株式会社" is stripped from the licence name, and the result is passed through
			// Common.trimUni.
			String license = Common.trimUni(map.get("licensename").replaceAll("株式会社", ""));
			service.setParam(map.get("pkey"), map.get("name"), Long.parseLong(map.get("size")), map.get("version"), license, url);
			// サービスの開始
			startService(IntentDL);
		}
	}

	/**
	 * The dialog cannot be dismissed with Back. It closes either from this cancel button, which
	 * also stops the service, or from finishService. Both paths check isShowing, so whichever runs
	 * second does nothing.
	 */
	private void startDownloadDialog(String title) {
		// プログレスダイアログを作成します
		downloadDialog = new ProgressDialog(this);
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.setTitle(title);
		downloadDialog.setMessage(getResources().getText(R.string.ConnectionWait));
		downloadDialog.setCancelable(false);
		downloadDialog.setMax(100);
		downloadDialog.setButton(getResources().getText(R.string.STRING_CANCEL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// サービスの停止とダイアログの削除
					service.stop();
					if (downloadDialog.isShowing()) {
						downloadDialog.dismiss();
					}
				} catch (RemoteException e) {
					Common.LOG(e.toString());
				}
			}
		});
		downloadDialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.addcontents, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!Common.debug) {
			// The "All" item appears only in debug builds.
			menu.findItem(R.id.All).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		// 更新ボタンが押された場合
		if (item.getItemId() == R.id.Refresh) {
			// A new list request starts only when none exists or the previous one has finished, so
			// two requests never run together.
			if (httpList == null || !httpList.isAlive()) {
				getDownloadList();
			}
		} else if (item.getItemId() == R.id.All) {
			if (listView.getCount() > 0) {
				// Starting at the first item, finishService then moves on to the next one after
				// each download completes.
				isAllDL = true;
				listItemClicked(0);
			}
		}
		return true;
	}
}
