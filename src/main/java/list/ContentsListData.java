/*
 * Holds one contents row: an optional bitmap, a title and a map of string fields, whose "pkey"
 * entry DownloadListArrayAdapter uses to build an icon address.
 */
package list;

import android.graphics.Bitmap;

import java.util.HashMap;

public class ContentsListData {
	public Bitmap bmp;
	public String title;
	public HashMap<String, String> map;
	
	
	public ContentsListData(Bitmap bmp, String title, HashMap<String, String> map) {
		this.bmp = bmp;
		this.title = title;
		this.map = map;
	}
}
