/*
 * Shows a fixed settings menu and runs one action per tapped row, chosen by the row's id. Most
 * rows open another settings screen. Some rows first require stored account credentials
 * (isUserInfo) or at least one installed content (isInstallCheckDialog). One row exports history
 * and sticky records to another app through an implicit intent. Two rows start a cloud sync or
 * restore: startM2Cloud shows a non-cancelable progress dialog and hands this activity to
 * DataSynchro, whose callbacks showAgree, throughAgree and dataSynchroAlert carry the flow
 * forward. The back key is swallowed while that dialog is showing.
 */
package setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalratec.m2plus.R;

import common.Common;

import db.UserInfoDB;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import list.SimpleListArrayAdapter;
import list.SimpleListData;

import network.HttpAsyncResult;

/**
 * Passed as the DataSynchroInterface to DataSynchro in exeAgree and exeSynchro, so sync progress
 * comes back through the public callback methods below.
 */
public class Setting extends Activity implements DataSynchroInterface {
	/**
	 * mail and pass are filled as a side effect of isUserInfo; menu case 1 reads them right after
	 * that call.
	 */
	private String mail;
	private String pass;
	private ListView listView;
	private List<SimpleListData> listData = new ArrayList<SimpleListData>();
	private SimpleListArrayAdapter adapter;
	/**
	 * Null until the first sync or restore, which is why dispatchKeyEvent checks it before
	 * isShowing.
	 */
	private ProgressDialog cloudProgressDialog;
	/**
	 * Kept so the agreement dialog's OK button can read its type and startSynchro can reuse the
	 * same instance.
	 */
	private DataSynchro dataSynchro = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the storage check fails, onCreate returns before setContentView, so listView stays
		// null and no menu is built.
		if(Common.SDMountCheck(this) == false) {
			return;
		}
		//タイトルとボタン設定
		setContentView(R.layout.setting);

