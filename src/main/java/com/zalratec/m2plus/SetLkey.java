package com.zalratec.m2plus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import common.Common;

import db.UserInfoDB;

public class SetLkey extends Activity implements View.OnKeyListener {

    /**
     * The ISBN comes from the "ISBN" extra and is used by both onCreate and regist, so the extras
     * must contain it.
     */
    private String ISBN;

    /////////////////////////////////////////////////////////////////////////////////
    // 作製
    /////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		if (!Common.SDMountCheck(this)) {
			// SDが装着されていない場合エラーを表示して終了
			return;
		}
        setContentView(R.layout.set_lkey);

        // 雑誌名取得
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		ISBN = bundle.getString("ISBN");
		String contentsName = UserInfoDB.getName(ISBN);

        // ヘッダー設定       
        TextView textView = (TextView)findViewById(R.id.AppName);
        textView.setText(contentsName);
        textView = (TextView)findViewById(R.id.Title);
        textView.setText(contentsName);
        
        // 端末ＩＤ表示
        String productID = getResources().getText(R.string.VersionProductID).toString() + Common.getProductID();
        TextView tv = (TextView)findViewById(R.id.TextProductID);
        tv.setText(productID);

        // ライセンスキー表示
        tv = (TextView)findViewById(R.id.TextLKey);
        tv.setText(R.string.VersionLicenseKey);
        
        // キーイベント制御
        EditText et = (EditText)findViewById(R.id.EditLKey);
    	et.setOnKeyListener(this);

 	 	// 奥付表示
    	String memo = PreferenceManager.getDefaultSharedPreferences(this).getString("Copyright_"+ISBN, "") + "\n";
        String cpRights =
        		String.format(getResources().getText(R.string.VersionCopyright).toString(), memo);
        cpRights += " " + UserInfoDB.getVersion(ISBN);
        tv = (TextView)findViewById(R.id.TextCopyright);
        tv.setText(cpRights);
    }
   
    /////////////////////////////////////////////////////////////////////////////////
    // ライセンスキー認証
    /////////////////////////////////////////////////////////////////////////////////
    private void regist() {
        String inLkey = ((EditText)findViewById(R.id.EditLKey)).getText().toString();
        String lKey = Common.getDeviceLkey(ISBN);
    	// The comparison is exact: no trimming and case-sensitive, so a stray trailing space
    	// fails.
    	if (inLkey.equals(lKey)) {
			Common.MyToast.makeText(this, getString(R.string.InputKeySuccess), Toast.LENGTH_SHORT).show();
    		UserInfoDB.updateLkey(ISBN, inLkey);
	        Intent intent = new Intent(this, Reader2.class);
	        intent.putExtra("ISBN", ISBN);
	        // Reader2 is started anew rather than returned to as a result, and finish removes this
	        // screen so Back does not reopen it.
	        startActivity(intent);
	        finish();
    	} else {
			Common.MyToast.makeText(this, getString(R.string.InputKeyFail), Toast.LENGTH_SHORT).show();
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
    // キーが押された場合
    //  param     《implements OnKeyListener》
    /////////////////////////////////////////////////////////////////////////////////
    public boolean onKey(View v, int keyCode, KeyEvent event) {
		//Enterキーが押されたときのみ実行
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) { 
	    	// Reacting only to ACTION_UP runs regist once per press; returning false lets the
	    	// field process the key too.
	    	regist();
	    }
	    return false;
    }
}
