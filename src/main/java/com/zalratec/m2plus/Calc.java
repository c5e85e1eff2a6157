package com.zalratec.m2plus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import common.Common;
import common.Define;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import reader.ReaderCommon;

/**
 * Shows a calculation page built from the book's files in a WebView. File preparation runs on a
 * worker thread, and the page is loaded on the UI thread.
 */
public class Calc extends Activity implements Runnable
{
	//###############################################################
	//変数定義
	//###############################################################
	private String ISBN;					//読むべきコンテンツの識別記号
	private String contentsName;			//コンテンツ名
	private String htmlName;				//参照するhtmlの名前

	private String cssName;

	private WebView webView;
	private ProgressDialog pDialog;
	private ArrayList<String> fileList;
	private static String providerString = "content://com.zalratec.m2plus.fileprovider/";

	//###############################################################
	//メソッド
	//###############################################################
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 * 計算Activityのオンクリエーション処理
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Common.SDMountCheck(this) == false) return;

		// Each open starts from an empty files directory. mkdir recreates it after the delete,
		// before run() prepares files for this ISBN.
		Common.delete("/data/data/com.zalratec.m2plus/files/");
		File file = new File("/data/data/com.zalratec.m2plus/files/");
		file.mkdir();

		setContentView(R.layout.calc);
		//各種設定
		Bundle extras = getIntent().getExtras();
		ISBN = extras.getString("ISBN");
		contentsName = extras.getString("contentsName");
		htmlName = extras.getString("htmlName");
		cssName = "default.css";
		((TextView)findViewById(R.id.Title)).setText(contentsName);

		webView = (WebView) findViewById(R.id.WebView);

		webView.getSettings().setJavaScriptEnabled(true);
		JsObj jsobj = new JsObj();
		// The methods of JsObj marked @JavascriptInterface can be called from the page's scripts
		// through the name "android".
		webView.addJavascriptInterface(jsobj, "android");


		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getText(R.string.CreateHTML));
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.show();

		// The spinner shown above is dismissed only by handler, which run() signals after both
		// files are set, or when they cannot be read.
		Thread thread = new Thread(this);
		thread.start();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		Common.fullScreenSetting(this);
		super.onStart();
	}

	public void run(){

		try {
			fileList = ReaderCommon.loadLineNumber(Define.SD_ROOT_DIR + Common.getMD5Str(ISBN) + "/" + "LINENUMBER.DAT");
			ReaderCommon.setDataDirToFile(fileList, ISBN, htmlName, true);
			ReaderCommon.setDataDirToFile(fileList, ISBN, cssName, false);
			// Sending the message moves the work back to the UI thread, where the WebView may be
			// touched. On IOException message 1 only dismisses the spinner; the page is not
			// loaded.
			handler.sendEmptyMessage(0);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(1);
		}

	}
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(pDialog != null && pDialog.isShowing()) pDialog.dismiss();
			if(msg.what != 0) return;
			// The page is read through the provider prefix followed by htmlName, not by a file
			// path.
			String url = providerString + htmlName;
			webView.loadUrl(url);
		}
	};

	class JsObj{
		public JsObj(){
		}

		@JavascriptInterface
		public void toMail(String title ,String body){
			// The mail goes to a fixed recipient. The subject and body come from the page.
			String to = "sales@examplesoft.example";
			Uri uri = Uri.parse("mailto:" + to);
			Intent mailintent = new Intent(Intent.ACTION_SENDTO, uri);
			mailintent.putExtra(Intent.EXTRA_SUBJECT, title);
			mailintent.putExtra(Intent.EXTRA_TEXT, body);
			mailintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mailintent);
		}

		@JavascriptInterface
		public void toClip(String str){
			ClipboardManager clip = (ClipboardManager) Calc.this.getSystemService(CLIPBOARD_SERVICE);
			clip.setText(str);
			String textString = Calc.this.getText(R.string.CopyToClipMsg).toString();
			Common.MyToast.makeText(Calc.this, textString, Toast.LENGTH_SHORT).show();
		}
	}

}
