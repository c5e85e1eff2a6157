/*
 * Shows an information menu for the content named by the static PDFInfo.isbn and opens the screen
 * for the entry tapped. onCreate wires the click listener, titles the screen with the content name
 * from UserInfoDB and fills the list through setData. The list has license and version entries,
 * plus a code search entry for three particular ISBN values. listItemClicked reads the tapped
 * row's id back from the adapter and passes the ISBN and content name on as extras, so
 * PDFInfo.isbn must be set before this activity starts.
 */
package com.zalratec.m2plus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import common.Common;

import db.UserInfoDB;

import java.util.ArrayList;
import java.util.List;

import list.SimpleListArrayAdapter;
import list.SimpleListData;

import reader2.PDFInfo;

import setting.Version;

public class About extends Activity
{
	/**
	 * Ids stored in each SimpleListData and matched in listItemClicked; they name the entry, not
	 * its row position.
	 */
	private static final int ABOUT_LICENSE = 0;
	private static final int ABOUT_VERSION = 1;
	private static final int ABOUT_CODE_SEARCH = 2;

	private List<SimpleListData> listData = new ArrayList<SimpleListData>();
	private ListView listView;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// On a failed storage check onCreate returns before the layout is set, so listView stays
		// null and setData never runs.
		if(Common.SDMountCheck(this) == false) return;
		setContentView(R.layout.about);
		
		listView = (ListView) findViewById(R.id.List);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			listItemClicked(position);
    		}});
    	String contentsName = UserInfoDB.getName(PDFInfo.isbn);
    	((TextView)findViewById(R.id.Title)).setText(contentsName);
    	setData();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		Common.fullScreenSetting(this);
		super.onStart();
	}

	private void setData(){
		listData.isEmpty();
		listData.add(new SimpleListData(
			R.drawable.ic_menu_info_details
			, ABOUT_LICENSE
			, getString(R.string.AboutText1)
		));
		listData.add(new SimpleListData(
			R.drawable.ic_menu_info_details
			, ABOUT_VERSION
			, getString(R.string.AboutText2)
		));
		//特定のISBNの場合にメニュー「コード検索」表示
		if((PDFInfo.isbn.equals("9784840742023")) || (PDFInfo.isbn.equals("9784840742894")) || (PDFInfo.isbn.equals("9784840744768"))){
			// Added last, so for those three ISBN values it is row 2; for any other content the
			// list has two rows.
			listData.add(new SimpleListData(
				R.drawable.ic_menu_info_details
				, ABOUT_CODE_SEARCH
				, getString(R.string.AboutText3)
			));
		}
		
		SimpleListArrayAdapter adapter = new SimpleListArrayAdapter(this, R.layout.list_simple, listData);
		listView.setAdapter(adapter);
		
	}
	/**
	 * リストがクリックされました
	 * @param position
	 */
    private void listItemClicked(int position){
    	Intent intent = null;
    	SimpleListData data = (SimpleListData)(listView.getItemAtPosition(position));
		// Switching on data.id instead of position keeps the mapping right whatever the row order;
		// an unmatched id leaves intent null and nothing starts.
		switch(data.id){
			case ABOUT_LICENSE: // ライセンス
				intent = new Intent(About.this, License.class);
				break;
			case ABOUT_VERSION: // バージョン
				intent = new Intent(About.this, Version.class);
				intent.putExtra("ISBN", PDFInfo.isbn);
				break;
			case ABOUT_CODE_SEARCH: // コード検索
				intent = new Intent(About.this, CodeSearchSetting.class);
				intent.putExtra("ISBN", PDFInfo.isbn);
				break;
		}
		
		if(intent != null){
			// The name is looked up again here and sent with every target as the ContentsName
			// extra, which CodeSearchSetting uses for its title.
			String contentsName = UserInfoDB.getName(PDFInfo.isbn);
			intent.putExtra("ContentsName", contentsName);
			startActivity(intent);
		}
		
	}
}
