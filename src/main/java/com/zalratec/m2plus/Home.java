/*
 * Shows the user's bookshelf in a UnifyView, lets the user open books and reorder them, and runs a
 * full-text search across the books. onCreate checks storage and permissions, sets up the
 * database, may open Reader2 at once for a stored startup ISBN, wires every listener, and starts
 * an HTTP check for new information. onStart then refills the shelf from UserInfoDB.
 * startSearchThread shows a spinner and starts a thread on this Runnable; run() collects up to 50
 * hits and posts them to handler, which hides the shelf and shows the result list on the UI
 * thread. Clearing the search text brings the shelf back. isNewInfo is read from preferences, may
 * be set by the JSON check or InfoHtmlView's result, and is written back in onDestroy.
 */
package com.zalratec.m2plus;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import common.Common;

import db.ContentsDB;
import db.UserInfoDB;

import dialog.ReaderCloseDialogFragment;

import home.UnifyView;
import home.UnifyViewListner;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import list.SearchListArrayAdapter;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import setting.Setting;

public class Home extends FragmentActivity implements UnifyViewListner,TextWatcher,OnItemClickListener,OnKeyListener,Runnable{
	
	private ProgressBar		progressBar;
	private ListView		listView;
	/**
	 * Maps with at least an "ISBN" key from UserInfoDB; onCreate and onStart replace the list
	 * rather than fill it.
	 */
	private List<HashMap<String, String>> showContentsList	= new ArrayList<HashMap<String, String>>();
	/**
	 * Reassigned on the worker thread inside run(), not on the UI thread.
	 */
	private List<HashMap<String, String>> searchContentsList	= new ArrayList<HashMap<String, String>>();
	/**
	 * Each worker thread in run() fills its own list and hands it to the handler, which sets it here
	 * on the UI thread and builds the adapter from it. It holds at most 50 entries.
	 */
	private List<HashMap<String, String>> searchResultList	= new ArrayList<HashMap<String, String>>();
	private ProgressDialog	pDialog;
	private EditText editText;
	/**
	 * Page-indicator images used by setPosImage. Both are decoded once in onCreate.
	 */
	private Bitmap	selectedPosBmp;
	private Bitmap	posBmp;
	/**
	 * True when there is unread new information. The NewInfo button icon follows it.
	 */
	private boolean			isNewInfo;
	private UnifyView unifyView;
	private boolean			isBigBmp;
	private ProgressDialog	waitDialog;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		// The request is asynchronous, so onCreate goes on before the user answers.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// 許可されていない場合
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}

		Common.renameSDRootPath();

		Common.userSelectSDPath(this);

		// Returns before setContentView, so when the check fails no view, listener or bitmap is
		// set up.
		if(!Common.SDMountCheck(this)){return;}

		// デバック中かどうか判定
		Common.isDebuggable(this);

		Common.initDirectory();
		
		new UserInfoDB(this);

		Window window = getWindow();
		window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// 起動時の処理
		String isbn = PreferenceManager.getDefaultSharedPreferences(this).getString("StartUp", "");
		// A non-empty "StartUp" preference opens that book straight away, but only if it is still
		// in the shown list. This runs before setContentView, while progressBar is still null,
		// which is why touchImage checks it for null.
		if ( !isbn.equals("")) {
			// 本リストを取得
			showContentsList = UserInfoDB.getShowContentsList();
			// 本リストにが存在する場合
			for (HashMap<String, String> item : showContentsList) {
				if ( isbn.equals(item.get("ISBN"))) {
					touchImage(null, isbn);
				}
			}
		}
		
		// Newインフォメーション
		isNewInfo = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("NewInfo", false);

		setContentView(R.layout.home);

		// Called after isNewInfo is read, so a stored true skips the network request.
		getNewItemInformation();

		// サムネイルの大/小切替
		isBigBmp =  PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ThombnailBig", true);

		// unifyViewの設定
		unifyView = new UnifyView( this, isBigBmp );
		// Routes the view's touchImage, sortContents and setPosImage callbacks to this activity.
		unifyView.addListener(this);
		FrameLayout frame = (FrameLayout) findViewById(R.id.SurfaceFrame);
		frame.addView(unifyView);
		
		// 検索キーワード入力エリアの設定
		editText = (EditText)findViewById(R.id.SearchText);
		editText.addTextChangedListener(this);
		editText.setOnKeyListener(this);

		// 検索結果リストの設定
		listView = (ListView)findViewById(R.id.SearchList);
		listView.setOnItemClickListener(this);
		
		// 検索ボタンの設定
		ImageView btn = (ImageView)findViewById(R.id.Search);
		btn.setOnTouchListener(new searchButtonListener());

		// インフォボタンの設定
		btn = (ImageView)findViewById(R.id.Info);
		btn.setOnTouchListener(new infoButtonListener());

		// 履歴ボタンの設定
		btn = (ImageView)findViewById(R.id.History);
		btn.setOnTouchListener(new historyButtonListener());
		
		// シールボタンの設定
		btn = (ImageView)findViewById(R.id.Sticky);
		btn.setOnTouchListener(new stickyButtonListener());

		// ストアボタンの設定
		btn = (ImageView)findViewById(R.id.Store);
		btn.setOnTouchListener(new storeButtonListener());

		// 設定ボタンの設定
		btn = (ImageView)findViewById(R.id.Setting);
		btn.setOnTouchListener(new settingButtonListener());
	
		// Newボタンの設定
		btn = (ImageView)findViewById(R.id.NewInfo);
		btn.setOnTouchListener(new newinfoButtonListener());
		
		// リソースイメージを読み込み
		Options opt = new Options();
		// ARGB_4444 halves the memory per pixel compared with ARGB_8888 for these small indicator
		// images.
		opt.inPurgeable = true;
		opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
		selectedPosBmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_position_now, opt);
		posBmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_position, opt);

		// プログレスバーの設定
		progressBar	= (ProgressBar)findViewById(R.id.ProgressBar);
		
 		// 新着情報ボタン
		ImageView newInfoBtn = (ImageView)findViewById(R.id.NewInfo);
		if ( isNewInfo ) {
			newInfoBtn.setImageResource(R.drawable.ic_newinfo);
		}
		
		// 再登録があるかチェックする
		if( ChangeDeviceCheck() ){
			startActivity(new Intent(this,ChangeDevice.class));
		}

		// Home画面開いたときに注意事項表示する。ただし、「次回から表示しない」にチェックが入っていないとき
		if( !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("abandon_message", false) ){
			ReaderCloseDialogFragment dlg = new ReaderCloseDialogFragment();
			dlg.show(getSupportFragmentManager(),"");
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// マウントされていない時は何もしない
		String status = Environment.getExternalStorageState();
		// Nothing is rebuilt while external storage is not mounted.
		if ( !status.equals(Environment.MEDIA_MOUNTED) ) {
			return;
		}
		
		// フルスクリーン対応
		Common.fullScreenSetting(this);
		
		// contentsListを再取得
		showContentsList.clear();
		// The view is emptied and refilled from the database each time, so reorders or hides made
		// in other screens show up on return.
		unifyView.clear();
		// Hides the spinner that touchImage showed before the reader opened.
		progressBar.setVisibility(View.GONE);
				
		// 本リストを取得
		showContentsList = UserInfoDB.getShowContentsList();
		for ( HashMap<String, String> item : showContentsList ) {
			unifyView.add(item.get("ISBN"));
		}
		
		// 再描画リクエスト
		unifyView.invalidate();
		
		// Set only after the shelf has been refilled and invalidated.
		unifyView.initialize = true;
	}

	/**
	 * unifyViewからのlistener インタフェース呼び出し
	 * タッチされた表紙を開く
	 */
	@Override
	public void touchImage(EventObject e, String isbn) {
		// Null only when called from onCreate's startup path, before the layout exists.
		if ( progressBar != null ) {
			progressBar.setVisibility(View.VISIBLE);
		}
		Intent in = new Intent(this, Reader2.class);
		in.putExtra("ISBN", isbn);
         startActivity(in);
	}
	
	/**
	 * unifyViewからのlistener インタフェース呼び出し
	 * 本棚をドラッグして並び替えた結果のリストを取得
	 */
	@Override
	public void sortContents(EventObject e, ArrayList<String> isbnList) {
		// 配置順DB更新
		int i = 0;
		for ( String isbn : isbnList ) {
			UserInfoDB.updateContentsOrder(isbn, Integer.toString(i++));
		}

		// 隠したコンテンツも再保存
		List<HashMap<String, String>> hideList = UserInfoDB.getHiddenContentsList();
		for ( HashMap<String, String> item : hideList ) {
			UserInfoDB.updateContentsOrder(item.get("ISBN"), Integer.toString(i++));
		}
	}

	@Override
	public void setPosImage( int count, int position) {
		LinearLayout posLayout = (LinearLayout)findViewById(R.id.Position);
		posLayout.removeAllViews();
		// With one page no dots are shown. Otherwise there is one dot per page and the current one
		// is highlighted: count 3 and position 1 give normal, selected, normal.
		if ( count == 1 ) {
			// 1ページのみの場合は何も表示しない
			posLayout.setVisibility(View.GONE);
		} else {
			posLayout.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams layoutParamsWC = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT
			);	
			for ( int i = 0; i < count; i++) {
				ImageView image = new ImageView(this);
				if ( i == position ) {
					image.setImageBitmap(selectedPosBmp);
				} else {
					image.setImageBitmap(posBmp);
				}
				image.setLayoutParams(layoutParamsWC);
				posLayout.addView(image);
			}
		}
	}
	
	// 検索処理　呼び出し
	private void startSearchThread() {
		String	target = editText.getText().toString();
		// An empty query starts neither a dialog nor a thread.
		if ( target.equals("")) {
			return;
		}
		pDialog = new ProgressDialog( this );
		pDialog.setMessage(this.getText(R.string.SearchWait));
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);	// スピナー
		pDialog.show();
		
		// Each call starts a new thread, and each of them fills a list of its own.
		Thread t = new Thread(this);
		t.start();
	}
	
	// 検索処理（前の検索スレッドが終わってから：本のデータベースは一度に一冊ずつ開く）
	public synchronized void run() {
		int			max = 50;		// 表示最大件数
		String		target = editText.getText().toString();
		if ( target.equals("")){
			return;
		}
		
		searchContentsList = UserInfoDB.getSearchContentsList();
		// この検索だけの一覧（画面の一覧はハンドラが差し替える）
		List<HashMap<String, String>> searchResultList = new ArrayList<HashMap<String, String>>();
		
		// 対象の本を全文検索
		for(HashMap<String, String> item : searchContentsList) {
			try{
				// Searches one book at a time, using the ISBN and Name from the search list.
				List<HashMap<String, String>> resultList = ContentsDB.fullTextSearch(item.get("ISBN"),item.get("Name"),target);
				
				for ( HashMap<String, String> hit : resultList ) {
					searchResultList.add(hit);
					// Stops mid-book at the cap. The outer check then stops scanning further
					// books. Example: 30 hits in the first book and 25 in the second add only 20
					// from the second, then the search ends.
					if ( searchResultList.size() >= max) {
						break;
					}
				}
				// 本も検索件数が超えたら中止
				if (searchResultList.size() >= max) {
					break;
				}
			}catch(Exception e){
				// 検索に失敗した本はリンクを作り直して次へ
				try {
					Common.createSymbolicLink(item.get("ISBN"));
				} catch (IOException e1) {
				}				
			}
		}
		
		// 検索処理終了イベント発行(メッセージ)
		handler.sendMessage(handler.obtainMessage(0, searchResultList));
	}
	
	/**
	 * Created in the field initializer, on the thread that constructs the activity, so it uses
	 * that thread's looper.
	 */
	private Handler handler = new Handler(){
		// 検索処理結果表示
		@Override  
	    public void handleMessage(Message msg) {
			
			// Dismisses the spinner that startSearchThread showed.
			if ( pDialog != null ) {
				if ( pDialog.isShowing()) {
					pDialog.dismiss();
				}
			}
			
			// Switches to results mode: shelf and page dots hidden, list shown. onTextChanged
			// undoes this.
			FrameLayout	frame = (FrameLayout)findViewById(R.id.SurfaceFrame);
			frame.setVisibility(View.GONE);
			
			LinearLayout posLayout = (LinearLayout)findViewById(R.id.Position);
			posLayout.setVisibility(View.GONE);
				
			ListView	searchList = (ListView)findViewById(R.id.SearchList);	
			searchList.setVisibility(View.VISIBLE);
			searchResultList = (List<HashMap<String, String>>) msg.obj;
			SearchListArrayAdapter	adapter = new SearchListArrayAdapter(Home.this, searchResultList);
			listView.setAdapter(adapter);
			
		}
	};
	
	// 検索ボタンtouchListener
	class searchButtonListener implements OnTouchListener{

		/**
		 * Does not filter by action, and returns false so the event still goes on to the view's
		 * own handling.
		 */
		public boolean onTouch(View v, MotionEvent event) {
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE); 
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0); 
			startSearchThread();
			return false;
		}
	}
	// インフォボタンtouchListener
	class infoButtonListener implements OnTouchListener{

		public boolean onTouch(View v, MotionEvent event) {
			// The other buttons act on ACTION_DOWN and return true, so they consume the whole
			// gesture.
			if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
				startActivity(new Intent(Home.this, Setting.class));
			}
			return true;
		}
	}
	// 履歴ボタンtouchListener
	class historyButtonListener implements OnTouchListener{

		public boolean onTouch(View v, MotionEvent event) {
			if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
				Intent in = new Intent(Home.this, History.class);
				startActivity(in);
			}
			return true;
		}
	}
	// ストアボタンtouchListener
	class storeButtonListener implements OnTouchListener {
		// ストア
		public boolean onTouch(View v, MotionEvent event) {
			if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ebookstore.vendor.example/"));
				startActivity(intent);
			}
			return true;
		}		
	}
	
	// シールボタンtouchListener
	class stickyButtonListener implements OnTouchListener{
		public boolean onTouch(View v, MotionEvent event) {
			if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
				Intent in = new Intent(Home.this, StickyList.class);
				startActivity(in);
			}
			return true;
		}		
	}
	
	// 設定ボタンtouchListener
	class settingButtonListener implements OnTouchListener{

		public boolean onTouch(View v, MotionEvent event) {
			if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
				Intent in = new Intent(Home.this, Setting.class);
				startActivity(in);
			}
			return true;
		}
	}	
	// Newボタン
	class newinfoButtonListener implements OnTouchListener{

		public boolean onTouch(View v, MotionEvent event) {
			if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
				Intent in = new Intent(Home.this, InfoHtmlView.class);
				in.putExtra("NewInfo", isNewInfo);
				// Request code 21 is the one onActivityResult checks; InfoHtmlView returns the
				// updated flag.
				startActivityForResult(in, 21);
			}
			return true;
		}		
	}
	
	/**
	 * Starts a search when Enter is released, and returns false so the EditText still handles the
	 * key.
	 */
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Enterキーが離されたら検索開始
		if ( event.getAction() == KeyEvent.ACTION_UP ) {
			if ( keyCode == KeyEvent.KEYCODE_ENTER ) {
				startSearchThread();
			} 
		} 
		return false;
	}	

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The items come from the search result adapter. The query text is passed on as "Word"
		// together with the hit's ISBN and Page.
		HashMap<String, String> item = (HashMap<String, String>) listView.getItemAtPosition(position);
        Intent in = new Intent(this, Reader2.class);
        in.putExtra("ISBN", item.get("ISBN"));
        in.putExtra("Page", item.get("Page"));
        in.putExtra("Word", editText.getText().toString());
        startActivity(in);
	}

	// 入力前に文字の状態を確認
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

	// 文字が入力された時
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// An empty field restores the shelf. This also runs when dispatchKeyEvent clears the text
		// on back.
		if ( s.toString().equals("")) {
			// 検索開始前に戻す
			FrameLayout	frame = (FrameLayout)findViewById(R.id.SurfaceFrame);
			frame.setVisibility(View.VISIBLE);
			LinearLayout posLayout = (LinearLayout)findViewById(R.id.Position);
			posLayout.setVisibility(View.VISIBLE);	
			ListView	searchList = (ListView)findViewById(R.id.SearchList);
			searchList.setVisibility(View.GONE);
		}
	}

	// 文字が入力された後
	public void afterTextChanged(Editable s) {}
	/**
	 * Menu toggles the tool bar. Back while results are shown clears the search and is consumed,
	 * so the activity does not close.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		
		// 押されたキーがメニューキーの場合
		if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
			if ( keyCode == KeyEvent.KEYCODE_MENU ) {
				LinearLayout tool = (LinearLayout)findViewById(R.id.Tool);
				if (tool.getVisibility() == View.VISIBLE ) {
					tool.setVisibility(View.GONE);
				} else {
					tool.setVisibility(View.VISIBLE);
				} 
			}
			// 押されたキーが戻るキーの場合
			if ( keyCode == KeyEvent.KEYCODE_BACK ) {

				// 検索結果リストが表示されている場合
				ListView searchResult = (ListView)findViewById(R.id.SearchList);
				if ( searchResult.getVisibility() == View.VISIBLE ) {
					editText.setText("");		// 検索キーワードエリアを初期化
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = pref.edit();

		// NewInfoの存在をSettingに保存
		
		edit.putBoolean("NewInfo", isNewInfo);
		edit.commit();
		finish();
	}
	
	/**
	 * アクティビティ間の戻し値 特にNewインフォメーションの取得用
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ImageView	newImage;
		// Only request 21 with RESULT_OK is handled. The returned intent must carry extras holding
		// "NewInfo".
		if ( requestCode == 21 ) {
			if ( resultCode == RESULT_OK ) {
				Bundle extras = data.getExtras();
				isNewInfo = extras.getBoolean("NewInfo");
				newImage = (ImageView)findViewById(R.id.NewInfo);
				if ( isNewInfo ) {
					newImage.setImageResource(R.drawable.ic_newinfo);
				} else {
					newImage.setImageResource(R.drawable.ic_noinfo);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * ネット接続時のみ、Newインフォメーションを取得する
	 * 既にNewインフォメーションがある場合は取得しない
	 */
	private void getNewItemInformation() {
		// The request is skipped when offline, when new information is already flagged, or when
		// mail or password is missing.
		if ( !Common.isConnected(getApplicationContext())  ) {
			return;
		}
		if ( isNewInfo ) {
			return;
		}
		
		// ユーザ情報の取得
		HashMap<String, String> item = UserInfoDB.getUserInfo();
		String mail = item.get("mail");
		String pass = item.get("pass");
		if ( mail == null || pass == null ) {
			return;
		}
		
		// パラメータをURLエンコード
		// URLエンコードすべき　記号はURLEncoder.encodeメソッドの内部で自動的に変換してくれる。
		String encodedMail = URLEncoder.encode(mail);
		String check  = Common.getCheck(mail, pass);
		String url = String.format("https://www.vendor.example/m_check.cgi?maddr=%s&check=%s&store=ebookstore",
				encodedMail, check);
		
        //非同期で行う
		new JsonGetTask().execute(url);
	}
	
	/**
	 * Shows a spinner while a GET runs in the background, then reads the JSON on the UI thread. It
	 * can only turn isNewInfo on.
	 */
	protected class JsonGetTask extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			waitDialog = new ProgressDialog( Home.this );
			waitDialog.setMessage(getResources().getString(R.string.StoreInfoGetHttp));
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.show();
		}
	    
		@Override
		protected String doInBackground(String... params) {
			// Returns "" for any non-200 status or exception. onPostExecute then fails to parse it
			// and leaves the flag unchanged.
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(params[0]);
			HttpResponse response;

			String result = "";
			try {
				response = httpClient.execute(request);
				final int status = response.getStatusLine().getStatusCode();
	            if (status == HttpStatus.SC_OK) {
	            	byte[] buf = EntityUtils.toByteArray(response.getEntity());
	        		result = new String( buf, "UTF-8");
	            }
			} catch (Exception e) {
			}
			return result;
		}		
		
		@Override
		protected void onPostExecute(String jsonString) {
			waitDialog.dismiss();
			
			JSONObject json;
			try {
				json = new JSONObject(jsonString);
				
				JSONArray newInformation = json.getJSONArray("newinfo");
				
				// Stops at the first entry whose "new" is true. Example: [false, true, true] stops
				// after index 1.
				for ( int i = 0; i < newInformation.length() && !isNewInfo; i++) {
					
					JSONObject info = newInformation.getJSONObject(i);
					
					isNewInfo = info.getBoolean("new");
					
					Log.d("JsonTest",info.getString("store"));
					Log.d("JsonTest",info.getString("new"));
				}
				// Only switches the icon on; an all-false answer keeps the current image.
				if ( isNewInfo ) {
					ImageView	newImage = (ImageView)findViewById(R.id.NewInfo);
					newImage.setImageResource(R.drawable.ic_newinfo);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}  
		}		
	}

	// 再登録フラグチェック
	private boolean ChangeDeviceCheck(){
		// True when UserInfoDB holds any renew-key rows.
		List<HashMap<String ,String>> item = new ArrayList<HashMap<String,String>>();
		item = UserInfoDB.getRenewLkeys();
		if(item.size() > 0){
			return true;
		}else{
			return false;
		}
	}
}
