/*
 * Shows one installed book, chosen by the ISBN extra, as pages in a ViewPager, with a seek bar, a
 * toolbar, link handling, highlights and sticky notes over the page. The open book's state is kept
 * in PDFInfo's static fields: the page count, the mapping between page numbers and pager indexes,
 * the sticky list, the highlight and a back history across books. Every switch to another book
 * runs the same steps in order: PDFInfo.setInfo, the seek bar maximum, the adapter set again, then
 * showPage. onPageSelected is the one place that updates nowPage, the title, the seek bar, the
 * stickies and the saved last page. Child screens report back through onActivityResult under
 * request codes 10000 to 10003.
 */
package com.zalratec.m2plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import common.Common;

import db.ContentsDB;
import db.UserInfoDB;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;

import reader.StickyView;
import reader.StickyViewListener;

import reader2.MyAudioPlayer;
import reader2.MyFragmentPagerAdapter;
import reader2.MyVideoView;
import reader2.MyViewPager;
import reader2.PDFInfo;

public class Reader2 extends FragmentActivity implements StickyViewListener, SeekBar.OnSeekBarChangeListener, ViewPager.OnPageChangeListener{
	
	public MyViewPager viewPager;	//ViewPager
	private MyFragmentPagerAdapter pagerAdapter;	//ViewPager用アダプター
	private TextView pageTitle;	//ページタイトル
	private SeekBar seekBar;	//シークバー
	private FrameLayout stickyFrame;
	/**
	 * A page number, not a pager index; PDFInfo.pageToFragmentIdx and fragmentIdxToPage convert
	 * between the two.
	 */
	private int nowPage;	//ページ
	private SearchView searchView;
	/**
	 * When false, the next onPageSelected does not push the page being left onto the local
	 * history, then sets this to true. Jumps that have already recorded history, or that come from
	 * the back history, clear it first so that no entry is made twice.
	 */
	private boolean isSaveLocalHistory = false;
	
	private MyVideoView myVideoView;	//動画
	private MyAudioPlayer myAudioPlayer;  //音声
	private AlertDialog.Builder movieAlert;	//メディア選択ダイアログ
	
	//画面生成
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		//フルスクリーンモード
		Common.fullScreenSetting(this);
		//パラメータ受け取り
		Bundle extras =this.getIntent().getExtras();
		String isbn = extras.getString("ISBN");
		String word = extras.getString("Word");
		String page = extras.getString("Page");
		//コンテンツ未インストール時は終了
		if(TextUtils.isEmpty(UserInfoDB.getName(isbn))){
			// The dialog ends the activity only when OK is pressed, so the return is what stops
			// the rest of the setup from running for a book that is not installed.
			new AlertDialog.Builder(this)
			.setCancelable(false)
			.setMessage("対象コンテンツがインストールされていません。")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
			return;
		}
		//PDFイメージ関連情報取得
		PDFInfo.setInfo(this, isbn);
		
		// A "nombre" extra wins over "Page". Without either, the page saved under
		// "LastPage_<isbn>" is used, with "0" as the default, so a book opened for the first time
		// starts at page 0.
		if(extras.containsKey("nombre")) {
			String nombre = extras.getString("nombre");
			nowPage = ContentsDB.getNombreToPage(isbn, nombre);
		}else{
			String lastPage = PreferenceManager.getDefaultSharedPreferences(this).getString("LastPage_" + isbn, "0");
			nowPage = (page!=null) ? Integer.parseInt(page) : Integer.parseInt(lastPage);
		}
		
		// The highlight is set before the adapter builds any page, so the first pages shown
		// already carry it.
		if((word!=null)&&!word.equals("")){
			PDFInfo.setHilight(word);	
		}
		
		setContentView(R.layout.reader2);
		
		viewPager = (MyViewPager) findViewById(R.id.viewPager);
		viewPager.setOnPageChangeListener(this);
		
		pageTitle = (TextView) findViewById(R.id.pageTitle);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(this);
		
		pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		//デフォルトアダプター
		viewPager.setAdapter(pagerAdapter);	//アダプタ設定
		
		// The seek bar counts pager indexes, not pages. With fragmentPageMax 10 its range is 0 to
		// 9.
		seekBar.setMax(PDFInfo.fragmentPageMax-1);
		showPage(nowPage);
		
