/*
 * Builds the hit area and paint for one link row. Page, url and word are always read, but rect and
 * paint stay null when the url is empty or starts with "launcher".
 */
package reader2;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.HashMap;

class LinkRect {
	public Rect rect = null;
	public int page;
	public String url, word;
	public Paint paint;

	LinkRect(HashMap<String, String> link, int offset) {
		page = Integer.parseInt(link.get("Page"));
		url = link.get("Url");
		word = link.get("Word");
		if (url == null || url.equals(""))
			return;
		if (url.startsWith("launcher"))
			return;
		rect = new Rect();
		int x = Integer.parseInt(link.get("X"));
		int y = Integer.parseInt(link.get("Y"));
		int width = Integer.parseInt(link.get("Width"));
		int height = Integer.parseInt(link.get("Height"));
		// The offset moves the box sideways, e.g. onto the right page of a spread: x=50,
		// offset=600, width=20 gives left 650, right 670.
		rect.set(x + offset, y, x + offset + width, y + height);
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		// Movie and audio links get a red tint and all others a blue one.
		if (url.startsWith("movie") || url.startsWith("audio"))
			paint.setColor(Color.parseColor("#22FF0000"));
		else
			paint.setColor(Color.parseColor("#220000FF"));
	}
}
