/*
 * Highlights search words on a page as translucent yellow rectangles. setData loads word
 * rectangles from ContentsDB for a left page and, when different, a right page; calcRect maps them
 * to screen coordinates using the image offset and scale; onDraw paints the last computed list.
 * calcRect must run after setData, and this view does not invalidate itself.
 */
package reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.widget.ImageView;

import db.ContentsDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WordRectView extends ImageView {

	/**
	 * Hits for lPage and for rPage; rList is filled only when the two pages differ. Each map holds
	 * X, Y, Width and Height as strings in page coordinates.
	 */
	private List<HashMap<String, String>> lList = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> rList = new ArrayList<HashMap<String, String>>();
	/**
	 * Screen rectangles that calcRect rebuilds from scratch and onDraw paints.
	 */
	private List<Rect> allRectList = new ArrayList<Rect>();

	private Paint wordPaint;

	/**
	 * Stays -1 until setData runs.
	 */
	private int lPage = -1;

	protected LinkViewListener listener;

//===============================================
//ペイント設定
//===============================================
	private void setInitPaint() {
		wordPaint = new Paint();
		wordPaint.setStyle(Paint.Style.FILL);
		// The ARGB value gives yellow with alpha 0x88, so the text stays visible underneath.
		wordPaint.setColor(Color.parseColor("#88ffff00"));
	}
	
//===============================================
//描画
//===============================================
	protected void onDraw(Canvas canvas) {
		for (Rect rect : allRectList) {
			canvas.drawRect(rect, wordPaint);
		}
	}

//===============================================
//データセット
//	lPage、rPageにページ番号をセットする
//	同ページの場合はlPage==rPageとする
//===============================================
	public void setData(String bookID, int lPage, int rPage, String[] words) {
		// Earlier hits are cleared, and each word adds its own matches, so a word listed twice
		// gives duplicate rectangles.
		lList.clear();
		rList.clear();
		this.lPage = lPage;
		for (String w : words) {
			lList.addAll(ContentsDB.getWordRect(bookID, Integer.toString(lPage), w));
			if (lPage != rPage)
				rList.addAll(ContentsDB.getWordRect(bookID, Integer.toString(rPage), w));
		}
	}

//===============================================
//レクトの算出
//	単ページの場合はpageNoで左右を判断
//	見開きの場合はopen値で画面左右を判断
//	見開きの場合、右ページのX座標には<orgWidth>を加算する
//===============================================
	public void calcRect(Point nowPoint, float scaleX, float scaleY, boolean open, int pageNo, float orgWidth) {
		allRectList.clear();
		if (!open) {
			List<HashMap<String, String>> tl;

			// Any pageNo other than lPage uses rList, which is empty when lPage == rPage.
			if (pageNo == lPage)
				tl = lList;
			else
				tl = rList;

			for (HashMap<String, String> map : tl) {
				// Example: X 100, scaleX 1.5 and nowPoint.x -40 give lx 110, and Width 20 gives lw
				// 30; the int casts drop the fractions.
				int lx = (int)((Float.parseFloat(map.get("X")) * scaleX) + nowPoint.x);
				int ly = (int)((Float.parseFloat(map.get("Y")) * scaleY) + nowPoint.y);
				int lw = (int)(Float.parseFloat(map.get("Width")) * scaleX);
				int lh = (int)(Float.parseFloat(map.get("Height")) * scaleY);

				allRectList.add(new Rect(lx, ly, lx + lw, ly + lh));
			}
		} else {
			for (HashMap<String, String> map : lList) {
				int lx = (int)((Float.parseFloat(map.get("X")) * scaleX) + nowPoint.x);
				int ly = (int)((Float.parseFloat(map.get("Y")) * scaleY) + nowPoint.y);
				int lw = (int)(Float.parseFloat(map.get("Width")) * scaleX);
				int lh = (int)(Float.parseFloat(map.get("Height")) * scaleY);

				allRectList.add(new Rect(lx, ly, lx + lw, ly + lh));
			}
			for (HashMap<String, String> map : rList) {
				// Right-page hits are shifted right by orgWidth so they land on the right half of
				// the spread.
				int lx = (int)((Float.parseFloat(map.get("X")) * scaleX) + nowPoint.x + orgWidth);
				int ly = (int)((Float.parseFloat(map.get("Y")) * scaleY) + nowPoint.y);
				int lw = (int)(Float.parseFloat(map.get("Width")) * scaleX);
				int lh = (int)(Float.parseFloat(map.get("Height")) * scaleY);

				allRectList.add(new Rect(lx, ly, lx + lw, ly + lh));
			}
		}
	}

//===============================================
//コンストラクタ
//===============================================
	public WordRectView(Context context) {
		super(context);

		setInitPaint();
	}
}