		listView = (ListView)findViewById(R.id.List);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the position is passed on; listItemClicked looks up the row and switches on
				// its id, so reordering rows does not change their actions.
				listItemClicked(position);
			}
		});

		setData();
	}

	@Override
	public void onStart() {
		Common.fullScreenSetting(this);
		super.onStart();
	}

	private void setData() {
		if(listData.isEmpty() == false) {

		}

		// The second argument is the id that listItemClicked switches on, and it does not follow
		// list order; for example, the row with id 9 is at position 3. A new row needs an unused
		// id and a matching case.
		listData.add(new SimpleListData(R.drawable.ic_menu_login, 0, getString(R.string.SettingTitleAccount)));
		listData.add(new SimpleListData(R.drawable.ic_menu_add, 1, getString(R.string.SettingTitleAdd)));
		listData.add(new SimpleListData(R.drawable.ic_menu_close_clear_cancel, 2, getString(R.string.SettingTitleDelete)));
		listData.add(new SimpleListData(R.drawable.ic_menu_valid, 9, getString(R.string.SettingTitleValid)));
		listData.add(new SimpleListData(R.drawable.ic_menu_set_as, 3, getString(R.string.SettingTitleStartUp)));
		listData.add(new SimpleListData(R.drawable.ic_menu_agenda, 4, getString(R.string.SettingTitleHidden)));
		listData.add(new SimpleListData(R.drawable.ic_menu_search, 5, getString(R.string.SettingTitleSearch)));
		listData.add(new SimpleListData(R.drawable.ic_menu_manage, 6, getString(R.string.SettingTitleAdvanced)));
		listData.add(new SimpleListData(R.drawable.ic_menu_manage, 10, getString(R.string.SettingTitleRootDir)));
		listData.add(new SimpleListData(R.drawable.ic_menu_manage, 11, getString(R.string.SettingTitleExport)));
		listData.add(new SimpleListData(R.drawable.ic_menu_info_details, 7, getString(R.string.SettingTitleLicense)));
		listData.add(new SimpleListData(R.drawable.ic_menu_info_details, 8, getString(R.string.SettingTitleVersion)));
		listData.add(new SimpleListData(R.drawable.ic_menu_archive, 12, getString(R.string.SettingTitleSync)));
		listData.add(new SimpleListData(R.drawable.ic_menu_archive, 13, getString(R.string.SettingTitleRestore)));

		adapter = new SimpleListArrayAdapter(this, R.layout.list_simple, listData);
		listView.setAdapter(adapter);

	}

	private void listItemClicked(int position) {
		SimpleListData data = (SimpleListData) listView.getItemAtPosition(position);

		Intent intent = null;
		// intent stays null for ids 11, 12 and 13 and for any unknown id, so startActivity below
		// runs only for cases that set it.
		switch(data.id) {
			case 0:
				intent = new Intent(this, Account.class);
				break;

			case 1:
				// Besides the check, isUserInfo loads the mail and pass fields that are put into
				// the intent just below; when either is missing, an alert is shown and nothing
				// opens.
				if(isUserInfo() == false) {
					return;
				}
				intent = new Intent(this, AddContents.class);
				intent.putExtra("mail", mail);
				intent.putExtra("pass", pass);
				break;

			case 2: // コンテンツ削除
				if(isInstallCheckDialog() == false) {
					return;
				}
				intent = new Intent(this, DeleteContents.class);

				// This case reads credentials straight from UserInfoDB into locals that shadow the
				// fields, with no emptiness check.
				HashMap<String, String> userMap = UserInfoDB.getUserInfo();
				String mail = userMap.get("mail");
				String pass = userMap.get("pass");
				intent.putExtra("mail", mail);
				intent.putExtra("pass", pass);
				break;

			case 3: // 起動時コンテンツ
				if(isInstallCheckDialog() == false) {
					return;
				}
				intent = new Intent(this, StartUpContents.class);
				break;

			case 4: // 非表示コンテンツ
				if(isInstallCheckDialog() == false) {
					return;
				}
				intent = new Intent(this, HiddenContents.class);
				break;

			case 5: // 検索設定
				if(isInstallCheckDialog() == false) {
					return;
				}
				intent = new Intent(this, SearchContents.class);
				break;

			case 6: // 詳細設定
				intent = new Intent(this, Advanced.class);
				break;

			case 7: // ライセンス
				intent = new Intent(this, Html.class);
				intent.putExtra("url", "file:///android_asset/license/app_license_j.html");
				break;

			case 8: // バージョン
				intent = new Intent(this, Version.class);
				break;

			case 9: // 有効期限
				if(isInstallCheckDialog() == false) {
					return;
				}
				intent = new Intent(this, ValidContents.class);
				break;

			case 10: // ルートディレクトリ変更
				intent = new Intent(this, SetRootDir.class);
				break;

			case 11: // データ移行
				// No intent is set here; the export is sent after the switch, once data.id == 11
				// is tested again.
				break;

			case 12: // M2Cloud 同期
				if(isUserInfo() == false) {
					return;
				}
				startM2Cloud(0);
				break;

			case 13: // M2Cloud 復元
				if(isUserInfo() == false) {
					return;
				}
				startM2Cloud(1);
				break;
		}

		if(intent != null) {
			startActivity(intent);
		}

		if(data.id == 11) {
			// Each record map becomes a ContentValues so that both lists can travel as parcelable
			// array-list extras.
			ArrayList<ContentValues> histories = map_to_cv(UserInfoDB.getHistoryList(""));
			ArrayList<ContentValues> stickies  = map_to_cv(UserInfoDB.getStickys(""));

			Intent exportIntent = new Intent();
			exportIntent.setAction("com.zalratec.m2plus.DATA_EXPORT");
			// Limiting the implicit intent to one package makes startActivity throw when that app
			// is missing or cannot handle the action, which the catch below turns into an install
			// prompt.
			exportIntent.setPackage("com.m2plus");
			exportIntent.putParcelableArrayListExtra("histories", histories);
			exportIntent.putParcelableArrayListExtra("stickies" , stickies );

			try {
				startActivity(exportIntent);
			} catch (Exception e) {
				// After logging, a dialog is shown whose positive button opens the receiving app's
				// store page with ACTION_VIEW.
				Common.LOG(e.toString());
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
				builder.setTitle("データ移行出来ません")
						.setMessage("M2Plus Launcherの最新バージョンをインストールして下さい。")
						.setPositiveButton("はい", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.m2plus"));
								startActivity(intent);
							}
						})
						.show();
			}
		}
	}

	/**
	 * Copies every key and value of each map into a new ContentValues and keeps the list order; an
	 * empty list gives an empty result.
	 */
	private ArrayList<ContentValues> map_to_cv(List<HashMap<String, String>> list) {
		ArrayList<ContentValues> result = new ArrayList<ContentValues>();
		Iterator<HashMap<String, String>> it = list.iterator();
		Iterator<String> jt;
		while(it.hasNext()) {
			HashMap<String, String> map = it.next();
			ContentValues cv = new ContentValues();
			jt = map.keySet().iterator();
			while(jt.hasNext()) {
				String key = jt.next();
				cv.put(key, map.get(key));
			}
			result.add(cv);
		}
		return result;
	}

	// M2Cloud（DataSync）開始
	private void startM2Cloud(int type) {
		// ProgressDialog表示
		startCloudProgressDialog(type);
		// DataSync開始（同期or復元）
		dataSynchro = new DataSynchro(this, type);
		// The progress dialog is shown first because the callbacks showAgree and dataSynchroAlert
		// dismiss it.
		dataSynchro.exeAgree(this);
	}

	// Cloud（同期）のProgressDialog表示
	private void startCloudProgressDialog(int type) {
		// A new dialog is created on each call and replaces the field, so later dismiss calls act
		// on the newest one.
		cloudProgressDialog = new ProgressDialog(this);
		cloudProgressDialog.setTitle("M2Cloud");
		String message = null;
		// Type 0 is sync and any other value gives the restore message; cases 12 and 13 pass 0 and
		// 1.
		if(type == 0) {
			message = "同期しています。";
		} else {
			message = "復元しています。";
		}
		cloudProgressDialog.setMessage(message);
		// Made non-cancelable; together with dispatchKeyEvent, this leaves the user no way to
		// close it while the cloud work runs.
		cloudProgressDialog.setCancelable(false);
		cloudProgressDialog.show();
	}

	// DataSync Callback
	public void showAgree(HttpAsyncResult result) {
		// The progress dialog is dismissed while the agreement is read. OK reopens it with
		// dataSynchro.type and starts the sync, while Cancel only closes the dialog, so no sync
		// runs.
		cloudProgressDialog.dismiss();
		// 同意画面表示
		WebView webView = new WebView(this);
		// The text of result.baos is shown as an HTML page with a blank base URL.
		webView.loadDataWithBaseURL("about:blank", result.baos.toString(), "text/html", "UTF-8", null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(webView);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startCloudProgressDialog(dataSynchro.type);
				startSynchro();
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	// スルーする場合はコレ
	public void throughAgree() {
		// Skips the agreement dialog, so the progress dialog opened in startM2Cloud stays up
		// through the sync.
		startSynchro();
	}

	// データ同期開始
	private void startSynchro() {
		// Needs dataSynchro to have been set by startM2Cloud; both callers run only after that.
		dataSynchro.exeSynchro(this);
	}

	// DataSync Callback
	public void dataSynchroAlert(String title, String message) {
		// 作成中のDB削除
		File deleteFile = new File(DataSynchroTag.tmpDBPath);
		deleteFile.delete();
		UserInfoDB.setNewDB(this);
		cloudProgressDialog.dismiss();
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.STRING_OK, null)
			.show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only a back-key press is consumed, and only while the cloud progress dialog is visible;
		// every other key event goes to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if(cloudProgressDialog != null) {
					if(cloudProgressDialog.isShowing()) {
						return true;
					}
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * ユーザ情報があるかどうかの判別
	 *
	 * @return true or false
	 */
	private boolean isUserInfo() {
		// The fields are assigned even when the check fails, so after a false result they hold
		// whatever the database returned.
		HashMap<String, String> userMap = UserInfoDB.getUserInfo();
		mail = userMap.get("mail");
		pass = userMap.get("pass");
		// A null or empty mail or pass counts as no account.
		if(mail == null || pass == null || mail.equals("") || pass.equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.addContentsAlertText)
			.setPositiveButton(R.string.STRING_OK, null)
			.show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * コンテンツがインストール済みかどうかの判別
	 *
	 * @return true or false
	 */
	private boolean isInstallCheckDialog() {
		// An empty contents list shows an alert and blocks the caller's screen.
		List<HashMap<String, String>> list = UserInfoDB.getContentsList();
		if(list.size() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.installedContentsNone)
			.setPositiveButton(R.string.STRING_OK, null)
			.show();
			return false;
		} else {
			return true;
		}
	}
}
