/*
 * Lists the installed contents and marks the one saved under the "StartUp" preference as the
 * content to open at startup. startUpISBN mirrors that preference, and setData rebuilds the rows
 * from UserInfoDB, checking the row whose ISBN matches it. Tapping the checked row clears the
 * preference; tapping another row replaces it, so at most one row is checked.
 */
package setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalratec.m2plus.R;

import common.Common;

import db.UserInfoDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import list.CheckListArrayAdapter;
import list.CheckListData;

public class StartUpContents extends Activity {
	private ListView listView;
	private String startUpISBN;
	private List<CheckListData> listData = new ArrayList<CheckListData>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(Common.SDMountCheck(this) == false) {
			return;
		}
		//タイトルとボタン設定
		setContentView(R.layout.setting_contents);

		listView = (ListView)findViewById(R.id.List);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listItemClicked(position);
			}
		});

		// 起動時コンテンツ取得
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// An empty default means no startup content, and then no row matches in setData.
		startUpISBN = pref.getString("StartUp", "");

		setData();
		// The adapter wraps the same listData object that setData later clears and refills.
		CheckListArrayAdapter adapter = new CheckListArrayAdapter(this, R.layout.list_check, listData);
		listView.setAdapter(adapter);
	}

	@Override
	public void onStart() {
		Common.fullScreenSetting(this);
		super.onStart();
	}

	private void setData() {
		List<HashMap<String, String>> list = UserInfoDB.getContentsList();

		// Clearing first keeps the rebuild after each tap from duplicating rows.
		listData.clear();
		Iterator<HashMap<String, String>> it = list.iterator();
		while(it.hasNext()) {
			HashMap<String, String> map = it.next();
			String isbn = map.get("ISBN");
			String path = Common.getSmallBitmapPath(isbn);

			boolean set = false;
			if(map.get("ISBN").equals(startUpISBN)) {
				set = true;
			}
			CheckListData data = new CheckListData(path, isbn, map.get("Name"), set);
			listData.add(data);
		}
	}

	// 選択
	private void listItemClicked(int position) {
		CheckListData data = (CheckListData) listView.getItemAtPosition(position);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Tapping the checked row removes the key, while tapping any other row stores its ISBN,
		// replacing the earlier choice.
		if(data.ISBN.equals(startUpISBN)) {
			// チェックを外す場合は、Prefから削除
			editor.remove("StartUp");
			startUpISBN = "";
		} else {
			// 選択されたコンテンツを登録
			editor.putString("StartUp", data.ISBN);
			startUpISBN = data.ISBN;
		}
		if(editor.commit() == true) {
			setData();
			// The ListView keeps the adapter set in onCreate, which shares listData;
			// invalidateViews redraws its rows from the rebuilt list.
			ArrayAdapter adapter = new CheckListArrayAdapter(this, R.layout.list_check, listData);
			adapter.notifyDataSetChanged();
			listView.invalidateViews();
		}
	}
}
