/*
 * Lists sticky notes, optionally filtered by book name. contentsName holds the filter, empty for
 * all, and setData reloads the list from UserInfoDB with that filter. setData runs in onStart and
 * after each delete or filter change, so the list matches the database when the user returns from
 * other screens. Tapping a note opens Reader2 at its page, a long press asks to delete the note,
 * the name label opens a filter picker, and the clear button asks to delete every note under the
 * current filter.
 */
package com.zalratec.m2plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import common.Common;

import db.UserInfoDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import list.StickyListArrayAdapter;

public class StickyList extends Activity {
	/**
	 * Holds the id of the note awaiting confirmation; set on long press and read by the dialog's
	 * OK button.
	 */
	private String deleteId;
	/**
	 * Empty means no filter; setContentsDialogListener sets it.
	 */
	private String contentsName = "";
	private ListView listView;
	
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
		setContentView(R.layout.sticky);
		listView = (ListView)findViewById(R.id.List);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		listItemClicked(position);
	        }
	    });
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    			listItemLongClicked(position);
    			return true;
	    	}
	    });
		TextView textView = (TextView)findViewById(R.id.ContentsName);// クリック時に掲載名選択
		textView.setOnTouchListener(new setContentsListener());
	    ImageView imageView = (ImageView)findViewById(R.id.Clear);// クリアボタン押下で付箋全削除
		imageView.setOnTouchListener(new clearButtonListener());
    }
    
	@Override
	public void onStart() {
		Common.fullScreenSetting(this);
		super.onStart();
        // The list reloads after super.onStart, so changes made in StickyEdit or Reader2 show up
        // on return.
        setData();
	}
	
	private void setData() {
		// 付箋リスト取得
		List<HashMap<String, String>> list = UserInfoDB.getStickys(contentsName);
		StickyListArrayAdapter stickyAdapter =
			new StickyListArrayAdapter(this, R.layout.list_sticky, list);
		listView.setAdapter(stickyAdapter);
	}
	
	/////////////////////////////////////////////////////////////////////////////////
    // リストの項目をクリックしたとき
    //  param     int position
    /////////////////////////////////////////////////////////////////////////////////
    private void listItemClicked(int position) {
        final HashMap<?, ?> map = (HashMap<?, ?>)listView.getItemAtPosition(position);
        // An empty book name means the book is not installed, so an alert is shown instead of
        // opening it.
        if (UserInfoDB.getName((String)map.get("ISBN")).equals("")) {
        	Common.showAlertDialog(StickyList.this, R.string.ContentsInstallNone);
        } else {
	        Intent intent = new Intent(this, Reader2.class);
	        intent.putExtra("ISBN", (String)map.get("ISBN"));
	        intent.putExtra("Page", (String)map.get("Page"));
	        // Request code 10005 matches the check in onActivityResult.
	        startActivityForResult(intent, 10005);
        }
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // RESULT_OK from the reader closes this list as well; any other result leaves it open, and
	    // onStart reloads it.
	    if (requestCode == 10005 && resultCode == RESULT_OK) {       
	        finish();
	   	}
	}
	
	/////////////////////////////////////////////////////////////////////////////////
    // リストの項目を長押ししたとき
    //  param     int position
    /////////////////////////////////////////////////////////////////////////////////
    private void listItemLongClicked(int position) {
        final HashMap<?, ?> map = (HashMap<?, ?>)listView.getItemAtPosition(position);
        // The id is kept in a field because the dialog's OK callback runs later.
        deleteId = (String)map.get("Id");
		Resources resources = getResources();
		String message = resources.getString(R.string.StickyDeleteAlert);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// The message is the note's book name followed by the StickyDeleteAlert text.
		alert.setMessage(map.get("Name") + message);
		alert.setPositiveButton(R.string.STRING_OK,    new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
        		UserInfoDB.deleteSticky(deleteId);
	            setData();
		    }
		});
        alert.setNegativeButton(R.string.STRING_CANCEL,    null);	
        alert.create().show();
    }

    /////////////////////////////////////////////////////////////////////////////////
    // 掲載名選択ダイアログ
    /////////////////////////////////////////////////////////////////////////////////
	class setContentsListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
        	ArrayList<String> nameList = UserInfoDB.getStickyNameList();
        	// Entry 0 is "all", and book names follow from index 1 in the order getStickyNameList
        	// returns them.
        	nameList.add(0, getResources().getString(R.string.STRING_ALL));
        	AlertDialog.Builder alertDialog = new AlertDialog.Builder(StickyList.this);
	    	alertDialog.setItems(nameList.toArray(new CharSequence[0]), new setContentsDialogListener());
			alertDialog.setCancelable(true);
			alertDialog.create().show();
			return false;
		}
	}
	class setContentsDialogListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
        	// The list is fetched again, so which maps to the right name only if getStickyNameList
        	// returns the same order as when the dialog was built. For example, names [X, Y] give
        	// the dialog [All, X, Y], and which=2 selects Y.
        	ArrayList<String> nameList = UserInfoDB.getStickyNameList();
        	nameList.add(0, getResources().getString(R.string.STRING_ALL));
        	String contentsName = "";
        	if (which == 0) {
        		// The label shown for "all" is STRING_ALL_PLUS, while the stored filter becomes an
        		// empty string.
        		contentsName = getResources().getString(R.string.STRING_ALL_PLUS);
        	} else {
        		contentsName = nameList.get(which);
        	}
        	TextView tv = (TextView)findViewById(R.id.ContentsName);
	    	tv.setText(contentsName);
        	StickyList.this.contentsName = (which == 0) ? "" : contentsName;
			setData();
        }
	}

    /////////////////////////////////////////////////////////////////////////////////
    // 付箋全削除選択ダイアログ
    /////////////////////////////////////////////////////////////////////////////////
	class clearButtonListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			Resources resources = getResources();
			String message = resources.getString(R.string.StickyClearAlert);
			TextView tv = (TextView) findViewById(R.id.ContentsName);
			String name = tv.getText().toString();
			// The "all" label is turned back into STRING_ALL so the confirmation message reads
			// naturally.
			if (name.equals(resources.getString(R.string.STRING_ALL_PLUS))) {
				name = resources.getString(R.string.STRING_ALL);
			}
			AlertDialog.Builder alert = new AlertDialog.Builder(StickyList.this);
			alert.setMessage(name + message);
			alert.setCancelable(true);
			alert.setPositiveButton(R.string.STRING_OK, new clearDialogListener());
			// Both buttons share one listener; only BUTTON_POSITIVE deletes.
			alert.setNegativeButton(R.string.STRING_CANCEL, new clearDialogListener());	
			alert.create().show(); 
			return false;
		}
	}
	class clearDialogListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// The current filter is passed, which is empty when "all" is selected.
				UserInfoDB.deleteAllSticky(contentsName);
				setData();
			}
		}
	}
}
