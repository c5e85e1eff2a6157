/*
 * Shows pages from other books that are related to the current page of the open book, and hands
 * the tapped page back to the calling screen. onCreate either shows the stored result again or
 * starts run on a worker thread. run builds a fresh list and posts it to this instance's handler,
 * which stores it in the static pageList and fills the list view. The statics isbn, page, pageList
 * and searching are shared by every instance, so a search started later replaces the result of an
 * earlier one.
 */
package com.zalratec.m2plus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import common.Common;

import db.ContentsDB;
import db.UserInfoDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import list.RelatedListArrayAdapter;

import reader2.PDFInfo;

public class Related extends Activity implements AdapterView.OnItemClickListener, Runnable {
	private ListView listView;
	private ProgressDialog pDialog;
	/**
	 * Static, so the last result outlives this activity. Reopening on the same isbn and page shows
	 * it again without searching, once that search has ended.
	 */
	private static ArrayList<HashMap<String, String>> pageList = new ArrayList<HashMap<String, String>>();
	private static String isbn;
	private static int page;
	// 実行中の検索の結果を受け取るハンドラ（終われば null）
	private static Handler searching;
	/**
	 * Runs on the main thread and receives two kinds of message: a search result in msg.obj, or an
	 * empty message for a cached redisplay. An empty message leaves searching null, so the handler
	 * only shows the stored pageList.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			// 最後に始めた検索の一覧だけを残す
			if (searching == this) {
				pageList = (ArrayList<HashMap<String, String>>) msg.obj;
				searching = null;
			}
	        // When the list is empty the handler shows a toast and sets no adapter on the list
	        // view.
	        if (pageList.size() > 0) {
				RelatedListArrayAdapter adapter =
	    			new RelatedListArrayAdapter(Related.this, R.layout.list_related, pageList);
	    		listView.setAdapter(adapter);
	        } else {
				Common.MyToast.makeText(
						Related.this, getText(R.string.RelatedResultNone).toString(), Toast.LENGTH_SHORT).show();
	        }
		}	
	};
	
	/////////////////////////////////////////////////////////////////////////////////
    // アクティビティ表示
    //  param    Bundle savedInstanceState
    /////////////////////////////////////////////////////////////////////////////////
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		if (!Common.SDMountCheck(this)) {
			return;
		}
    	setContentView(R.layout.related);
        final TextView textView = (TextView)findViewById(R.id.Title);
        textView.setText(UserInfoDB.getName(PDFInfo.isbn));
        listView = (ListView)findViewById(R.id.RelatedList);
        listView.setOnItemClickListener(this);
        
        // リスト表示
		Intent intent = getIntent();
		Bundle bundle  = intent.getExtras();
	    boolean dispCheck = false;
	    int nowPage = bundle.getInt("nowPage");
	    // The stored list is reused only for the same book and the same page, and only when no
	    // search is still running. For example, reopening on page 12 after a finished search on
	    // page 12 shows it at once, while page 13 starts a new search.
	    if (PDFInfo.isbn.equals(isbn) && nowPage == page && searching == null) {
	    	dispCheck = true;
	    }
	    // These statics are recorded before the thread starts because run reads them, not fields
	    // of this instance.
	    isbn = PDFInfo.isbn;
	    page = nowPage;
		// The dialog is shown in both branches, and handleMessage dismisses it.
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getText(R.string.SearchRelatedWait));
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.show();
	    if (dispCheck) {
			handler.sendEmptyMessage(0);
		} else {
			// searching is set before the thread starts, so a late result posted to an older
			// activity's handler no longer matches and is not stored.
			searching = handler;
			new Thread(this).start();
		}
     }
    
	/////////////////////////////////////////////////////////////////////////////////
    // アクティブになった時に操作
    /////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onStart() {
		Common.fullScreenSetting(this);
		super.onStart();
	}

	/////////////////////////////////////////////////////////////////////////////////
    // 関連ページサーチ
    /////////////////////////////////////////////////////////////////////////////////
	public void run() {
		// 閉じた画面の検索が終わってから（本のデータベースは一度に一冊ずつ開く）
		synchronized (Related.class) {
			// この検索だけの一覧（ハンドラが残して表示する）
			ArrayList<HashMap<String, String>> pageList = new ArrayList<HashMap<String, String>>();
			// Words on the current page, taken from the open book's full-text data by page number,
			// become the query run against each other book.
			ArrayList<String> currentWords = ContentsDB.fullTextWordSearch(isbn, Integer.toString(page));
			List<HashMap<String, String>> contentsList = UserInfoDB.getContentsList();
			for (HashMap<String, String> map : contentsList) {
				// The open book itself is skipped, so only pages of other books are listed.
				if (isbn.equals(map.get("ISBN"))) continue;
				ArrayList<HashMap<String, String>> relatedPages =
					ContentsDB.getRelatedPageList(map.get("ISBN"), map.get("Name"), currentWords);
				for (HashMap<String, String> relatedPage : relatedPages) {
					// Pages whose words also relate to the open book are starred and inserted at
					// index 0, so starred pages end up in reverse of the order found. For example,
					// starred A then B gives [B, A, then the unstarred pages in the order found].
					if (ContentsDB.isRelatedWords(isbn, relatedPage.get("Words"))) {
						relatedPage.put("Star", "true");
						pageList.add(0, relatedPage);
					} else {
						pageList.add(relatedPage);
					}
				}
			}
			// The list is posted through this instance's handler, which stores it only if it is
			// still the latest search.
			handler.sendMessage(handler.obtainMessage(0, pageList));
		}
	}
	/////////////////////////////////////////////////////////////////////////////////
    // 関連ページ表示
    //  param     AdapterView<?> parent, View view, int position, long id
    /////////////////////////////////////////////////////////////////////////////////
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// The item is one of the pageList maps; its ISBN, Page and Words values go back to the
		// caller as the isbn, page and word extras.
		HashMap<?, ?> map = (HashMap<?, ?>)listView.getItemAtPosition(position);
        Intent intent = new Intent(this, Reader2.class);
        intent.putExtra("isbn", (String)map.get("ISBN"));
        intent.putExtra("page", (String)map.get("Page"));
        intent.putExtra("word", (String)map.get("Words"));
        setResult(RESULT_OK, intent);
        finish();
	}
}
