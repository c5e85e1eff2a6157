/*
 * Asks a server to reissue license keys for the contents returned by UserInfoDB.getRenewLkeys and
 * stores the keys it sends back. onCreate loads the saved user info into infoMap. Tapping the
 * update button shows a progress dialog, builds the request with makeJSON and runs HttpAsync,
 * which reports back through the HttpAsyncInterface callbacks. makeJSON also fills targetApps,
 * which onHttpAsyncPostExecute compares with the reply, so it must run before the request. Most
 * outcomes end in an alert that finishes the activity or in a dialog offering to mail a reissue
 * request.
 */
package com.zalratec.m2plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import common.Common;

import db.UserInfoDB;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import network.HttpAsync;
import network.HttpAsyncInterface;
import network.HttpAsyncResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeDevice extends Activity implements View.OnClickListener , HttpAsyncInterface
{
	//###############################################################
	// 変数宣言
	//###############################################################
	private static final String url  = "https://ssl.examplesoft.example/" + "cgi-bin/license/updatelicense.cgi";
	
	/**
	 * Created anew on each button tap; the cancel, timeout, disk-full and post-execute callbacks
	 * each dismiss it.
	 */
	private ProgressDialog progressDialog;
	private HttpAsync httpAsync;
	
	/**
	 * Saved user info; makeJSON reads the mail and pass keys, makeMailIntent reads mail.
	 */
	private HashMap<String, String> infoMap;
	/**
	 * Contents sent in the last request; its length is compared with the number of entries
	 * returned to tell full from partial success.
	 */
	private JSONArray targetApps;
	
	//###############################################################
	// メソッド
	//###############################################################

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if(Common.SDMountCheck(this) == false) return;
		
		setContentView(R.layout.change_device);
		((Button) findViewById(R.id.Update)).setOnClickListener(this);

		infoMap = UserInfoDB.getUserInfo();
	}

	@Override
	public void onClick(View v) 
	{
		// 進捗ダイアログを表示
		progressDialog = new ProgressDialog(this);
		// Not cancelable, so the screen stays blocked until one of the callbacks dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setMessage("ライセンスキーを更新しています。");
		progressDialog.show();
		// 非同期ライセンス更新データ取得開始
		httpAsync = new HttpAsync(this);
		// 送信用JSONを生成
		String post = makeJSON();
		// makeJSON has just filled targetApps, which the reply handler reads once the request
		// completes.
		httpAsync.addJSON(post);
		httpAsync.execute(url);
	}
	// リクエスト開始
	public void onHttpAsyncPreExecute() 
	{
	}
	// リクエストアップデート
	@Override
	public void onHttpAsyncProgressUpdate(HttpAsyncResult result)
	{
		
	}
	// リクエストキャンセル
	@Override
	public void onHttpAsyncCancelled() 
	{
		// Cancellation only removes the dialog; no message is shown and the activity stays open.
		progressDialog.dismiss();
	}

	// リクエストタイムアウト
	@Override
	public void onHttpAsyncTimeOut() 
	{
		progressDialog.dismiss();
		// A timeout gets the same message as other communication failures, and OK closes the
		// screen.
		errorFinishAlert("通信エラー", "サーバーと通信出来ません。\nお手数ですが時間をおいてから再度お試し下さい。"); 
	}

	// ディスクフル
	@Override
	public void onHttpAsyncDiskFull()
	{
		// As with cancellation, only the dialog is removed.
		progressDialog.dismiss();
	}

	// リクエスト終了
	@Override
	public void onHttpAsyncPostExecute(HttpAsyncResult result) 
	{
		progressDialog.dismiss();
		// A null result or any HTTP status other than 200 goes to the generic communication error
		// below.
		if(result != null && result.code == HttpURLConnection.HTTP_OK)
		{
			try 
			{
				// JSONでリクエスト結果取得
				String json = result.baos.toString();
				JSONObject jsonObject = new JSONObject(json);
				String code = jsonObject.getString("code");
				// The body carries its own status as text: "200" success, "1" member not found,
				// "2" update refused, anything else the generic error.
				if(code.equals("200"))
				{
					// 正常にライセンスキー更新
					JSONArray jsonArray = jsonObject.getJSONArray("contents");
					int len = jsonArray.length();
					for(int i=0;i<len;i++)
					{
						JSONObject contents = (JSONObject) jsonArray.get(i);
						String pkey = contents.getString("pkey");
						String lkey = contents.getString("lkey");
						// Each returned pkey and lkey pair overwrites the stored key for that
						// content, even when the counts checked next do not match.
						UserInfoDB.updateLkey(pkey, lkey);
					}
					// Full success needs as many entries back as were sent; for example, 3 sent
					// and 2 returned stores those 2 keys but shows the mail dialog.
					if(targetApps.length() == jsonArray.length())
					{
						Common.MyToast.makeText(
							ChangeDevice.this
							, "ライセンスキーを更新しました。"
							, Toast.LENGTH_SHORT
						).show();
						finish();
					}
					else
					{
						// 一部コンテンツのライセンスキーが更新出来ない場合
						mailAlert(
							"一部のライセンスキーが更新出来ません。\nお手数ですがExampleSoftまでお問い合わせ下さい。"
						);
					}
				}
				else if(code.equals("1"))
				{
					errorFinishAlert(
						"認証エラー",
						"会員情報が見付かりません。\nユーザー情報設定をご確認下さい。"
					);
				}
				else if(code.equals("2"))
				{
					// ライセンスキー更新に失敗した場合
					mailAlert(
						"ライセンスキーが更新出来ません。\nお手数ですがExampleSoftまでお問い合わせ下さい。"
					);
				}
				else
				{
					errorFinishAlert("通信エラー", "サーバーと通信出来ません。\nお手数ですが時間をおいてから再度お試し下さい。"); 
				}
			} 
			catch (JSONException e) 
			{
				// A body that is not the expected JSON is only logged; the progress dialog is
				// already gone and the activity stays open.
				e.printStackTrace();
			}
		}
		else
		{
			errorFinishAlert("通信エラー", "サーバーと通信出来ません。\nお手数ですが時間をおいてから再度お試し下さい。"); 
		}
	}

	/**
	 * Both buttons finish the activity; Mail first opens a mail app with the reissue request from
	 * makeMailIntent.
	 */
	private void mailAlert(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ChangeDevice.this);
		builder.setTitle("メール送信");
		builder.setMessage(message);
		builder.setPositiveButton(
				"Mail", 
				new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						Intent emailIntent = makeMailIntent();

						startActivity(emailIntent);
						finish();
					}
				}
			);
		builder.setNegativeButton(
			"Cancel",
			new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					finish();
				}
			}
		);
		builder.show();
		
	}
	/**
	 * Builds a plain-text ACTION_SEND intent to a fixed recipient whose body holds the user id,
	 * the previous and current product ids and the names of the contents being renewed; the name
	 * line is left blank for the user to fill in.
	 */
	private Intent makeMailIntent()
	{
		
		Intent emailIntent;
		emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		String[] to = { "service@examplesoft.example" }; 
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "ExampleSoft Launcher for android 再発行依頼");

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("・氏名");
		pw.println("");
		pw.println("");
		pw.println("・UserID(メールアドレス)");
		pw.println(infoMap.get("mail"));
		pw.println("");
		pw.println("・以前のプロダクトID");
		pw.println(Common.getPrevPid());
		pw.println("");
		pw.println("・現在のプロダクトID");
		pw.println(Common.getProductID());
		pw.println("");
		pw.println("・製品名");
		// 更新対象の製品名を列挙する
		ArrayList<HashMap<String, String>> list = UserInfoDB.getRenewLkeys();
		for(HashMap<String, String> map : list)
		{
			String name = map.get("Name");
			// Rows without a Name are skipped instead of printing null.
			if(name == null) continue;
			pw.println(name);
		}
		pw.println("");
		String mailString = sw.toString();
		Common.LOG(mailString);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailString);
		return emailIntent;
	}
	
	/**
	 * Returns the request body as JSON text, or null if URL encoding or JSON building throws.
	 */
	private String makeJSON()
	{
		try 
		{
			// ログイン情報からメールアドレス/チェック文字列を生成
			String mail = infoMap.get("mail");
			String pass = infoMap.get("pass");
			// The mail address goes into the JSON URL-encoded, while check is computed from the
			// raw mail and pass.
			String encodedMail = URLEncoder.encode(mail, "UTF-8");
			String check = Common.getCheck(mail, pass);
			
			int version = Common.getVersionCode(this);
			String launcher = String.valueOf(version);

			String productId = Common.getProductID();
					
			// The device model is URL-encoded too, since it may contain spaces or other
			// characters.
			String device = URLEncoder.encode(Build.MODEL, "UTF-8");
			
			// コンテンツ情報取得
			ArrayList<HashMap<String, String>> arrayList = UserInfoDB.getRenewLkeys();
			JSONObject json = new JSONObject();
			json.put("mail", encodedMail);
			json.put("check", check);
			json.put("pid", productId);
			json.put("launcher", launcher);
			json.put("device", device);

			// Rebuilt on every call so it always matches the request about to be sent.
			targetApps = new JSONArray();
			for(HashMap<String, String> map : arrayList)
			{
				JSONObject item = new JSONObject();
				item.put("pkey", map.get("ISBN"));
				item.put("lkey", map.get("Lkey"));
				// A Valid value of "YES" becomes activation "1"; any other value becomes "0".
				item.put("activation", (map.get("Valid").equals("YES"))?"1":"0");
				targetApps.put(item);
			}
			json.put("contents", targetApps);
			
			return json.toString();
		} 
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Shows a titled dialog whose only button, OK, finishes the activity.
	 */
	private void errorFinishAlert(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(
			"OK"
			, new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}
		);
		builder.show();
	}
}
