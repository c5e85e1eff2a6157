/*
 * Shows a fixed message that the content is disabled and must be re-enabled under license
 * activation, with an OK button that closes the screen. When external storage is not mounted,
 * onCreate returns before setting the layout, and the storage check's own dialog finishes the
 * activity.
 */
package com.zalratec.m2plus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import common.Common;

public class ValidAlert extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Activity呼び出し時の処理
		super.onCreate(savedInstanceState);
		
		// SDカードのマウントチェック
		if(Common.SDMountCheck(this) == false)
			return;
		
		// レイアウト設定
		setContentView(R.layout.valid_alert);
		
		// メッセージ表示設定
		TextView textview = (TextView)findViewById(R.id.Text);
		textview.setText("コンテンツが無効化されています。ライセンス認証の有効・無効からコンテンツを有効化して下さい。");
		
		// 「OK」ボタン押下時の処理
		((Button)findViewById(R.id.OK)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							finish();
					}
				}
		);
	}

}
