/*
 * Shows a license agreement page for the book whose ISBN is in PDFInfo.isbn, with the title taken
 * from the "ContentsName" extra. The progress bar hides once the page finishes loading. On a load
 * error a toast is shown and the activity finishes.
 */
package com.zalratec.m2plus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import common.Common;

import reader2.PDFInfo;

public class License extends Activity {
	
	private ProgressBar	progressBar;
	private WebView webView;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		if(!Common.SDMountCheck(this)){return;}
		
		
		
		setContentView(R.layout.license);
		
		TextView title = (TextView)findViewById(R.id.Title);
		Intent intent = getIntent();
		// The launching intent must carry extras, since getExtras() returns null when there are
		// none.
		String name = intent.getExtras().getString("ContentsName");
		title.setText(name);

		progressBar	= (ProgressBar)findViewById(R.id.ProgressBar);
		
		webView = (WebView)findViewById(R.id.WebView);
		// Reads the static PDFInfo.isbn at creation time, so it must already hold the current
		// book.
		webView.loadUrl("https://ssl.vendor.example/cgi-bin/license/agreement.cgi?pkey=" + PDFInfo.isbn);
		webView.setWebViewClient(new WebViewClientCB());
		
	}

	@Override
	public void onStart() {
		Common.fullScreenSetting(this);
		super.onStart();
		
	}
	
	private class WebViewClientCB extends WebViewClient {
		/**
		 * onPageFinished
		 * ページの描写完了時に通知
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
		}
		
		/**
		 * onReceivedError
		 * エラー発生時に表示
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			progressBar.setVisibility(View.GONE);
			// Closes the screen after the toast, since the agreement cannot be shown.
			Common.MyToast.makeText(License.this, "通信出来ません。\n通信可能な環境でお確かめ下さい。", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
