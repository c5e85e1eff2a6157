/*
 * Shows an information page in a WebView. The request URL carries the URL-encoded mail and a check
 * value that is computed only when both mail and password are non-empty. Links containing "news",
 * or "mproducts" without "-mb.html", open through an ACTION_VIEW intent; every other link stays in
 * the WebView. A progress dialog covers each page load, and a finished page clears isNewInfo. When
 * there is no more history, back returns isNewInfo to the caller with RESULT_OK.
 */
package com.zalratec.m2plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import common.Common;

import db.UserInfoDB;

import java.net.URLEncoder;
import java.util.HashMap;

public class InfoHtmlView extends Activity {
	private		WebView webView;
	/**
	 * Static, so it is shared across instances. Created in onPageStarted, then dismissed and
	 * nulled in onPageFinished or onReceivedError.
	 */
	private static ProgressDialog	waitDialog;
	/**
	 * Starts from the caller's "NewInfo" extra and becomes false once any page finishes loading.
	 */
	private		boolean				isNewInfo;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		if(!Common.SDMountCheck(this)){return;}
		setContentView(R.layout.info_html);
		
		webView = (WebView)findViewById(R.id.WebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalScrollbarOverlay(false);
		webView.setOnLongClickListener(new OnLongClickListener() {
			
			// Consuming the long press keeps the WebView's own long-press handling from running.
			@Override
			public boolean onLongClick(View v) {
				// 長押しを無効にする
				return true;
			}
		});
		
		Intent in = getIntent();
		if ( in != null ) {
			isNewInfo = in.getBooleanExtra("NewInfo", false);
		}
		HashMap<String, String> item = UserInfoDB.getUserInfo();
		
		// A null mail becomes an empty parameter instead of failing inside URLEncoder.
		String encodedMail = item.get("mail") == null ? "" : URLEncoder.encode(item.get("mail"));
		String check = "";
		// The check is only computed when mail and password are both non-null and non-empty.
		// Example: mail set and password null leave check as "".
		if ( item.get("mail") != null && !item.get("mail").equals("") && !(item.get("pass") == null ? "" : item.get("pass")).equals("") ) {
			check = Common.getCheck(item.get("mail"), item.get("pass"));
		}
		String url = String.format("https://www.vendor.example/m_index.cgi?maddr=%s&check=%s&store=ebookstore",
				encodedMail, check);
        
        // Clearing history before the first load makes canGoBack false on the start page, so back
        // then closes the screen.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();

		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient(){
			/**
			 * ページ読み込みの前に呼ばれるメソッド 今回の場合は、リンクをタップしたタイミング
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// URL内にnewsまたはmproductsのアドレスが含まれていた場合、(ネイティブな)ブラウザで開く
				if ( (url.indexOf("news") != -1) ||
						((url.indexOf("mproducts") != -1) &&
								(url.indexOf("-mb.html") < 0))
						)  {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					return true;
				}

				// 上記以外はWebViewで開く
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			/**
			 * Webページの読み込みが開始した際に呼ばれるメソッド
			 */
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// A new dialog is created on each page start, and the previous one is dismissed
				// first.
				if ( waitDialog != null ) {
					waitDialog.dismiss();
				}
				waitDialog = new ProgressDialog( view.getContext() );
				waitDialog.setMessage(getResources().getString(R.string.StoreInfoGetHttp));
				waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				waitDialog.show();
				
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				if ( waitDialog != null ) {
					waitDialog.dismiss();
					waitDialog = null;
				}
				// Any completed page counts as the information having been seen.
				isNewInfo = false;
			}
			
			/**
			 * onReceivedError
			 * エラー発生時
			 */
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// The OK button does nothing beyond closing the alert. With setCancelable(false),
				// OK is the only way to close it.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());
				// アラートダイアログのタイトルとメッセージを設定します
				alertDialogBuilder.setTitle(R.string.StoreInfoGetFailedTitle);
				alertDialogBuilder.setMessage(R.string.StoreInfoGetFailedMsg);
				alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				if ( waitDialog != null ) {
					waitDialog.dismiss();
					waitDialog = null;
				}
 
				// アラートダイアログのキャンセルが可能かどうかを設定します
				alertDialogBuilder.setCancelable(false);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				return;
				
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch( keyCode ) {
		case KeyEvent.KEYCODE_BACK:
			// Back first steps through WebView history. Only at its start does it return the
			// result and finish.
			if ( webView.canGoBack() ) {
				webView.goBack();
				return true;
			} else {
				Intent in = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("NewInfo", isNewInfo);
				in.putExtras(bundle);
				setResult(RESULT_OK, in);
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);

	}
	
}
