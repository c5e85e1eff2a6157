/*
 * Phone host for SearchView: once the SD card check passes, it fills the screen with a SearchView,
 * which calls searchFinish when the user picks a hit.
 */
package com.zalratec.m2plus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import common.Common;

public class Search extends Activity {
    /////////////////////////////////////////////////////////////////////////////////
    // アクティビティ表示
    //  param    Bundle savedInstanceState
    /////////////////////////////////////////////////////////////////////////////////
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ＳＤカードの状態チェック、エラーがある場合は表示しない
		if (!Common.SDMountCheck(this)) {
			return;
		}
        setContentView(new SearchView(this));
	}

	/////////////////////////////////////////////////////////////////////////////////
    // アクティブになった時に操作
    /////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onStart() {
		super.onStart();
		Common.fullScreenSetting(this);
	}

	/////////////////////////////////////////////////////////////////////////////////
    // サーチ画面終了
    //  param     String page   選択されたページ
    //            String word   選択されたワード
    /////////////////////////////////////////////////////////////////////////////////
    public void searchFinish(String page, String word) {
        // Returns the chosen page and matched word to the starting activity as the Page and Word
        // extras with RESULT_OK, then closes. Reader2 named in the intent is not started, because
        // setResult only delivers the data.
        Intent intent = new Intent(this, Reader2.class);
        intent.putExtra("Page", page);
        intent.putExtra("Word", word);
        setResult(RESULT_OK, intent);
        finish();
    }
}
