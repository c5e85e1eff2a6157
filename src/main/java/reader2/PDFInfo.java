/*
 * Static holder for the book that is currently open; setInfo loads its metadata, page sizes and
 * titles, page file list, spread setting and sticky notes, and the other methods read these
 * fields. Pages are addressed either by page number or by pager fragment index: setSpread decides
 * whether a fragment holds one page or a two-page spread, and isLeft reverses the fragment order.
 * A local history stack of isbn/page pairs and the current search highlight are also kept here.
 * setInfo must run before any conversion or title lookup, since these read the shared fields.
 */
package reader2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import common.Common;
import common.Define;

import db.ContentsDB;
import db.UserInfoDB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import reader.ReaderCommon;

public class PDFInfo {

	public static int toc;
	/**
	 * When true, fragment indices run in reverse page order.
	 */
	public static boolean isLeft;
	public static int pageMax;
	/**
	 * Number of pager fragments, derived from pageMax in setSpread.
	 */
	public static int fragmentPageMax;

	public static String isbn;

	public static int related;
	public static boolean isLink = true;
	public static ArrayList<Pages> pageInfoArray;
	/**
	 * Holds entries such as '<page>.png'; an entry's position selects the ADDRESS.DAT record that
	 * PDFUtil.getBitmap reads.
	 */
	public static ArrayList<String> fileList;
	public static boolean isSpread;

	/**
	 * ローカルヒストリの項目クラス
	 *
	 */
	public static class LocalHistory {
		public String isbn;
		public int page;
		
		LocalHistory(String isbn, int page) {
			this.isbn = isbn;
			this.page = page;
		}
	}
	/**
	 * Used as a stack: addLocalHistory pushes, and getLocalHistory reads or pops the last entry.
	 */
	public static ArrayList<LocalHistory> historys = new ArrayList<LocalHistory>();

	/**
	 * 付箋リスト
	 */
	public static List<HashMap<String, String>> stickys;

	/**
	 * 2ページビュー時のページクラス
	 *
	 */
	public static class SpreadPage {

		public boolean isSingle = false;
		public int left;
		public int right;
		public int page;

		/**
		 * Two-page constructor; page stays 0.
		 */
		SpreadPage(int left, int right) {
			this.left = left;
			this.right = right;
		}

		/**
		 * Single-page constructor; left and right stay 0.
		 */
		SpreadPage(int num) {
			isSingle = true;
			this.page = num;
		}
	}
	
	/**
	 * 読み込んだPDFのページリストの読み込みクラス
	 *
	 */
	public static class Pages {
		public String nombre;
		public String title;
		public int w;
		public int h;
		
		Pages(HashMap<String,String> map) {
			this.nombre = map.get("Nombre");
			this.title = map.get("Title");
			// Width and Height must be numeric strings, or the constructor throws
			// NumberFormatException.
			this.w = Integer.parseInt(map.get("Width"));
			this.h = Integer.parseInt(map.get("Height"));
		}
	}

	/**
	 * 渡されたISBNからライブラリ情報を取得
	 *
	 * @param c
	 *            コンテキスト
	 * @param isbn
	 *            ISBN
	 */
	public static void setInfo(Context c, String isbn) {
		PDFInfo.isbn = isbn;

		HashMap<String,String> map = ContentsDB.getInfo(isbn);
		toc = Integer.parseInt(map.get("Toc"));
		related = Integer.parseInt(map.get("Related"));
		// LeftFlg must be present; only the exact string 'true' sets isLeft.
		isLeft = map.get("LeftFlg").equals("true");
		pageMax = ContentsDB.getPageCount(isbn);
		
		// ページ情報を格納
		List<HashMap<String, String>> pageList = ContentsDB.getPageInfo(isbn);
		pageInfoArray = new ArrayList<Pages>();
		for (HashMap<String,String> s : pageList) {
			pageInfoArray.add(new Pages(s));
		}

		fileList = UserInfoDB.getLineNumber(isbn);
		// When the user database has no list for this book, the list is read from LINENUMBER.DAT;
		// if that read fails, the empty list stays in place.
		if (0 == fileList.size()) {
			try {
				fileList = ReaderCommon.loadLineNumber(Define.SD_ROOT_DIR + Common.getMD5Str(isbn) + "/LINENUMBER.DAT");
			} catch (IOException ignore) {
			}
		}
		// Must come after pageMax is set, because setSpread derives fragmentPageMax from it.
		setSpread(c);
		loadSticky();			// Stickys Load
	}
	
