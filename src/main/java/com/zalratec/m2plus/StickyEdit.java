/*
 * Edits one sticky note in one of three modes chosen from the extras. Without "Id" it creates a
 * note for the given page of the open book; with "Id" it loads that stored note, and the "List"
 * flag picks which close listener applies. Saving happens in the close button's listener: it trims
 * the text, saves non-blank text through UserInfoDB and, for an existing note, deletes it when
 * blank. A newly created note is returned to the caller with its id, text, colour and centre
 * position.
 */
package com.zalratec.m2plus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import common.Common;

import db.ContentsDB;
import db.UserInfoDB;

import java.util.HashMap;

import reader2.PDFInfo;

public class StickyEdit extends Activity {
	/**
	 * Null means a new note is being created; otherwise this is the id of the stored note.
	 */
	private String stickyID = null;
	private int page;
	// 編集中の付箋の色（保存時もこの色）
	private String color;
	/////////////////////////////////////////////////////////////////////////////////
    // アクティビティ表示
    //  param     Bundle savedInstanceState
    /////////////////////////////////////////////////////////////////////////////////
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		if (!Common.SDMountCheck(this)) {
			// SDが装着されていない場合エラーを表示して終了
			return;
    	}
		setContentView(R.layout.sticky_edit);
    	final Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		HashMap<String, String> map;
		page = extras.getInt("page");
		stickyID = extras.getString("Id");
		if (stickyID == null) {
			// For a new note the titles come from the page info and the book name, and the
			// background uses the same default colour that addCloseButtonListener saves.
			map = ContentsDB.getPageInfo(PDFInfo.isbn, Integer.toString(page));
			TextView textView = (TextView)findViewById(R.id.ContentsTitle);
			textView.setText(UserInfoDB.getName(PDFInfo.isbn));
			textView = (TextView)findViewById(R.id.Title);
			textView.setText(map.get("Title"));
	    	TextView tv = (TextView)findViewById(R.id.EditText);
	    	tv.setBackgroundColor(Color.parseColor("#AFDFE4"));
			ImageView iv = (ImageView)findViewById(R.id.Close);
			iv.setOnTouchListener(new addCloseButtonListener());
		} else {
			map = UserInfoDB.getSticky(stickyID); 
			TextView textView = (TextView)findViewById(R.id.ContentsTitle);
			textView.setText(map.get("Name"));
			textView = (TextView)findViewById(R.id.Title);
			textView.setText(map.get("Title"));
	    	TextView tv = (TextView)findViewById(R.id.EditText);
	    	tv.setText(map.get("Text"));
	    	color = map.get("Color");
	    	// Color.parseColor throws IllegalArgumentException if the stored colour string cannot
	    	// be parsed.
	    	tv.setBackgroundColor(Color.parseColor(color));
			// "List" is true when the screen is opened from the sticky list; a missing flag reads
			// as false and selects the listener used from a page.
			if (extras.getBoolean("List")) {
				ImageView iv = (ImageView)findViewById(R.id.Close);
				iv.setOnTouchListener(new listCloseButtonListener());
			} else {
				ImageView iv = (ImageView)findViewById(R.id.Close);
				iv.setOnTouchListener(new editCloseButtonListener());
			}
		}
    }

	@Override
	public void onStart() {
		Common.fullScreenSetting(this);
		super.onStart();
	}

	/////////////////////////////////////////////////////////////////////////////////
    // 付箋閉じるボタン処理(新規作成)
    /////////////////////////////////////////////////////////////////////////////////
	class addCloseButtonListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
	    	TextView tv = (TextView)findViewById(R.id.EditText);
	    	String text = Common.trimUni(tv.getText().toString());
	    	// With blank text nothing is saved and no result is set, so the caller receives
	    	// RESULT_CANCELED.
	    	if (text.length() != 0) {
	    		PDFInfo.Pages pageInfo = PDFInfo.pageInfoArray.get(page);
	    		String name = UserInfoDB.getName(PDFInfo.isbn);
	    		// The new note is placed at the screen centre; a 1080x1920 screen gives x=540 and
	    		// y=960.
	    		int x = Common.getWidthPixels(StickyEdit.this) / 2;
	    		int y = Common.getHeightPixels(StickyEdit.this) / 2;
	    		String id =
	    			UserInfoDB.addSticky(PDFInfo.isbn, Integer.toString(page), pageInfo.nombre,
	    					name, pageInfo.title, text, "#AFDFE4", Integer.toString(x), Integer.toString(y));
				Intent intent = new Intent();
				intent.putExtra("id", id);
				intent.putExtra("text", text);
				intent.putExtra("bgColor", "#AFDFE4");
				intent.putExtra("x", x);
				intent.putExtra("y", y);
				// The extras give the caller everything it needs to draw the new note without
				// reading the database.
				setResult(RESULT_OK, intent);
	    	}
	        finish();
			return false;
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////
    // 付箋閉じるボタン処理 (編集状態から)
    /////////////////////////////////////////////////////////////////////////////////
	class editCloseButtonListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			TextView tv = (TextView)findViewById(R.id.EditText);
	    	String text = Common.trimUni(tv.getText().toString());
			// Clearing all the text deletes the note when the editor closes.
			if (text.length() != 0) {
				// Saving keeps the colour the note had.
				UserInfoDB.updateSticky(stickyID, text, color);
			} else {
				UserInfoDB.deleteSticky(stickyID);
			}
			// The screen reports RESULT_OK whether the note was updated or deleted.
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
	    	finish();
			return false;
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////
    // 付箋閉じるボタン処理(リストから)
    /////////////////////////////////////////////////////////////////////////////////
	class listCloseButtonListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			TextView tv = (TextView)findViewById(R.id.EditText);
	    	String text = Common.trimUni(tv.getText().toString());
			if (text.length() != 0) {
				UserInfoDB.updateSticky(stickyID, text, color);
			} else {
				UserInfoDB.deleteSticky(stickyID);
			}
	    	// No result is set here, so the screen ends with the default RESULT_CANCELED.
	    	finish();
			return false;
		}
	}

}
