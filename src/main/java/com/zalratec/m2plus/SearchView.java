/*
 * Search panel for the open book. On phones it fills the Search screen; on tablets it floats
 * inside Reader2 and can be dragged. The book, query word and both result lists are static, so a
 * new view for the same book shows the previous query and results, and switching books clears
 * them. Each search runs as a SearchTask that queries the database in the background only when the
 * text has changed and is not blank, then rebuilds the adapter on the main thread. A tapped hit's
 * page and matched word go to the host activity's searchFinish.
 */
package com.zalratec.m2plus;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import common.Common;

import db.ContentsDB;
import db.UserInfoDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import list.SearchListArrayAdapter;

import reader2.PDFInfo;

public class SearchView extends FrameLayout implements View.OnKeyListener, AdapterView.OnItemClickListener {
	public boolean isTablet;

	/**
	 * init compares this with PDFInfo.isbn to decide whether the static state still belongs to the
	 * open book.
	 */
	private static String isbn = "";
	private static String name = "";
	private static String word = "";
	private static int topPosition = 0;
	private static int topPositionY = 0;
	/**
	 * Index hits and full-text hits of the last query; each new search replaces them rather than
	 * adding to them.
	 */
	private static List<HashMap<String, String>> indexList = new ArrayList<HashMap<String, String>>();
	private static List<HashMap<String, String>> fullList = new ArrayList<HashMap<String, String>>();

	private Activity activity;
	private Context context;
	
	private EditText editText;
	private ListView listView;
	private ProgressBar progressBar;
	
	private GestureDetector gestureDetector = null;
    /////////////////////////////////////////////////////////////////////////////////
    // 自作コンストラクタ
    /////////////////////////////////////////////////////////////////////////////////
	public SearchView(Context context) {
		super(context);
		init(context);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/////////////////////////////////////////////////////////////////////////////////
    // 初期化
    //  param     Context context
    /////////////////////////////////////////////////////////////////////////////////
	private void init(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.searchview, this);
		this.context = context;
		// The context must be an Activity, because it is cast here and later cast again to Search
		// or Reader2.
		activity = (Activity) getContext();
		isTablet = Common.isTablet(activity);
		if (isTablet) {
			gestureDetector =  new GestureDetector(this.context, gestureListener);
		}
		
		// With a different book open, the cached word and lists are cleared; for the same book
		// they are kept and shown again.
		if (!isbn.equals(PDFInfo.isbn)) {
			isbn = PDFInfo.isbn;
			name = UserInfoDB.getName(PDFInfo.isbn);
			word = "";
			indexList.clear();
			fullList.clear();
		}
		TextView textView = (TextView)findViewById(R.id.Title);
		textView.setText(name);
		// サーチフィールドを初期化
		editText = (EditText) view.findViewById(R.id.SearchText);
        editText.setOnKeyListener(this);
		editText.setText(word);
        // リストビューを初期化
        listView = (ListView)view.findViewById(R.id.SearchList);
        listView.setOnItemClickListener(this);
		progressBar = (ProgressBar)view.findViewById(R.id.ProgressBar);
		ImageView imageView = (ImageView)view.findViewById(R.id.SearchImage);
		imageView.setOnTouchListener(new searchButtonListener());

		// The search runs at once so that restored results are displayed; with an unchanged word
		// only the adapter is rebuilt and no database query is made.
		SearchTask searchTask =	new SearchTask();
		searchTask.execute((Void)null);
	}
	
	/////////////////////////////////////////////////////////////////////////////////
    // サーチ実行
    /////////////////////////////////////////////////////////////////////////////////
	class searchButtonListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			SearchTask searchTask = new SearchTask();
			searchTask.execute((Void)null);
			return false;
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////
    // サイズ変更
    /////////////////////////////////////////////////////////////////////////////////
	public void setSize() {
		if (isTablet) {
			ViewGroup.LayoutParams param = getLayoutParams();
			int width = Common.getWidthPixels(activity);
			int height = Common.getHeightPixels(activity);
			// The panel width is based on the shorter screen side. A 1280x800 landscape screen
			// gives 400 wide by 640 high, and 800x1280 portrait gives 400 by 1024.
			if (height < width) {
				width = Common.getHeightPixels(activity);
			}
			param.width = width / 2;
			param.height = height * 4 / 5;
			setLayoutParams(param);
			setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the Enter key release starts a search; returning false lets the EditText handle the
		// key as well.
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) { 
			new SearchTask().execute((Void)null);
	    }
	    return false;
	}

	protected class SearchTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			Common.hideSoftKeyboard(activity);
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			String wd = editText.getText().toString();
			// Unchanged text, or text that is blank after trimUni, keeps the old lists. Searching
			// "abc" twice queries the database once, and a query of only spaces queries nothing.
			if (!wd.equals(word) && !Common.trimUni(wd).equals("")) {
				word = wd;
				// Both lists are assigned here before onPostExecute reads them on the main thread.
				indexList = ContentsDB.indexSearch(isbn, name, word);
				fullList  = ContentsDB.fullTextSearch(isbn, name, word);
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
			progressBar.setVisibility(ProgressBar.GONE);
			SearchListArrayAdapter adapter =
				new SearchListArrayAdapter(context, indexList, fullList);
			listView.setAdapter(adapter);
			listView.setSelectionFromTop(topPosition, topPositionY);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////
    // サーチ結果表示
    /////////////////////////////////////////////////////////////////////////////////
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		Common.hideSoftKeyboard(activity);
		
		@SuppressWarnings("unchecked")
		HashMap<String, String> map =
			(HashMap<String, String>)listView.getItemAtPosition(position);
		// The host must be Reader2 on a tablet and Search otherwise, or the cast fails; on a
		// tablet the panel also hides itself.
		if (isTablet) {
			((Reader2)activity).searchFinish(map.get("Page"), map.get("matchWord"));
			setVisibility(View.GONE);
		} else {
			((Search)activity).searchFinish(map.get("Page"), map.get("matchWord"));
		}
	}
	/////////////////////////////////////////////////////////////////////////////////
    // 指を動かしたときのイベント
    /////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(event);
		}
		// Returning true consumes every touch on the panel, so views below it get none; only
		// tablets feed the touches to the drag detector.
		return true;
	}

	public final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		private int prevX = 0;
		private int prevY = 0;
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Resetting to zero makes the first onScroll of each drag move the panel by nothing.
			prevX = prevY = 0;
			return false;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			int x = Math.round(e2.getRawX());
			int y = Math.round(e2.getRawY());
			// The movement is the difference from the previous raw finger position. For example,
			// moving from (100,200) to (110,190) gives vx=-10 and vy=10, so the panel shifts 10
			// right and 10 up, following the finger.
			int vx = (prevX == 0) ? 0 : prevX - x;
			int vy = (prevY == 0) ? 0 : prevY - y;

			int top = getTop();
			int left = getLeft();
			int right = getRight();
			int bottom = getBottom();
			// layout moves the view directly; the new position is not written into its
			// LayoutParams.
			layout(left - vx, top - vy, right - vx, bottom - vy);
			prevX = x;
			prevY = y;
			return false;
		}
	};
}