	public static void loadSticky() {
		String userId = UserInfoDB.getName(PDFInfo.isbn);
		PDFInfo.stickys = UserInfoDB.getStickysPage(userId, "");
	}
	
	public static void setSpread(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Spread defaults to on, but it only takes effect when the display is wider than it is
		// tall.
		boolean spread = sp.getBoolean("Spread", true);
		if (spread) {
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			isSpread = (display.getWidth() > display.getHeight()) ? true : false;
		} else {
			isSpread = false;        				
		}
		if (isSpread) {
			// Page 1 stands alone and the rest pair up, e.g. pageMax 10 gives 6 fragments and
			// pageMax 9 gives 5.
			fragmentPageMax = (pageMax / 2) + 1;
		} else {
			fragmentPageMax = pageMax;
		}
	}

	public static int pageToFragmentIdx(int idx) {
		// Halving rounds half up, e.g. 1 and 2 both give 1, while 0 stays 0; the result is then
		// reversed when isLeft.
		if (isSpread) idx = Math.round((float)idx / 2);
		return (isLeft) ? fragmentPageMax - 1 - idx : idx;
	}
	
	public static int fragmentIdxToPage(int page) {
		if (isLeft) {
			if (!isSpread) {
				page = (fragmentPageMax - 1) - page;
			} else {
				// In mirrored spread mode, the last fragment is the first page. For example, with
				// pageMax 10 (6 fragments), fragment 1 gives (6 - 1 - 1) * 2 - 1 = 7.
				if (fragmentPageMax - 1 == page) return 0;
				page = ((fragmentPageMax - 1 - page) * 2) - 1;
			}
		} else {
			if (0 == page) return 0;
			// In spread mode fragment n starts at 2n - 1, e.g. fragment 3 gives 5.
			if (isSpread) page = (page * 2) - 1;
		}
		return page;
	}
	
	public static SpreadPage getSpreadPage(int idx) {
		// In mirrored order the index is flipped first, e.g. with 6 fragments index 1 becomes 4.
		idx = (isLeft) ? -(idx - (fragmentPageMax - 1)) : idx;
		SpreadPage sPage;
		if (idx == 0) {
			sPage = new SpreadPage(1);
		} else if (pageMax % 2 == 0 && idx == fragmentPageMax - 1) {
			sPage = new SpreadPage(pageMax);			
		} else {
			// Other fragments hold pages 2n and 2n + 1, swapped between left and right when
			// isLeft, e.g. n 2 gives 4 and 5.
			sPage = (isLeft) ? new SpreadPage((idx * 2) + 1, idx * 2) : new SpreadPage(idx * 2, (idx * 2) + 1);
		}
		return sPage;
	}
	
	/**
	 * ページに表示されるタイトルと、PageNoを取得する
	 * @param pageNo
	 * @return [タイトル] p.[PageNo]
	 */
	public static String getPageTitle(int pageNo) {
		// pageNo indexes pageInfoArray directly and must be in range.
		Pages p = pageInfoArray.get(pageNo);
		return p.title + " p." + p.nombre;
	}

	/**
	 * ローカルヒストリに現在のisbnと、pageを追加する。
	 * @param _page
	 */
	public static void addLocalHistory(int _page) {
		// Peeks at the last entry without removing it, so the same book and page is not pushed
		// twice in a row.
		LocalHistory history = getLocalHistory(false);

		if( null == history 
			|| !history.isbn.equals(PDFInfo.isbn)
			|| history.page != _page ){
			historys.add(new LocalHistory(PDFInfo.isbn, _page));
		}
	}
	
	/**
	 * ヒストリーの最後のデータを取得
	 * @param _isRemove trueなら削除
	 * @return 最後のLocalHistory、なければnull
	 */
	public static LocalHistory getLocalHistory(boolean _isRemove) {
		if (0 == historys.size()) {
			return null;
		}
		
		LocalHistory data = historys.get(historys.size() - 1);
		if (_isRemove) {
			historys.remove(historys.size() - 1);
		}
		return data;
	}

	public static HilightInfo hilightInfo = null;

	public static void setHilight(String word) {
		// A null or empty word keeps the previous highlight.
		if (word == null || word.equals(""))
			return;

		hilightInfo = new HilightInfo(word);
	}

	public static boolean isHilight() {
		if (null == hilightInfo)
			return false;

		else if (hilightInfo.word == null || hilightInfo.word.equals(""))
			return false;

		return true;
	}
}
