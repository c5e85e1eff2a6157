/*
 * Shows an on/off toggle for one content, identified by the ISBN extra, and keeps its state in the
 * default shared preferences under the key "CodeSearch_" plus that ISBN. onCreate loads the saved
 * value, false when absent, into the toggle, and onCheckedChanged writes every change back at
 * once.
 */
package com.zalratec.m2plus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import common.Common;

public class CodeSearchSetting extends Activity implements CompoundButton.OnCheckedChangeListener 
{
	//###############################################################
	// 変数宣言
	//###############################################################
	private String ISBN;
	/**
	 * Read in onCheckedChanged, so it must be set before the listener can fire.
	 */
	private ToggleButton toggle;

	//###############################################################
	// メソッド
	//###############################################################

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a failed storage check no layout is set and ISBN stays null.
		if(Common.SDMountCheck(this) == false) return;
				
		//各種情報取得
		Bundle extras = getIntent().getExtras();
		String contentsName = extras.getString("ContentsName");
		ISBN = extras.getString("ISBN");
		
		//レイアウトの設定
		setContentView(R.layout.code_seach_setting);
		
		//オブジェクトの取得
		toggle = (ToggleButton) findViewById(R.id.Toggle);
        ((TextView)findViewById(R.id.Title)).setText(contentsName);
        
        //各種イベントの設定
		toggle.setOnCheckedChangeListener(this);
		
		//SharedPreferencesの設定
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// For an ISBN "X" the key is "CodeSearch_X", the same key onCheckedChanged writes.
		String key = "CodeSearch_" + ISBN;
		boolean isOn = prefs.getBoolean(key, false);
		// The listener is already registered, so restoring true fires onCheckedChanged, which just
		// writes the same value back.
		toggle.setChecked(isOn);
	}

	@Override
	public void onStart() {
		Common.fullScreenSetting(this);
		super.onStart();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Reads the toggle itself; this equals isChecked.
		boolean isOn = toggle.isChecked();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		String key = "CodeSearch_" + ISBN;
		editor.putBoolean(key, isOn);
		// commit writes synchronously, so the value is stored before the user can leave the
		// screen.
		editor.commit();
	}
}
