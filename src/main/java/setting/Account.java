/*
 * Lets the user view and change the saved mail address and password. onCreate fills both fields
 * from UserInfoDB. Releasing Enter in the password field runs regist, which saves both values only
 * if the address matches a mail pattern, and then shows a toast with the outcome.
 */
package setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalratec.m2plus.R;

import common.Common;

import db.UserInfoDB;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Account extends Activity implements View.OnKeyListener {
	private EditText editMail;
	private EditText editPass;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the storage check fails, onCreate returns before any layout, field or listener is
		// set up.
		if (!Common.SDMountCheck(this)) {
			return;
		}
		setContentView(R.layout.setting_account);
		// 各項目の指定
		editMail = (EditText) findViewById(R.id.EditMail);
		editPass = (EditText) findViewById(R.id.EditPass);
		// リスナーを設定
		editPass.setOnKeyListener(this);
		// View に保存データを表示
		HashMap<String, String> userinfo = UserInfoDB.getUserInfo();
		editMail.setText(userinfo.get("mail"));
		editPass.setText(userinfo.get("pass"));
	}

	@Override
	public void onStart() {
		// 全画面表示
		Common.fullScreenSetting(this);
		super.onStart();
	}

	private void regist() {
		String msg = "";
		String mail = editMail.getText().toString();
		String pass = editPass.getText().toString();
		// メールアドレス形式チェック
		final String regex = "[\\w\\.\\-+]+@(?:[\\w\\-]+\\.)+[\\w\\-]+";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(mail);
		// チェック OK なら書き込み
		msg = getString(R.string.UserInfoSettingSuccess);
		if (!matcher.matches()) {
			msg = getString(R.string.UserInfoSettingMailFail);
		} else {
			UserInfoDB.setUserInfo(mail, pass);
		}
		// 各メッセージの出力
		if (msg.equals("") == false) {
			Common.MyToast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only key-up counts, so one Enter press saves once. Returning false lets the field still
		// handle the key itself.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				regist();
			}
		}
		return false;
	}
}
