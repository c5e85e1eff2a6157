/*
 * Lists reading-history entries from UserInfoDB, optionally filtered to one content name, and lets
 * the user reopen, delete or clear them. The field contentsName holds the filter, empty meaning
 * all entries. setData reloads the list with it and runs again after each delete, clear or filter
 * change. Tapping an entry opens Reader2 at the stored page, and this screen closes when the
 * reader returns RESULT_OK. The content-name label works as the filter selector, and the clear
 * icon removes all history under the current filter.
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

import list.HistoryListArrayAdapter;

public class History extends Activity
{
	//###############################################################
	//変数定義
	//###############################################################
	private static final int REQ_READER = 10004;
	private ListView listView;
	/**
	 * Filter passed to getHistoryList and deleteAllHistory; empty means no filter, otherwise a
	 * name picked in the filter dialog.
	 */
	private String contentsName = "";
	
	//###############################################################
	//メソッド
	//###############################################################
	//コンテキストアプリのクリエート
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(Common.SDMountCheck(this) == false) return;
		setContentView(R.layout.history);
		
		
		listView = (ListView) findViewById(R.id.List);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				listItemClicked(position);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				listItemLongClicked(position);
				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				return true;
			}});
		
		((TextView)findViewById(R.id.ContentsName)).setOnTouchListener(new setContentsListener());
		((ImageView)findViewById(R.id.Clear)).setOnTouchListener(new clearButtonListener());
		setData();
		
	}
	
	@Override
	public void onStart()
	{
		Common.fullScreenSetting(this);
		super.onStart();
	}

	//リストのデータセット
	private void setData()
	{
		// Each row map carries at least the ISBN, Page, Id and Name keys that the handlers below
		// read.
		List<HashMap<String, String>> arrayList = UserInfoDB.getHistoryList(contentsName);
		
		HistoryListArrayAdapter adapter = new HistoryListArrayAdapter(
			 this
			, R.layout.list_history
			, arrayList
		);
		// A new adapter is set on each call instead of updating the old one, so the list always
		// matches the database after a change.
		listView.setAdapter(adapter);
	}
	// リストがクリックされた
    private void listItemClicked(int position)
    {
    	@SuppressWarnings("unchecked")
		HashMap<String, String> map = (HashMap<String, String>)(listView.getItemAtPosition(position));
    	// An empty name from UserInfoDB means the content is not installed, so an alert replaces
    	// opening the reader.
    	if (UserInfoDB.getName(map.get("ISBN")).equals("")) {
    		// コンテンツがインストールされていない
    		Common.showAlertDialog(this, R.string.ContentsInstallNone);
    		return;
    	}
		Intent intent = new Intent(History.this, Reader2.class);
		intent.putExtra("ISBN", map.get("ISBN"));
		// The page goes to the reader as the string stored in the history row.
		intent.putExtra("Page", map.get("Page"));
		
		startActivityForResult(intent, REQ_READER);
    }
    // リーダーから正常に戻った場合は履歴画面も閉じる
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQ_READER)
		{
            // Any other result, such as the user backing out, leaves this screen open on its
            // current list.
            if (resultCode == Activity.RESULT_OK)
            	this.finish();
		}
		
		return;
	}
	//リストがクリックされた長押し
    private void listItemLongClicked(int position){
		@SuppressWarnings("unchecked")
		HashMap<String, String> map = (HashMap<String, String>)(listView.getItemAtPosition(position));
		// Copied into finals because the dialog's OK callback runs later and needs them.
		final String isbn = map.get("ISBN");
		final String id = map.get("Id");
    	Resources r = getResources();
    	String deleteMess = r.getString(R.string.HistoryDeleteAlert);
        AlertDialog.Builder builder = new AlertDialog.Builder(History.this);
        builder.setMessage(map.get("Name")  + deleteMess);
        builder.setPositiveButton(
        		R.string.STRING_OK,
        	new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                	 // Deletes by ISBN and history Id, so only this one entry is removed, then the
                	 // list is reloaded.
                	 UserInfoDB.deleteHistory(isbn, id);
                	 setData();
                }
            }
        );
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(R.string.STRING_CANCEL, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
		
    }
	class clearDialogListener implements android.content.DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int which)
		{
			// The same listener serves Cancel, which does nothing.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// With an empty contentsName this clears the whole history; otherwise only the
				// filtered content's entries.
				UserInfoDB.deleteAllHistory(contentsName);
				setData();
			}
		}
	}
	
	class clearButtonListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			Resources r = getResources();
			String clearMess = r.getString(R.string.HistoryClearAlert);
			TextView nameLabel = ((TextView)findViewById(R.id.ContentsName));
			String labelText =  nameLabel.getText().toString();
			// The label shows the all-plus text in the unfiltered state; the message uses the
			// plain all text instead.
			if(labelText.equals(r.getString(R.string.STRING_ALL_PLUS))) labelText = r.getString(R.string.STRING_ALL);
			AlertDialog.Builder builder = new AlertDialog.Builder(History.this);
			builder.setMessage(labelText + clearMess);
	        builder.setCancelable(true);
	        builder.setPositiveButton(R.string.STRING_OK, new clearDialogListener());
	        builder.setNegativeButton(R.string.STRING_CANCEL, new clearDialogListener());
	        AlertDialog alertDialog = builder.create();
	        alertDialog.show();
			// Returning false leaves the touch unconsumed for the view's own handling.
			return false;
		}
	}
	class setContentsListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			ArrayList<String> setContentsList = UserInfoDB.getHistoryNameList();
			// Index 0 is always the all entry, so history name i appears at dialog index i + 1.
			setContentsList.add(0, getResources().getString(R.string.STRING_ALL));
			AlertDialog.Builder builder = new AlertDialog.Builder(History.this);
			builder.setItems(setContentsList.toArray(new CharSequence[0]), new setContentsDialogListener());
			builder.setCancelable(true);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			return false;
		}
	}
	class setContentsDialogListener implements android.content.DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The same list is built again here, so which maps to the same name as long as the
			// history names have not changed since the dialog opened.
			ArrayList<String> setContentsList = UserInfoDB.getHistoryNameList();
			setContentsList.add(0, getResources().getString(R.string.STRING_ALL));
			String labelText;
			// Choosing index 0 shows the all-plus text on the label, the marker the clear listener
			// checks for.
			if(which == 0) {
				labelText = getResources().getString(R.string.STRING_ALL_PLUS);
			}
			else {
				labelText = setContentsList.get(which);
			}
			((TextView)findViewById(R.id.ContentsName)).setText(labelText);
			
			// For example, which 2 sets the filter to the second history name; which 0 clears the
			// filter to the empty string.
			if(which == 0) {
				contentsName = "";
			} else {
				contentsName = labelText;
			}
			
			setData();
		}
		
	}
	
}
