/*
 * Holds one search word with a semi-transparent fill paint, and turns that word's stored positions
 * on a page, read from ContentsDB for the current book, into Android Rects for drawing.
 */
package reader2;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import db.ContentsDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class HilightInfo {
	public String word;
	public Paint paint;

	HilightInfo(String word) {
		// The word is trimmed before it becomes the lookup key in getRect.
		this.word = word.trim();
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#88FFFF00"));

	}

	public ArrayList<Rect> getRect(int page) {
		List<HashMap<String, String>> rectRows = ContentsDB.getWordRect(PDFInfo.isbn, Integer.toString(page), word);
		ArrayList<Rect> rects = new ArrayList<Rect>();
		for (HashMap<String, String> rect : rectRows) {
			int x = Integer.parseInt(rect.get("X"));
			int y = Integer.parseInt(rect.get("Y"));
			int width = Integer.parseInt(rect.get("Width"));
			int height = Integer.parseInt(rect.get("Height"));
			// Rows hold an origin and a size, but Rect takes edges: X=10, Width=30 gives left 10,
			// right 40. A missing or non-numeric field makes parseInt throw.
			rects.add(new Rect(x, y, x + width, y + height));
		}
		return rects;
	}
}
