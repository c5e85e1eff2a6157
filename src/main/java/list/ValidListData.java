/*
 * Holds one app row: an icon bitmap, an app id and name, a valid flag and a checked flag, which
 * ValidListArrayAdapter turns into the row's icons.
 */
package list;

import android.graphics.Bitmap;

public class ValidListData {
	public Bitmap bmp;
	public String appID;
	public String appName;
	public boolean valid;
	public boolean check;
	
	
	public ValidListData(Bitmap bmp, String appID, String appName, boolean valid, boolean check) {
		this.bmp = bmp;
		this.appID = appID;
		this.appName = appName;
		this.valid = valid;
		this.check = check;
	}
}