		((ImageView) findViewById(R.id.Info)).setOnClickListener(new btnClickListener());
		((ImageView) findViewById(R.id.Home)).setOnClickListener(new btnClickListener());
		((ImageView) findViewById(R.id.Back)).setOnClickListener(new btnClickListener());

		((ImageView) findViewById(R.id.Toc)).setOnClickListener(new btnClickListener());
		((ImageView) findViewById(R.id.Index)).setOnClickListener(new btnClickListener());
		((ImageView) findViewById(R.id.Link)).setOnClickListener(new btnClickListener());	
		((ImageView) findViewById(R.id.Search)).setOnClickListener(new btnClickListener());

		((ImageView) findViewById(R.id.Related)).setOnClickListener(new btnClickListener());	//関連ワード
		
		((ImageView) findViewById(R.id.Sticky)).setOnClickListener(new btnClickListener());	//ふせん
		//検索
		searchView = (SearchView)findViewById(R.id.SearchView);
		//動画
		myVideoView = (MyVideoView) findViewById(R.id.MyVideoView);
		//音声
		myAudioPlayer = new MyAudioPlayer();
		// A single builder is kept and reused. touchLink sets its list items each time a link
		// offers more than one movie.
		movieAlert = new AlertDialog.Builder(Reader2.this)
		.setTitle(R.string.SelectMovieTitle)
		.setCancelable(true);
		movieAlert.create();
		//ふせん表示用
		stickyFrame = (FrameLayout) findViewById(R.id.StickyFrame);
		//無効化されたコンテンツは終了
		if(!UserInfoDB.isValid(isbn)){
			// A book marked invalid sends the user to ValidAlert and closes the reader.
			startActivity(new Intent(this, ValidAlert.class));
			finish();
			return;
		}
		//ライセンスキー確認
		String lkey = UserInfoDB.getLkey(isbn);
		String deviceLkey = Common.getDeviceLkey(isbn);
		// The ISBN "0000000000001" skips the licence check. For any other book, the stored key
		// must equal the device key, or SetLkey is opened for this book and the reader closes.
		if(isbn.equals("0000000000001") || lkey.equals(deviceLkey))
			return;
		Intent intent = new Intent(this, SetLkey.class);
		intent.putExtra("ISBN", PDFInfo.isbn);
		startActivity(intent);
		finish();
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	
	//リンククリック時
	public void touchLink(String link) {
		// A link with no "://" is read as a page number. For example, "12" moves to page 12's
		// pager index and records history, while "abc" fails parsing and shows the invalid-link
		// dialog.
		String[] linkParts = link.split("://");
		if(linkParts.length==1){
			//ページ移動
			try{
				viewPager.setCurrentItem(PDFInfo.pageToFragmentIdx(Integer.parseInt(link)), false);
				addHistoryDB();
			}catch(NumberFormatException e){
				new AlertDialog.Builder(this)
				.setTitle("エラー")
				.setMessage("無効なリンクです。")
				.setPositiveButton(R.string.STRING_OK, null)
				.show();
			}
			return;
		}
		
		// Only the scheme part is lowercased, and only so it can be compared; the full link text
		// is used as it stands below.
		linkParts[0] = linkParts[0].toLowerCase();
		if(linkParts[0].startsWith("movie")){
			//動画再生
			final String[] movies = link.split(",");
			if(movies.length==1){
				//リスト選択外
				myVideoView.setPath(link.replaceAll("movie://", ""));
			}
			else {
				//リスト選択
				movieAlert.setItems(movies, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						myVideoView.setPath(movies[which].replaceAll("movie://", ""));
					}
				}).show();
			}
		}else if(linkParts[0].startsWith("audio")){
			//音声再生
			myAudioPlayer.setPath(linkParts[1].replaceAll("audio://", ""));
		}else if(linkParts[0].startsWith("http")){	//URLスキーム
			// Playing media is stopped before the link is handed to another app through
			// ACTION_VIEW.
			cancelMedia();
			Uri uri = Uri.parse(link);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
		}else if(linkParts[0].startsWith("isbn")){	//URLスキーム
			//指定isbnをOpen
			String[] isbnParts = linkParts[1].split("#");
			String isbn = isbnParts[0].replaceAll("-", "");	//isbn
			if(!UserInfoDB.getName(isbn).equals("")){
				int page = 0;	//ページ
				if(isbnParts.length==2) page = Integer.parseInt(isbnParts[1])-1;
				cancelMedia();
				//パラメータ
				addHistoryDB();
				PDFInfo.addLocalHistory(nowPage);
				
				isSaveLocalHistory = false;
				PDFInfo.setInfo(this, isbn);
				nowPage = page;
				seekBar.setMax(PDFInfo.fragmentPageMax-1);
				// Setting the same adapter again makes the pager rebuild its pages from the newly
				// loaded book.
				viewPager.setAdapter(pagerAdapter);	//アダプタ設定
				showPage(nowPage);
			}else{
				new AlertDialog.Builder(this)
				.setMessage("未インストールのコンテンツへのリンクです。")
				.setPositiveButton(R.string.STRING_OK, null)
				.show();
			}
		}
	}
	
	//履歴DB記録
	public void addHistoryDB(){
		//履歴追加
		String name = UserInfoDB.getName(PDFInfo.isbn);
		// nowPage is used directly as an index into pageInfoArray, so page numbers here count from
		// zero.
		PDFInfo.Pages pageInfo = PDFInfo.pageInfoArray.get(nowPage);
		UserInfoDB.addHistory(PDFInfo.isbn, Integer.toString(nowPage), pageInfo.nombre , name, pageInfo.title);
	}

	//選択メディアの中止
	public void cancelMedia(){
		// The null checks matter because finish can run after onCreate returned early, before
		// these fields were assigned, for example from the not-installed dialog.
		if(myVideoView!=null)
			myVideoView.stopMovie();
		if(myAudioPlayer!=null)
			myAudioPlayer.stopAudio();
	}
	
	public void finishMovie(){
		Common.LOG("test");
	}
	
	//画面終了処理
	@Override
	public void finish(){
		//Reader画面終了
		cancelMedia();
		//アニメーション管理情報リセット
		PDFInfo.hilightInfo = null;
		super.finish();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
	    super.onConfigurationChanged(newConfig);
	    //PDFの向きよりSpread画面かを判断（PDFInfo設定）
	    PDFInfo.setSpread(this);
	    //ページ情報再設定(データの再読み込みは不要)
		pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		//デフォルトアダプター
		viewPager.setAdapter(pagerAdapter);	//アダプタ設定
	    seekBar.setMax(PDFInfo.fragmentPageMax-1);
		viewPager.setCurrentItem(PDFInfo.pageToFragmentIdx(nowPage), false);
		if(searchView.getVisibility()==View.VISIBLE){
			searchView.setSize();
		}
	}
	
	//シークバーイベント（変化した時）
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Dragging only previews the target page's title; the pager moves in onStopTrackingTouch.
		int page = PDFInfo.fragmentIdxToPage(seekBar.getProgress());
		pageTitle.setText(PDFInfo.getPageTitle(page));
	}
	//シークバーイベント（変化開始時）
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	//シークバーイベント（変化終了時）
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The index is turned into a page and back, so the pager goes to the index the current
		// mapping gives for that page.
		int page = PDFInfo.fragmentIdxToPage(seekBar.getProgress());
		viewPager.setCurrentItem(PDFInfo.pageToFragmentIdx(page), false);
	}
	
	//ViewPageイベント（スクロール時）
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}
	
	//ViewPageイベント（ページ確定時）
	public void onPageSelected(int position) {
		//localHistory 設定
		if(isSaveLocalHistory){
			PDFInfo.addLocalHistory(nowPage);
		}else{
			isSaveLocalHistory = true;
		}
		nowPage = PDFInfo.fragmentIdxToPage(position);
		pageTitle.setText(PDFInfo.getPageTitle(nowPage));
		seekBar.setProgress(position);
		setSticky();
		
		//現在ページの保存
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("LastPage_" + PDFInfo.isbn, Integer.toString(nowPage));
		editor.commit();
	}
	
	//ViewPageイベント（スクロール状態変化時）
	public void onPageScrollStateChanged(int state) {
		
	}
	
	// キー操作
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		// Back and Menu return without calling super, so the system's default back action does not
		// run and btnBack decides instead.
		case KeyEvent.KEYCODE_BACK:
			btnBack();
			return false;
		case KeyEvent.KEYCODE_MENU:
			toggleMenu();
			return false;
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:	
			// While no video or audio is playing, the volume keys turn pages: Down goes forward
			// and Up goes back. Returning true keeps the volume unchanged. A move past either end
			// is ignored. While media plays, the keys fall through to super so they change the
			// volume.
			if(!myVideoView.isPlaying() && !myAudioPlayer.isPlaying()){
				int currentPage = PDFInfo.pageToFragmentIdx(nowPage);
				currentPage =  (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) ? currentPage+1 :  currentPage-1;	//ページ送りの方向を、音量調節と逆にする
				if(currentPage>=0&&currentPage<PDFInfo.fragmentPageMax){
					viewPager.setCurrentItem(currentPage, false);
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//メニューボタンタッチ
	public void toggleMenu(){
		// The Info button's visibility decides the new state for both it and the toolbar, so they
		// always show and hide together.
		int vis = 
				(((ImageView) findViewById(R.id.Info)).getVisibility()==View.VISIBLE) ? 
						View.GONE : View.VISIBLE;
		((ImageView) findViewById(R.id.Info)).setVisibility(vis);
		((LinearLayout)findViewById(R.id.ToolBar)).setVisibility(vis);
	}
	
	//戻るボタンタッチ
	private void btnBack(){
		//back動作
		if(searchView.getVisibility()==View.VISIBLE){
			// An open search panel is closed first, and only the next Back press walks the
			// history.
			searchView.setVisibility(View.GONE);
		}else{
			PDFInfo.LocalHistory lh = PDFInfo.getLocalHistory(true);
			// An entry in the same book only moves the pager. An entry in another book reloads
			// that book with the full switch sequence. With no history left, the reader closes
			// with RESULT_OK.
			if(lh!=null){
				isSaveLocalHistory = false;
				if(lh.isbn.equals(PDFInfo.isbn)){
					viewPager.setCurrentItem(PDFInfo.pageToFragmentIdx(lh.page), false);
				}else{
					this.cancelMedia();
					PDFInfo.setInfo(this, lh.isbn);
					nowPage = lh.page;
					seekBar.setMax(PDFInfo.fragmentPageMax-1);
					viewPager.setAdapter(pagerAdapter);	//アダプタ設定
					showPage(nowPage);
				}
			}else{
				setResult(Activity.RESULT_OK, new Intent());
				finish();
			}
		}
	}
	
	//シキベス検索
	private void sikibethSearch(){
		final LayoutInflater inflater = LayoutInflater.from(this);
		final View layout = inflater.inflate(R.layout.code_search_dialog, 
				(ViewGroup)findViewById(R.id.CodeSearchLayout));
		
		EditText editText = ((EditText)layout.findViewById(R.id.CodeEdit));
		// Each edit looks the typed code up. When the first column is not empty, it is taken as
		// the page and the second column as the highlight word, and both are passed to
		// searchFinish.
		editText.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String code = s.toString();
				if(code.equals("")) return;
				String[] cols = ContentsDB.getKeywordPage(PDFInfo.isbn, code);
				if(!cols[0].equals("")){
					searchFinish(cols[0], cols[1]);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void afterTextChanged(Editable s) {
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton("OK", null);
		builder.setView(layout).show();
	}
	
	//関連ワード
	private void touchRelated(){
		// Related words need the book's full text. The non-empty words of the current page must
		// also exist before the Related screen is offered, and it returns under request code
		// 10003.
		if(!ContentsDB.isFullText(PDFInfo.isbn)){
			Common.MyToast.makeText(this, getText(R.string.ContentsFullTextNone).toString(), Toast.LENGTH_SHORT).show();
			return;
		}
		String currentPage = Integer.toString(nowPage);
		ArrayList<String> words = ContentsDB.fullTextWordSearch(PDFInfo.isbn, currentPage);	//現在ページ単語一覧取得
		ArrayList<String> list = new ArrayList<String>();
		for(String word: words){
			if(!word.equals("")) list.add(word);
		}
		if(list.size()==0){
			Common.MyToast.makeText(this, getText(R.string.GetPageWordsNone).toString(), Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setMessage(R.string.RelatedAlert);
		builder.setPositiveButton(R.string.STRING_OK, new DialogInterface.OnClickListener() {	//OKボタン
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Reader2.this, Related.class);
				intent.putExtra("nowPage", nowPage);
				startActivityForResult(intent, 10003);
			}
		});
		builder.setNegativeButton(R.string.STRING_CANCEL, null);	//キャンセルボタン	
		builder.create().show();
	}
	
	//ボタンクリックイベント
	class btnClickListener implements View.OnClickListener{
		/**
		 * Each button gets its own instance, but the listener keeps no state and branches only on
		 * the view id.
		 */
		public void onClick(View v) {
			Intent intent;
			switch(v.getId()){
				case R.id.Back:
					btnBack();
					break;
				case R.id.Home:
					// Home clears the history list before returning to the caller with RESULT_OK.
					PDFInfo.historys.clear();
					setResult(Activity.RESULT_OK, new Intent());	//呼び出し元（本棚へ）
					finish();
					break;
				case R.id.Toc:
					// Jumps only when the configured page lies between 1 and pageMax-1 and differs
					// from the current one, so a value of 0 never moves the pager.
					if(PDFInfo.toc>0&&PDFInfo.toc<PDFInfo.pageMax&&PDFInfo.toc!=nowPage){
						viewPager.setCurrentItem(PDFInfo.pageToFragmentIdx(PDFInfo.toc), false);
					}
					break;
				case R.id.Index:	//Related
					
					// Uses the same range and same-page check as Toc, against PDFInfo.related.
					if(PDFInfo.related>0&&PDFInfo.related<PDFInfo.pageMax&&PDFInfo.related!=nowPage){
						viewPager.setCurrentItem(PDFInfo.pageToFragmentIdx(PDFInfo.related), false);
					}
					
					break;
				case R.id.Link:
					// Toggling link display rebuilds the pages by setting the adapter again, then
					// goes back to the current page.
					PDFInfo.isLink = !PDFInfo.isLink;
					int id = (PDFInfo.isLink) ? R.drawable.btn_link_plus2 : R.drawable.btn_link2;
					((ImageView) findViewById(R.id.Link)).setImageResource(id);
					viewPager.setAdapter(pagerAdapter);
					viewPager.setCurrentItem(PDFInfo.pageToFragmentIdx(nowPage), false);
					break;
				case R.id.Related:
					touchRelated();
					break;
				case R.id.Search:
					if(ContentsDB.isFullText(PDFInfo.isbn)){
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Reader2.this);
	            		// A per-book "CodeSearch_<isbn>" setting chooses the code dialog.
	            		// Otherwise a tablet toggles the inline panel and a phone opens Search
	            		// under request code 10002.
	            		boolean codeSearch = pref.getBoolean("CodeSearch_"+PDFInfo.isbn, false);
	            		if(codeSearch){
	            			//識別コード検索の場合
	            			sikibethSearch();
	            		}else if(searchView.isTablet){
	            			//タブレット
	            			if(searchView.getVisibility()==View.GONE)
	            				searchView.setSize();
	            			else
	            				searchView.setVisibility(View.GONE);
	            		}else{
	            			//携帯
	            			intent = new Intent(Reader2.this, Search.class);
	        				startActivityForResult(intent, 10002);
	            		}
					}else{
						Common.MyToast.makeText(Reader2.this, getText(R.string.ContentsFullTextNone).toString(), Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.Sticky:
					// StickyEdit gets the current page and reports a new note under request code
					// 10000.
					intent = new Intent(Reader2.this, StickyEdit.class);
					intent.putExtra("page", nowPage);
					startActivityForResult(intent, 10000);
					break;
				case R.id.Info:
					cancelMedia();
					intent = new Intent(Reader2.this, About.class);
					startActivity(intent);
					break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10000 adds a new note to the view, 10001 redraws after an edit, 10002 jumps to a search
		// hit, and 10003 opens the chosen related book and page with the word highlighted.
		if( requestCode==10000 && resultCode==Activity.RESULT_OK){
			//ふせん追加
			Bundle extras = data.getExtras();
			String id = extras.getString("id");
			String text = extras.getString("text");
			String bgColor = extras.getString("bgColor");
			int x = extras.getInt("x");
			int y = extras.getInt("y");
			// A new sticky is added straight to the frame; PDFInfo.stickys is reloaded so it shows again when its page comes back.
			PDFInfo.loadSticky();
			StickyView stickyView = new StickyView(this,  Integer.parseInt(id), text, bgColor, x, y);
			stickyView.addListener(this);
			stickyFrame.addView(stickyView);
		}else if( requestCode==10001 && resultCode==Activity.RESULT_OK){
			//ふせん変更
			PDFInfo.loadSticky();
			setSticky();
		}else if( requestCode==10002 && resultCode==Activity.RESULT_OK){
			//キーワード検索リスト
			Bundle extras = data.getExtras();
			searchFinish(extras.getString("Page"), extras.getString("Word"));
		}else if( requestCode==10003 && resultCode==Activity.RESULT_OK){
			//関連ワード結果
			PDFInfo.addLocalHistory(nowPage);
			isSaveLocalHistory = false;
			PDFInfo.setInfo(this, data.getExtras().getString("isbn"));
			nowPage = Integer.parseInt(data.getExtras().getString("page"));
			PDFInfo.setHilight(data.getExtras().getString("word"));
			seekBar.setMax(PDFInfo.fragmentPageMax-1);
			viewPager.setAdapter(pagerAdapter);
			showPage(nowPage);
		}
	}

	@SuppressWarnings("unchecked")
	private void setSticky(){
		if(stickyFrame==null ) stickyFrame = (FrameLayout) findViewById(R.id.StickyFrame);
		// All notes are removed first, and none are shown in spread mode.
		stickyFrame.removeAllViews();
		if(PDFInfo.isSpread) return;
		// Notes are matched to nowPage by their "Page" value and placed at their stored "X" and
		// "Y".
		for(HashMap<String,String> sticky : PDFInfo.stickys ){
			if(Integer.parseInt(sticky.get("Page"))==nowPage){
				int x = Integer.parseInt(sticky.get("X"));	//ふせんx
				int y = Integer.parseInt(sticky.get("Y"));	//ふせんy
				StickyView stickyView = new StickyView(Reader2.this, Integer.parseInt(sticky.get("Id")), sticky.get("Text"), sticky.get("Color"), x, y);
				stickyView.addListener(Reader2.this);
				stickyFrame.addView(stickyView);
			}
		}
	}
	
	public void moveSticky(EventObject eventobject, int id, float distanceX, float distanceY){
		HashMap<String,String> sticky = UserInfoDB.getSticky(Integer.toString(id));
		// The stored position minus the drag distance. For example, a stored X of 100 dragged with
		// distanceX 30 saves 70. The note view already on screen is not rebuilt here; only
		// PDFInfo.stickys is reloaded.
		int x = Integer.parseInt(sticky.get("X")) - (int)distanceX;
		int y = Integer.parseInt(sticky.get("Y")) -  (int)distanceY;
		UserInfoDB.moveSticky(Integer.toString(id), Integer.toString(x),Integer.toString(y));
		PDFInfo.loadSticky();
	}
	
	public void doubleTapSticky(EventObject eventobject, int id){
		
		// Opens the editor for this note's id; request code 10001 later reloads the notes and
		// redraws them.
		Intent intent = new Intent(this, StickyEdit.class);
		intent.putExtra("Id", Integer.toString(id));
		startActivityForResult(intent, 10001);
	}
	
	public void searchFinish(String strpage, String hilight){
		// strpage is a page number, not a pager index, and must parse as an integer.
		int page = Integer.parseInt(strpage);
		PDFInfo.setHilight(hilight);
		// No history entry when already on the page.
		if(nowPage==page) isSaveLocalHistory = false;
		// A built page reads the highlight only when it is built: setting the adapter again
		// rebuilds the pages, as the Link button does.
		viewPager.setAdapter(pagerAdapter);
		showPage(page);
	}
	
	//ページ表示
	private void showPage(int page){
		int idx = PDFInfo.pageToFragmentIdx(page);
		// setCurrentItem sends no onPageSelected when the item does not change (the first page
		// after setAdapter), so the page gets it here.
		if(viewPager.getCurrentItem()==idx) onPageSelected(idx);
		else viewPager.setCurrentItem(idx, false);
	}
	
}
