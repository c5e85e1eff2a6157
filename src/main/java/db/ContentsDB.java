/*
 * Runs read-only lookups against a per-book SQLite database: index and full-text search,
 * related-word lookups, and queries for pages, links, word rectangles, movies and keywords. Each
 * public query wraps its work in initDB and finishDB. These two share one static connection,
 * guarded by a lock and a count of open users. The file is passed to Common.xorDecodeDB when the
 * count rises from zero, and to Common.xorEncodeDB after closing when it falls back to zero.
 * Results come back as strings in lists or maps keyed by column-like names, and they are empty
 * when no row matches.
 */
package db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;

import common.Common;
import common.Define;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ContentsDB {

	/**
	 * Monitor that serializes every change to db and openCnt in initDB and finishDB.
	 */
	private static final Object lock = new Object();

	/**
	 * Only one connection exists at a time; initDB hands back this same object whenever openCnt is
	 * already above zero.
	 */
	private static SQLiteDatabase db;

	/**
	 * Number of initDB calls not yet balanced by finishDB; the connection is open exactly while
	 * this is above zero.
	 */
	private static int openCnt = 0;

	/**
	 * Matches the trimmed word and its Common.convKana form anywhere inside Related.Words, joins
	 * to Page for page number, nombre and title, and returns at most 25 rows ordered by page.
	 */
	public static List<HashMap<String, String>> indexSearch(String book_id,
			String book_name, String word) {
		List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		Cursor curR;

		SQLiteDatabase database = initDB(book_id);

		word = Common.trimUni(word);
		String word_kana = Common.convKana(word);

		// 一致検索
		String[] query;
		// Both terms are wrapped in % for a substring match, e.g. "abc" binds "%abc%"; a % or _
		// typed by the user also acts as a LIKE wildcard because it is not escaped.
		query = new String[] { "%" + word + "%", "%" + word_kana + "%" };
		curR = database
				.rawQuery(
						"SELECT P.Page, P.Nombre, P.Title, R.Words FROM Related AS R LEFT JOIN Page AS P ON R.Nombre=P.Nombre WHERE R.Words LIKE ? OR R.Words LIKE ? order by P.Page limit 25",
						query);

		// 設定追加
		if (curR.moveToFirst()) {
			do {
				HashMap<String, String> map = new HashMap<String, String>();

				map.put("ISBN", book_id);
				map.put("Name", book_name);
				map.put("Page", String.valueOf(curR.getInt(0)));
				map.put("Nombre", curR.getString(1));
				map.put("Title", curR.getString(2));
				map.put("Words", curR.getString(3));

				result.add((HashMap<String, String>) map.clone());

			} while (curR.moveToNext());

		}
		// The cursor is closed before finishDB because finishDB may close the connection it reads
		// from.
		curR.close();

		finishDB(book_id);

		return result;
	}

	/**
	 * Builds an FTS MATCH expression from every space-separated term, then cuts each hit's
	 * sentence to an excerpt of at most 120 characters starting at the last term.
	 */
	public static List<HashMap<String, String>> fullTextSearch(String book_id,
			String book_name, String word) {
		List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

		SQLiteDatabase database = initDB(book_id);

		word = Common.trimUni(word);
		String[] arrWord = word.split("[ 　]+");

		String strWords = "";
		String matchWord;
		String wordKatakana;
		for (String strWord : arrWord) {
			matchWord = strWord;
			wordKatakana = Common.convKana(matchWord);

			// For input "x y" this builds " x OR kx OR zx y OR ky OR zy", where kx and zx are the
			// convKana and convZenkaku forms; in SQLite FTS syntax, OR binds tighter than the
			// implicit AND between groups, so a row must match some form of every term.
			strWords += " " + matchWord + " OR " + wordKatakana + " OR "
					+ Common.convZenkaku(matchWord);
		}
		// 全文検索
		String[] query = new String[] { strWords };

		// rawQuery に強制的にバインド引数をつけている
		Cursor curR = database
				.rawQuery(
						"select F.Page, P.Nombre, P.Title, F.Sentence from FullText F, Page P WHERE F.Page = P.Page and F.Words match ? order by P.Page limit 25",
						query);

		// 設定追加
		try {
			// Failures raised while rows are fetched land in the catch below, which releases the
			// cursor and connection before rethrowing.
			if (curR.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<String, String>();

					map.put("ISBN", book_id);
					map.put("Name", book_name);
					map.put("Page", String.valueOf(curR.getInt(0)));
					map.put("Nombre", curR.getString(1));
					map.put("Title", curR.getString(2));

					String sentence = curR.getString(3);
					// The search runs on an uppercased copy, and the offsets found there are
					// applied to the original sentence; that holds while uppercasing keeps the
					// string's length.
					String sUpper = sentence.toUpperCase();
					// 大文字小文字を区別せずに最後の単語の位置を検索
					matchWord = arrWord[arrWord.length - 1];

					// Only the last term positions the excerpt, even when several were entered.
					String sMatchWord = matchWord.toUpperCase();
					int s = sUpper.indexOf(sMatchWord);

					if(s == -1){
						// 一致しない場合 カナ変換で検索
						sMatchWord = Common.convKana(matchWord);
						// The kana form is searched as returned by convKana, without uppercasing.
						s = sUpper.indexOf(sMatchWord);
					}

					if (s == -1) {
						// 一致しない場合 全角化で検索
						sMatchWord = Common.convZenkaku(matchWord);
						s = sUpper.indexOf(sMatchWord);
					}

					// The row matched on an earlier term or in a form not found here, so the
					// excerpt starts at the beginning and the raw last term is reported as
					// matchWord.
					if (s == -1) {
						// 文中に無い場合（前の単語で一致）は文頭から、入力した単語で強調
						s = 0;
						sMatchWord = "";
					}

					// Example: for a 300-character sentence with s = 50, the excerpt is characters
					// 50 to 169; for a 100-character sentence, it is characters 50 to the end, 50
					// characters.
					if (sentence.length() > (s + 120)) {
						sentence = sentence.substring(s, s + 120);
					} else {
						sentence = sentence.substring(s);
					}

					map.put("Sentence", sentence);
					// When a form was found, matchWord is taken from the excerpt itself, so it
					// keeps the sentence's own case: searching "abc" in "xx ABC def" gives excerpt
					// "ABC def" and matchWord "ABC".
					map.put("matchWord", sMatchWord.length() > 0 ? sentence.substring(0,sMatchWord.length()) : matchWord);

					result.add((HashMap<String, String>) map.clone());

				} while (curR.moveToNext());

			}
		} catch (RuntimeException e) {
			// 検索に失敗した本も閉じてから呼び出し元へ
			curR.close();
			// Balances the initDB above so openCnt does not stay raised after a failed search.
			finishDB(book_id);
			throw e;
		}
		curR.close();

		finishDB(book_id);

		return result;
	}

	/**
	 * Returns the Words of the first FullText row for the page, split on single spaces; with no
	 * row, "" splits into one empty string, so the list then holds one empty entry.
	 */
	public static ArrayList<String> fullTextWordSearch(String book_id, String page) {
		ArrayList<String> result = new ArrayList<String>();

		SQLiteDatabase database = initDB(book_id);
		Cursor c = database.rawQuery("select Words from FullText where Page = ?", new String[] { page }); //$NON-NLS-1$
		String words = "";
		if (c.moveToFirst()) {
			words = c.getString(0);
		}
		String[] arrWord = words.split(" ");
		if (arrWord.length > 0) {
			result = new ArrayList<String>(Arrays.asList(arrWord));
		}
		c.close();

		finishDB(book_id);

		return result;
	}

	public static boolean isFullText(String book_id) {
		boolean ret = false;

		SQLiteDatabase database = initDB(book_id);

		// count(Page) always returns exactly one row, so this is true when any FullText row has a
		// non-null Page.
		Cursor c = database.rawQuery("select count(Page) from FullText limit 1", null); //$NON-NLS-1$

		if (c.moveToFirst()) {
			int cnt = c.getInt(0);
			if (cnt > 0) {
				ret = true;
			}
		}
		c.close();

		finishDB(book_id);
		return ret;
	}

	/**
	 * True only when the first row SQLite returns has an Id above zero; with no ORDER BY, which
	 * row comes first is left to SQLite.
	 */
	public static boolean isRelated(String book_id) {
		boolean ret = false;

		SQLiteDatabase database = initDB(book_id);
		Cursor c = database.rawQuery("select Id from Related limit 1", null); //$NON-NLS-1$

		if (c.moveToFirst()) {
			int id = c.getInt(0);
			if (id > 0) {
				ret = true;
			}
		}
		c.close();

		finishDB(book_id);

		return ret;
	}

	/**
	 * Exact, case-sensitive equality on Words; any matching row gives true.
	 */
	public static boolean isRelatedWords(String book_id, String word) {
		boolean ret = false;

		SQLiteDatabase database = initDB(book_id);
		Cursor c = database
				.rawQuery("select Id from Related where Words = ?", new String[] { word }); //$NON-NLS-1$

		if (c.moveToFirst()) {
			ret = true;
		}
		c.close();

		finishDB(book_id);

		return ret;
	}

	/**
	 * Words linked to the nombre of the given page, in Id order; the subquery resolves the page
	 * number to its nombre.
	 */
	public static ArrayList<String> getRelatedWordsList(String book_id,
			String page) {
		SQLiteDatabase database = initDB(book_id);

		Cursor c = database
				.rawQuery(
						"select Words from Related where Nombre = (select Nombre from Page where Page = ?) order by Id", //$NON-NLS-1$
						new String[] { page });
		ArrayList<String> result = new ArrayList<String>();
		if (c.moveToFirst()) {
			do {
				result.add(c.getString(0));
			} while (c.moveToNext());
		}
		c.close();

		finishDB(book_id);

		return result;
	}

	/**
	 * Finds up to 10 pages whose Related words equal any word in rw_list, in page order, with the
	 * same map keys as indexSearch.
	 */
	public static ArrayList<HashMap<String, String>> getRelatedPageList(
			String book_id, String book_name, ArrayList<String> rw_list) {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

		// Related値が空の場合はすぐにreturnする
		HashMap<String, String> info = getInfo(book_id);
		// getInfo opens and releases the connection on its own before initDB below, and a missing
		// or empty Related value skips the query entirely.
		if (info.get("Related") == null || info.get("Related").equals("")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return result;

		SQLiteDatabase database = initDB(book_id);

		Cursor c = null;

		// rw_list must hold at least one word, because each branch's clause always has at least
		// one placeholder.
		if (rw_list.size() == 1) {
			String sql = "select P.Page, P.Nombre, P.Title, R.Words from Related as R, Page as P where R.Nombre = P.Nombre and @Words@ order by P.Page LIMIT 10";
			sql = sql.replaceAll("@Words@", "R.Words = ?");

			c = database.rawQuery(sql, new String[] { rw_list.get(0) });

		} else {
			String words;
			ArrayList<String> rw_list_tmp = new ArrayList<String>();
			// Only the first 500 words are kept, which bounds the number of bind parameters in the
			// OR chain.
			if (rw_list.size() > 500) {
				for (int i = 0; i < 500; i++) {
					if (i >= rw_list.size())
						break;
					rw_list_tmp.add(rw_list.get(i));
				}
				rw_list = rw_list_tmp;
			}

			// Example: three words produce "(R.Words = ? or R.Words = ? or R.Words = ? )", bound
			// in list order.
			words = "(R.Words = ? ";

			for (int i = 1; i < rw_list.size(); i++) {
				words += "or R.Words = ? ";
			}
			words += ")";

			String sql = "select P.Page, P.Nombre, P.Title, R.Words from Related as R, Page as P where R.Nombre = P.Nombre and @Words@ order by P.Page LIMIT 10";
			sql = sql.replaceAll("@Words@", words);

			c = database.rawQuery(sql, rw_list.toArray(new String[] {}));
		}

		if (c != null) {
			if (c.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("ISBN", book_id); //$NON-NLS-1$
					map.put("Name", book_name); //$NON-NLS-1$
					map.put("Page", String.valueOf(c.getInt(0))); //$NON-NLS-1$
					map.put("Nombre", c.getString(1)); //$NON-NLS-1$
					map.put("Title", c.getString(2)); //$NON-NLS-1$
					map.put("Words", c.getString(3)); //$NON-NLS-1$

					result.add((HashMap<String, String>) map.clone());
				} while (c.moveToNext());
			}
		}
		c.close();

		finishDB(book_id);

		return result;
	}

	/**
	 * Reads the first Info row; with no row, the map is empty, so get returns null, as
	 * getRelatedPageList checks.
	 */
	public static HashMap<String, String> getInfo(String book_id) {
		SQLiteDatabase database = initDB(book_id);
		Cursor c = database.rawQuery("select Toc, Related, LeftFlg from Info", //$NON-NLS-1$
				null);

		HashMap<String, String> result = new HashMap<String, String>();
		if (c.moveToFirst()) {
			result.put("Toc", c.getString(0)); //$NON-NLS-1$
			result.put("Related", c.getString(1)); //$NON-NLS-1$
			result.put("LeftFlg", c.getString(2)); //$NON-NLS-1$
		}
		c.close();

		finishDB(book_id);

		return result;
	}

	/**
	 * All stored rectangles for an exact word on one page, with each coordinate returned as the
	 * column's text.
	 */
	public static List<HashMap<String, String>> getWordRect(String book_id, String page,
			String word) {

		List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

		SQLiteDatabase database = initDB(book_id);
		Cursor c = database
				.rawQuery(
						"select X, Y, Width, Height from WordRect where Page = ? and Word = ?", //$NON-NLS-1$
						new String[] { page, word });
		if (c.moveToFirst()) {
			do {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("X", c.getString(0)); //$NON-NLS-1$
				map.put("Y", c.getString(1)); //$NON-NLS-1$
				map.put("Width", c.getString(2)); //$NON-NLS-1$
				map.put("Height", c.getString(3)); //$NON-NLS-1$
				result.add((HashMap<String, String>) map.clone());
			} while (c.moveToNext());
		}
		c.close();
		finishDB(book_id);
		return result;
	}

	/**
	 * This method is also synchronized on the class monitor. Links whose Url starts with
	 * "launcher" are excluded.
	 */
	public synchronized static List<HashMap<String, String>> getLink(String book_id, String page) {
		List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase database = initDB(book_id);

		Cursor c = database.rawQuery("select Id, Page, X, Y, Width, Height, Url, Word from Link where Page = ? AND Url NOT LIKE 'launcher%'",
				new String[] { page });
		if (c.moveToFirst()) {
			do {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Id", Integer.toString(c.getInt(0)));
				map.put("Page", Integer.toString(c.getInt(1)));
				map.put("X", c.getString(2));
				map.put("Y", c.getString(3));
				map.put("Width", c.getString(4));
				map.put("Height", c.getString(5));
				map.put("Url", c.getString(6));
				map.put("Word", c.getString(7));

				result.add((HashMap<String, String>) map.clone());
			} while (c.moveToNext());
		}
		c.close();
		finishDB(book_id);
		return result;
	}

	public static HashMap<String, String> getNextMovie(String book_id, String id) {
		// Nearest link after id whose Url contains "movie" anywhere, found as the smallest greater
		// Id.
		String sql = "select Id, Url from Link where Id > ? and Url like '%movie%' order by Id limit 1";
		return getMoveMovie(book_id, id, sql);
	}

	public static HashMap<String, String> getPrevMovie(String book_id, String id) {
		// Descending order makes limit 1 pick the largest Id below the given one.
		String sql = "select Id, Url from Link where Id < ? and Url like '%movie%' order by Id desc limit 1";
		return getMoveMovie(book_id, id, sql);
	}

	/**
	 * Runs one of the two queries above with id bound as its single parameter; the map is empty
	 * when no movie lies in that direction.
	 */
	public static HashMap<String, String> getMoveMovie(String book_id, String id, String sql) {
		SQLiteDatabase database = initDB(book_id);
		HashMap<String, String> result = new HashMap<String, String>();
		Cursor c = database.rawQuery(sql, new String[] { id });
		if (c.moveToFirst()) {
			result.put("Id", Integer.toString(c.getInt(0)));
			result.put("Url", c.getString(1));
		}
		c.close();
		finishDB(book_id);
		return result;
	}

	public static HashMap<String, String> getPageInfo(String book_id, String page) {
		HashMap<String, String> result = new HashMap<String, String>();
		SQLiteDatabase database = initDB(book_id);
		Cursor c = database.rawQuery(
						"select Nombre, Title, Width, Height from Page where Page = ?", //$NON-NLS-1$
						new String[] { page });
		if (c.moveToFirst()) {
			result.put("Nombre", c.getString(0)); //$NON-NLS-1$
			result.put("Title", c.getString(1)); //$NON-NLS-1$
			result.put("Width", c.getString(2)); //$NON-NLS-1$
			result.put("Height", c.getString(3)); //$NON-NLS-1$
		}
		c.close();
		finishDB(book_id);
		return result;
	}

	/**
	 * isbnからnombreをpage番号に変換する
	 *
	 * @param book_id
	 * @param nombre
	 */
	public static int getNombreToPage(String book_id, String nombre) {
		// Stays 0 when no page has this nombre; the Page column is read as text and parsed as an
		// int.
		int page = 0;
		SQLiteDatabase database = initDB(book_id);
		Cursor cursor = database.rawQuery("SELECT Page FROM Page WHERE Nombre = ?",
				new String[] { nombre });

		if (cursor.moveToFirst()) {
			page = Integer.parseInt(cursor.getString(0));
		}

		cursor.close();

		finishDB(book_id);

		return page;
	}

	/**
	 * 全ページの情報をrowid順に取得する
	 *
	 * @param book_id
	 */
	public static ArrayList<HashMap<String, String>> getPageInfo(String book_id) {
		// Returns every page in rowid order; each map is fresh, so no copy is needed.
		SQLiteDatabase database = initDB(book_id);
		Cursor cursor = database.rawQuery(
				"SELECT Nombre,Title,Width,Height FROM Page ORDER BY rowid",
				null);
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		if (cursor.moveToFirst()) {
			do {
				HashMap<String, String> temp = new HashMap<String, String>();
				temp.put("Nombre", cursor.getString(0));
				temp.put("Title", cursor.getString(1));
				temp.put("Width", cursor.getString(2));
				temp.put("Height", cursor.getString(3));
				result.add(temp);
			} while (cursor.moveToNext());
		}
		cursor.close();
		finishDB(book_id);

		return result;
	}

	/**
	 * Joins MinRect with Page so the rectangle width (RectWidth) and the full page width (Width)
	 * come back together.
	 */
	public static HashMap<String, String> getMinRect(String book_id, int page) {
		HashMap<String, String> result = new HashMap<String, String>();

		SQLiteDatabase database = initDB(book_id);
		Cursor c = database
				.rawQuery(
						"select M.StartX, M.StartY, M.Width as RectWidth, P.Width from MinRect as M, Page as P where M.Page = P.Page and M.Page = ?",
						new String[] { String.valueOf(page) });
		if (c.moveToFirst()) {
			result.put("StartX", c.getString(0)); //$NON-NLS-1$
			result.put("StartY", c.getString(1)); //$NON-NLS-1$
			result.put("RectWidth", c.getString(2)); //$NON-NLS-1$
			result.put("Width", c.getString(3)); //$NON-NLS-1$
		}
		c.close();

		finishDB(book_id);

		return result;
	}

	public static int getPageCount(String book_id) {
		SQLiteDatabase database = initDB(book_id);
		int ret = 0;
		Cursor c = database.rawQuery("select count(Page) from Page", null);
		if (c.moveToFirst()) {
			ret = c.getInt(0);
		}
		c.close();

		finishDB(book_id);

		return ret;
	}

	/**
	 * 漢字またはカナに一致するキーワードのページと漢字を取得する
	 *
	 * @param book_id
	 * @param arg
	 */
	public static String[] getKeywordPage(String book_id, String arg) {
		// Default result when the table is missing or nothing matches: empty page and empty kanji.
		String[] result = { "", "" };

		SQLiteDatabase database = initDB(book_id);

		// The table check comes first, so a database without Keyword yields the empty pair instead
		// of a query error.
		if (!isExistTable(database, "Keyword")) {
			finishDB(book_id);
			return result;
		}

		// arg is compared with Kanji and its convKana form with Kana, both through SQLite lower(),
		// which by default folds only ASCII letters; the first matching row wins.
		String query = "SELECT Page,Kanji  FROM Keyword WHERE lower(Kanji) = lower(?) OR lower(Kana) = lower(?)";
		Cursor cursor = database.rawQuery(query, new String[] { arg,
				Common.convKana(arg) });
		if (cursor.moveToFirst()) {
			result[0] = String.valueOf(cursor.getInt(0));
			result[1] = cursor.getString(1);
		}

		cursor.close();

		finishDB(book_id);

		return result;
	}

	/**
	 * 与えられたtableNameに対応するテーブルの有無を調べる
	 */
	public static boolean isExistTable(SQLiteDatabase db, String tableName) {
		// sqlite_masterからSQLで扱える表の場所を指定
		String sql = "SELECT count(*) FROM sqlite_master WHERE type = 'table'"
				+ " AND name = ?";
		// Uses the connection it is given and opens nothing, so the caller must already hold it
		// through initDB.
		Cursor cursor = db.rawQuery(sql, new String[] { tableName });
		int result = -1;
		if (cursor.moveToFirst()) {
			// resultには指定した条件のrecord数が返ってくる。
			// 0かそれ以上である。
			result = cursor.getInt(0);
		}
		cursor.close();

		// 1以上の場合はtrueを、結果が無い場合はfalseを返す
		return (result > 0) ? true : false;
	}

	/**
	 * The path is built from the MD5 string of book_id under Define.SD_ROOT_DIR. Before FROYO, the
	 * connection opens a copy of that name in the app's internal databases directory, while
	 * xorDecodeDB still gets the SD path. Only the call that raises openCnt from zero decodes and
	 * opens the file.
	 */
	public static SQLiteDatabase initDB(String book_id) {
		String md5Path = Common.getMD5Str(book_id);
		String book_dir = md5Path + "/";
		String database = Define.SD_ROOT_DIR + book_dir + md5Path + ".db";

		String path = database;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			path = "/data/data/com.zalratec.m2plus/databases/"
					+ md5Path + ".db";
		}

		synchronized (lock) {
			if (openCnt == 0) {
				// 復号して開く
				try {
					Common.xorDecodeDB(database);
					db = SQLiteDatabase.openOrCreateDatabase(path, null);
				} catch (IOException e) {
					// 開けない本は数えずに呼び出し元へ
					throw new SQLiteException(database, e);
				}
			}
			openCnt++;
		}
		return db;
	}

	/**
	 * book_id is used only to rebuild the path for xorEncodeDB. The last balancing call closes the
	 * connection and then encodes the file; an IOException from encoding is ignored.
	 */
	public static void finishDB(String book_id) {
		String md5Path = Common.getMD5Str(book_id);
		String book_dir = md5Path + "/";
		String database = Define.SD_ROOT_DIR + book_dir + md5Path + ".db";

		synchronized (lock) {
			openCnt--;
			if (openCnt == 0) {
				// 閉じる＆暗号化
				try {
					db.close();
					Common.xorEncodeDB(database);
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * Sorts longer strings first: compare("abc", "a") returns 1 - 3 = -2, so "abc" comes before
	 * "a", and equal lengths compare as 0.
	 */
	public static class StringLenDescComparator implements Comparator<String> {

		@Override
		public int compare(String obj1, String obj2) {
			int len1 = obj1.length();
			int len2 = obj2.length();
			return len2 - len1;
		}
	}

}
