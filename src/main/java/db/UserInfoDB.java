/*
 * Stores and queries per-user reading data in a local SQLite file through static methods: a
 * content list ordered by a Sort column, reading history capped at 100 rows, sticky notes with
 * positions and timestamps, a single account row, and per-ISBN lists of image strings. The nested
 * helper creates or upgrades the schema. The constructor opens the database into the shared static
 * handle db_2 that every static method uses, so an instance must be constructed before any of them
 * is called. Flags such as Hidden, Search and Valid are stored as text ('true'/'false',
 * 'YES'/'NO'), and rows come back as maps keyed by column name.
 */
package db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import common.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class UserInfoDB {
	/**
	 * helper is shared by all instances and is set only while it is null; db_2 is reassigned on
	 * every construction and is the connection every static method reads and writes.
	 */
	private static DBHelper helper = null;
	private static SQLiteDatabase db_2;
	
    /**
     * Owns the schema: onCreate builds all five tables directly in their version 4 form, and
     * onUpgrade brings older files forward one step at a time.
     */
    private static class DBHelper extends SQLiteOpenHelper {
    	private final String HistorySQL = "CREATE TABLE History ([Id] INTEGER PRIMARY KEY AUTOINCREMENT, [ISBN] TEXT, [Page] TEXT, [Nombre] TEXT, [Name] TEXT, [Title] TEXT);";
    	private final String AccountSQL = "CREATE TABLE Account ([MailAddress] TEXT, [Password] TEXT)";
    	private final String StickySQL = "CREATE TABLE Sticky ([Id] INTEGER PRIMARY KEY AUTOINCREMENT, [ISBN] TEXT, [Page] TEXT, [Nombre] TEXT, [Name] TEXT, [Title] TEXT, [Text] TEXT, [Color] TEXT, [X] TEXT, [Y] TEXT, [CDate] TEXT, [UDate] TEXT);";
    	/**
    	 * The composite key lets each ISBN hold one row per line number and image string.
    	 */
    	private final String ImageLineNumberSQL = "CREATE TABLE ImageLineNumber ([ISBN] TEXT, [LineNumber] TEXT, [Png] TEXT, PRIMARY KEY(ISBN, LineNumber, Png))";
    	/**
    	 * Valid defaults to 'YES', so a row written without it counts as valid; addContents always
    	 * supplies it explicitly.
    	 */
    	private final String ContentsSQL = "CREATE TABLE Contents ([ISBN] TEXT PRIMARY KEY, [Name] TEXT, [Company] TEXT, [Version] TEXT, [Lkey] TEXT, [Sort] INTEGER, [Hidden] TEXT, [Search] TEXT, Valid TEXT DEFAULT 'YES' )";
    	/**
    	 * This cached instance is separate from the outer class's field; setNewDB clears only the
    	 * outer one, so getInstance keeps returning this same object.
    	 */
    	private static DBHelper helper = null;

        private DBHelper(Context context){
            // Raising this version number makes Android call onUpgrade on existing files, passing
            // their stored version as oldVersion.
            super(context, "UserInfo.db", null, 4);
        }
        
        public static DBHelper getInstance(Context context) {
        	if(helper == null) {
        		helper = new DBHelper(context);
        	}
        	return helper;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	db.execSQL(ContentsSQL);
        	db.execSQL(HistorySQL);
			db.execSQL(AccountSQL);
			db.execSQL(StickySQL);
			db.execSQL(ImageLineNumberSQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// The checks are separate ifs rather than else-ifs, so an old file runs every step it
        	// lacks, in order; oldVersion 1 runs all three steps, while oldVersion 3 adds only the
        	// Sticky date columns.
        	if (oldVersion < 2) {
				db.execSQL(ImageLineNumberSQL);
			}
        	if (oldVersion < 3) {
        		db.execSQL("ALTER TABLE Contents ADD Valid TEXT DEFAULT 'YES'");
			}
            if (oldVersion < 4) {
            	db.execSQL("ALTER TABLE Sticky ADD CDate TEXT");
			db.execSQL("ALTER TABLE Sticky ADD UDate TEXT");
			// Existing notes had no recorded times, so both their creation and update dates are
			// set to the moment of the upgrade.
			db.execSQL("UPDATE Sticky SET CDate=datetime('now','localtime'), UDate=datetime('now','localtime')");
			}
        }
    }
    
    public UserInfoDB(Context context) {
		super();
        if(helper == null){
            helper = DBHelper.getInstance(context);
        }
        // All writes go through this handle as well; getReadableDatabase normally returns the same
        // writable connection unless the file cannot be opened for writing.
        db_2 = helper.getReadableDatabase();
	}

    /**
     * Requires a prior construction, since close() is called on the existing helper; the new
     * instance then reopens the connection into db_2.
     */
    public static void setNewDB(Context context){
        helper.close();
        helper = null;
        new UserInfoDB(context);
    }
	
	/*-----------------------
	 * コンテンツリスト関係
	 *-----------------------*/
	/**
	 * コンテンツリストへの追加
	 * @param isbn
	 * @param name
	 * @param company
	 * @param version
	 */
	public static void addContents(String isbn, String name, String company, String version, String lkey, String valid) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		//sort+1
		sql.append("update Contents");
		// Every existing row moves one place down so the new row can take Sort 0 at the top; for
		// example, Sorts 0, 1, 2 become 1, 2, 3 and the new row gets 0.
		sql.append(" set Sort = Sort + 1");
		db_2.execSQL(sql.toString());

		sql.delete(0, sql.length());
		sql.append("insert into Contents");
		// The positional values map to ISBN, Name, Company, Version, Lkey, Sort=0, Hidden='false',
		// Search='true' and Valid; a duplicate ISBN fails the primary key and throws.
		sql.append(" values(?, ?, ?, ?, ?, 0, 'false', 'true', ?)");
		db_2.execSQL(sql.toString(), new String[]{isbn, name, company, version, lkey, valid});
	}

	/**
	 * コンテンツリストから削除
	 * @param isbn
	 * @throws SQLiteException
	 */
	public static void deleteContents(String isbn) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("update Contents");
		sql.append(" set Sort = Sort - 1");
		// Rows below the removed one move up to close the gap. This must run before the delete
		// because the subquery reads the removed row's Sort. If the ISBN is absent, the subquery
		// yields NULL and no row changes.
		sql.append(" where Sort > (select Sort from Contents where ISBN = ?)");
		db_2.execSQL(sql.toString(), new String[]{isbn});

		sql.delete(0, sql.length());
		sql.append("delete from Contents");
		sql.append(" where ISBN = ?");
		db_2.execSQL(sql.toString(), new String[]{isbn});
	}

	/**
	 * コンテンツリストの表示順更新
	 * @param isbn
	 * @param sort
	 * @throws SQLiteException
	 */
	public static void updateContentsOrder(String isbn, String sort) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("update Contents");
		sql.append(" set Sort = ?");
		sql.append(" where ISBN = ?");
		// Only this row's Sort is set; other rows are not shifted, so the caller keeps the
		// ordering consistent.
		db_2.execSQL(sql.toString(), new String[]{sort, isbn});
	}

	/**
	 * Runs a fixed query with no bound arguments and maps each row through contentsListMapping; an
	 * empty result gives an empty list.
	 */
	private static List<HashMap<String, String>> getContents(String select_sql) throws SQLiteException {
		List<HashMap<String, String>> listContents = new ArrayList<HashMap<String, String>>();
		Cursor cursor = db_2.rawQuery(select_sql, null);
		boolean flag = cursor.moveToFirst();
		while(flag){
			listContents.add((HashMap<String, String>)contentsListMapping(cursor).clone());
			flag = cursor.moveToNext();
		}
		cursor.close();
		return listContents;
	}

	/**
	 * コンテンツリストの取得
	 * @return listContents<br>
	 * 0:isbn,1:name,2:lkey,3:sort,4:hidden,5:search,6:valid
	 * @throws SQLiteException
	 */
	public static List<HashMap<String, String>> getContentsList() throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("select ISBN, Name, Lkey, Sort, Hidden, Search, Valid");
		sql.append(" from Contents");
		sql.append(" order by Sort");
		return getContents(sql.toString());
	}

	public static List<HashMap<String, String>> getShowContentsList() throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("select ISBN, Name, Lkey, Sort, Hidden, Search, Valid");
		sql.append(" from Contents");
		// Hidden holds the strings written by updateHidden, so only rows with the exact text
		// 'false' are listed.
		sql.append(" where Hidden = 'false'");
		sql.append(" order by Sort");
		return getContents(sql.toString());
	}

	public static List<HashMap<String, String>> getHiddenContentsList() throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("select ISBN, Name, Lkey, Sort, Hidden, Search, Valid");
		sql.append(" from Contents");
		sql.append(" where Hidden = 'true'");
		sql.append(" order by Sort");
		return getContents(sql.toString());
	}



	public static List<HashMap<String, String>> getSearchContentsList() throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("select ISBN, Name, Lkey, Sort, Hidden, Search, Valid");
		sql.append(" from Contents");
		sql.append(" where Search = 'true'");
		sql.append(" order by Sort");
		return getContents(sql.toString());
	}

	/**
	 * The column positions follow the select list shared by the four getContents callers; Sort is
	 * read as an integer and returned as its decimal text.
	 */
	private static HashMap<String, String> contentsListMapping(Cursor cursor){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ISBN", 	cursor.getString(0));
		map.put("Name", 	cursor.getString(1));
		map.put("Lkey", cursor.getString(2));
		map.put("Sort", 	Integer.toString(cursor.getInt(3)));
		map.put("Hidden", cursor.getString(4));
		map.put("Search", cursor.getString(5));
		map.put("Valid", cursor.getString(6));
		return map;
	}

	/**
	 * コンテンツリストから名前を取得
	 * @param isbn
	 * @return
	 * @throws SQLiteException
	 */
	public static String getName(String isbn) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("select Name");
		sql.append(" from Contents");
		sql.append(" where ISBN = ?");
		Cursor cursor = db_2.rawQuery(sql.toString(), new String[]{isbn});
		// Returns an empty string when the ISBN has no row.
		String name = "";
		if (cursor.moveToFirst()) {
			name = cursor.getString(0);
		}
		cursor.close();
		return name;
	}

	/**
	 * コンテンツリストから、そのコンテンツに紐づくlkeyを取得
	 * @param isbn
	 * @return
	 * @throws SQLiteException
	 */
	public static String getLkey(String isbn) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("select Lkey");
		sql.append(" from Contents");
		sql.append(" where ISBN = ?");
		Cursor cursor = db_2.rawQuery(sql.toString(), new String[]{isbn});
		String lkey = "";
		if (cursor.moveToFirst()) {
			lkey = cursor.getString(0);
		}
		cursor.close();
		return lkey;
	}

	/**
	 * 再取得したlkeyを登録
	 * @param isbn
	 * @param lkey
	 * @return
	 * @throws SQLiteException
	 */
	public static String updateLkey(String isbn, String lkey) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("update Contents");
		sql.append(" set Lkey = ?");
		sql.append(" where ISBN = ?");
		db_2.execSQL(sql.toString(), new String[]{lkey, isbn});
		// Returns its argument unchanged, whether or not any row matched.
		return lkey;
	}

	/**
	 * コンテンツリストから、そのコンテンツに紐づくVersionを取得
	 * @param isbn
	 * @return
	 * @throws SQLiteException
	 */
	public static String getVersion(String isbn) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("select Version");
		sql.append(" from Contents");
		sql.append(" where ISBN = ?");
		Cursor cursor = db_2.rawQuery(sql.toString(), new String[]{isbn});
		String version = "";
		if (cursor.moveToFirst()) {
			version = cursor.getString(0);
		}
		cursor.close();
		return version;
	}

	/**
	 * Only the exact text 'NO' counts as invalid; a missing row also reports true.
	 */
	public static boolean isValid(String isbn) throws SQLiteException {
		Cursor cursor = db_2.rawQuery("SELECT Valid FROM Contents WHERE ISBN = ?", new String[]{isbn});
		boolean flag = true;
		if (cursor.moveToFirst()) {
			if (cursor.getString(0).equals("NO")) {
				flag = false;
			}
		}
		cursor.close();
		return flag;
	}

	/**
	 * 有効・無効を切り替え
	 * @param isbn
	 * @throws SQLiteException
	 * @return true:有効 false:無効
	 */
	public static boolean setValid(String isbn) throws SQLiteException {
		// Reads the current state, writes the opposite value and returns the new state; a stored
		// 'YES' becomes 'NO' and false is returned. A missing ISBN reads as valid, so false is
		// returned although no row is updated.
		boolean valid = isValid(isbn);
		db_2.execSQL("UPDATE Contents SET Valid = ? WHERE ISBN = ?", new String[]{valid ? "NO" : "YES", isbn});
		return ! valid;
	}

	/**
	 * 表示・非表示を更新する
	 * @param isbn
	 * @param hidden
	 * @throws SQLiteException
	 */
	public static void updateHidden(String isbn, boolean hidden) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("update Contents");
		sql.append(" set Hidden = ?");
		sql.append(" where ISBN = ?");
		db_2.execSQL(sql.toString(), new String[]{hidden ? "true" : "false", isbn});
	}

	/**
	 * isShow is inverted into Hidden: true writes 'false' to every row, which shows all contents.
	 */
	public static void updateHiddenAll(boolean isShow) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("update Contents");
		sql.append(" set Hidden = ?");
		db_2.execSQL(sql.toString(), new String[]{isShow ? "false" : "true"});
	}

	/**
	 * 検索フラグを更新する
	 * @param isbn
	 * @param search
	 * @throws SQLiteException
	 */
	public static void updateSearch(String isbn, boolean search) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("update Contents");
		sql.append(" set Search = ?");
		sql.append(" where ISBN = ?");
		db_2.execSQL(sql.toString(), new String[]{search ? "true" : "false", isbn});
	}

	public static void updateSearchAll(boolean search) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("update Contents");
		sql.append(" set Search = ?");
		// Applies the same flag to every row in Contents.
		db_2.execSQL(sql.toString(), new String[]{search ? "true" : "false"});
	}

	/**
	 * コンテンツリスト内にてlkeyの再取得を行う必要のあるコンテンツをリスト化
	 * @return
	 */
	public static ArrayList<HashMap<String, String>> getRenewLkeys() {
		// 端末のLkeyと異なるもののリストの作成
		String sql = "SELECT * FROM Contents WHERE Lkey != '' AND Valid == 'YES' ORDER BY Sort DESC";
		Cursor cursor = db_2.rawQuery(sql, null);
		ArrayList<HashMap<String, String>> return_values = new ArrayList<HashMap<String, String>>();
		if (cursor.moveToFirst()) {
			// Every column of Contents is copied under its own name, so each map also carries
			// Company and Version, unlike getContentsList.
			int column_count = cursor.getColumnCount();
			String[] column_names = cursor.getColumnNames();
			String dev_lkey, database_lkey, isbn;
			do {
				HashMap<String, String> map = new HashMap<String, String>();
				for(int i = 0; i < column_count; i++) {
					map.put(column_names[i], cursor.getString(i));
				}
				isbn = map.get("ISBN");
				// ISBNs in this fixed list are skipped; continue inside a do-while still runs the
				// moveToNext condition, so the loop advances.
				if (Arrays.asList(new String[]{"0000000000001"}).contains(isbn)) {
					continue;
				}
				dev_lkey = Common.getDeviceLkey(isbn);
				// An empty device key leaves nothing to compare against, so the row is skipped.
				if (dev_lkey.equals("")) {
					continue;
				}
				database_lkey = map.get("Lkey");
				// A row is returned only when the stored key differs from the device key.
				if (! database_lkey.equals(dev_lkey)) {
					Common.LOG(isbn + " Lkey db->[" + database_lkey + "] device->[" + dev_lkey + "]");
					return_values.add(map);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return return_values;
	}

	/*-----------------------
	 * 履歴関係
	 *-----------------------*/
	/**
	 * 閲覧履歴の追加
	 * @param isbn
	 * @throws SQLiteException
	 */
	public static void addHistory(
			String isbn,
			String page,
			String nombre,
			String name,
			String title
			) throws SQLiteException {
		// Entries without a title are dropped without an error.
		if(title == null || title.equals("")){
			return;
		}
		StringBuilder sql = new StringBuilder();
		sql.append("insert into History");
		// Passing NULL for Id lets AUTOINCREMENT assign it.
		sql.append(" values(NULL,?,?,?,?,?)");
		db_2.execSQL(sql.toString(), new String[]{isbn, page, nombre, name, title});

		//id0~100までの制限
		sql.delete(0, sql.length());
		sql.append("select count(Id)");
		sql.append(" from History");
		boolean flag = false;
		Cursor cursor = db_2.rawQuery(sql.toString(), null);
		if(cursor.moveToFirst()){
			// Once there are more than 100 rows, every Id is lowered by one and the row that
			// reaches 0 is deleted; Ids 1 to 101 become 0 to 100, and Id 0, the oldest, is
			// removed, leaving 100 rows.
			flag = cursor.getInt(0)>100;
		}
		cursor.close();
		if(flag){
			sql.delete(0, sql.length());
			sql.append("update History");
			sql.append(" set Id = Id - 1");
			db_2.execSQL(sql.toString());
			sql.delete(0, sql.length());
			sql.append("delete from History");
			sql.append(" where Id = 0");
			db_2.execSQL(sql.toString());
		}
	}

	/**
	 * Both ISBN and Id must match, so a mismatched pair deletes nothing.
	 */
	public static void deleteHistory(String isbn, String id) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("delete from History");
		sql.append(" where ISBN = ?");
		sql.append(" AND Id = ?");
		db_2.execSQL(sql.toString(), new String[]{isbn, id});
	}

	public static void deleteAllHistory(String name) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		// A null or empty name clears the whole table; otherwise only that name's rows are
		// deleted, with the name bound as a parameter.
		if (name == null || name.equals("")) {
			sql.append("delete from History @Name@");
			db_2.execSQL(sql.toString().replaceAll("@Name@", ""));
		} else {
			sql.append("delete from History @Name@");
			db_2.execSQL(sql.toString().replaceAll("@Name@", "where Name = ?"), new String[]{name});
		}
	}

	public static void deleteHistoryISBN(String isbn) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("delete from History");
		sql.append(" where ISBN = ?");
		db_2.execSQL(sql.toString(), new String[]{isbn});
	}

	/**
	 * 閲覧履歴の取得
	 * @return listHistory<br>
	 *			0:id,1:isbn,2:page,3:nombre,4:name,5:title
	 * @throws SQLiteException
	 */
	public static List<HashMap<String, String>> getHistoryList(String name) throws SQLiteException {
		List<HashMap<String, String>> listHistory =
				new ArrayList<HashMap<String, String>>();
		Cursor cursor;

		StringBuilder sql = new StringBuilder();
		sql.append("select Id, ISBN, Page, Nombre, Name, Title");
		sql.append(" from History @Name@");
		sql.append(" order by Id desc");
		// An empty name lists all history, and name must not be null because equals is called on
		// it. The placeholder is replaced in the same branch that chooses the arguments, so the
		// where clause and its bound value always appear together.
		if (name.equals("")) {
			sql = new StringBuilder(sql.toString().replaceAll("@Name@", ""));
		} else {
			sql = new StringBuilder(sql.toString().replaceAll("@Name@", "where Name = ?"));
		}

		if (name.equals("")) {
			cursor = db_2.rawQuery(sql.toString(), null);
		} else {
			cursor = db_2.rawQuery(sql.toString(), new String[]{name});
		}
		boolean flag = cursor.moveToFirst();
		HashMap<String, String> map;
		while(flag){
			map = new HashMap<String, String>();
			// All columns are read as text, so Id arrives as its decimal string.
			map.put("Id", cursor.getString(0));
			map.put("ISBN", cursor.getString(1));
			map.put("Page", cursor.getString(2));
			map.put("Nombre", cursor.getString(3));
			map.put("Name", cursor.getString(4));
			map.put("Title", cursor.getString(5));
			listHistory.add((HashMap<String, String>)map.clone());
			flag = cursor.moveToNext();
		}
		cursor.close();


		return listHistory;
	}

	public static ArrayList<String> getHistoryNameList() throws SQLiteException {
		ArrayList<String> lists = new ArrayList<String>();
		StringBuilder sql = new StringBuilder();
		sql.append("select distinct Name");
		sql.append(" from History");
		sql.append(" order by Id desc");
		Cursor cursor = db_2.rawQuery(sql.toString(), null);
		boolean flag = cursor.moveToFirst();
		while(flag){
			lists.add(cursor.getString(0));
			flag = cursor.moveToNext();
		}
		cursor.close();
		return lists;
	}

	public static int getLastRowID() throws SQLiteException {
		// Returns the rowid of the most recent insert on this connection, or 0 if nothing has been
		// inserted.
		String sql = "SELECT last_insert_rowid()";
		Cursor cursor = db_2.rawQuery(sql, null);
		int id = 0;
		if (cursor.moveToFirst()) {
			id = cursor.getInt(0);
		}
		cursor.close();
		return id;
	}

	/*-----------------------
	 * ふせんリスト関係
	 *-----------------------*/

	public static String addSticky(String isbn, 	String page, String nombre, String name, String title, String text, String color, String x, String y) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("insert into Sticky");
		// Both CDate and UDate start as the current local time.
		sql.append(" values(NULL,?,?,?,?,?,?,?,?,?,datetime('now','localtime'),datetime('now','localtime'))");
		db_2.execSQL(sql.toString(), new String[]{isbn, page, nombre, name, title, text, color, x, y});
		// 新規挿入したRowIdからIDを取得する
		String id = "";
		sql = new StringBuilder("SELECT Id");
		sql.append(" FROM Sticky");
		// Id is the INTEGER PRIMARY KEY and so aliases rowid; the lookup returns the new note's Id
		// as text, or an empty string if no row is found.
		sql.append(" WHERE rowid = last_insert_rowid()");
		Cursor cursor = db_2.rawQuery(sql.toString(), null);
		if(cursor.moveToFirst()) {
			id = cursor.getString(0);
		}
		cursor.close();
		return id;
	}

	public static void moveSticky(String id, String x, String y) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("update Sticky");
		// Moving a note refreshes UDate but leaves CDate unchanged, as updateSticky does.
		sql.append(" set X = ?, Y = ?, UDate=datetime('now','localtime')");
		sql.append(" where Id = ?");
		db_2.execSQL(sql.toString(), new String[]{x, y, id});
	}

	public static void updateSticky(String id, String text, String color) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("update Sticky");
		sql.append(" set Text = ?, Color = ?, UDate=datetime('now','localtime')");
		sql.append(" where Id = ?");
		db_2.execSQL(sql.toString(), new String[]{text, color, id});
	}

	public static void deleteSticky(String id) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("delete from Sticky");
		sql.append(" where Id = ?");
		db_2.execSQL(sql.toString(), new String[]{id});
	}

	public static void deleteAllSticky(String name) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		if (name == null || name.equals("")) {
			sql.append("delete from Sticky @Name@");
			db_2.execSQL(sql.toString().replaceAll("@Name@", ""));
		} else {
			sql.append("delete from Sticky @Name@");
			db_2.execSQL(sql.toString().replaceAll("@Name@", "where Name = ?"), new String[]{name});
		}
	}

	public static void deleteStickyISBN(String isbn) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		sql.append("delete from Sticky");
		sql.append(" where ISBN = ?");
		db_2.execSQL(sql.toString(), new String[]{isbn});
	}

	/**
	 * Returns an empty map when no note has this Id.
	 */
	public static HashMap<String, String> getSticky(String id) throws SQLiteException {
		HashMap<String, String> map = new HashMap<String, String>();
		StringBuilder sql = new StringBuilder();
		sql.append("select Id, ISBN, Page, Nombre, Name, Title, Text, Color, X, Y");
		sql.append(" from Sticky where Id = ?");
		Cursor cursor = db_2.rawQuery(sql.toString(), new String[]{id});
		if(cursor.moveToFirst()){
			map = StickyMapping(cursor);
		}
		cursor.close();
		return map;
	}

	public static ArrayList<String> getStickyNameList() throws SQLiteException {
		ArrayList<String> lists = new ArrayList<String>();
		StringBuilder sql = new StringBuilder();
		sql.append("select distinct Name");
		sql.append(" from Sticky");
		sql.append(" order by ID desc");
		Cursor cursor = db_2.rawQuery(sql.toString(), null);
		boolean flag = cursor.moveToFirst();
		while(flag){
			lists.add(cursor.getString(0));
			flag = cursor.moveToNext();
		}
		cursor.close();
		return lists;
	}

	public static List<HashMap<String, String>> getStickys(String name) throws SQLiteException {
		List<HashMap<String, String>> listSticky =
				new ArrayList<HashMap<String, String>>();
		Cursor cursor;

		StringBuilder sql = new StringBuilder();
		sql.append("select Id, ISBN, Page, Nombre, Name, Title, Text, Color, X, Y");
		sql.append(" from Sticky @Name@");
		sql.append(" order by ID desc");

		// As in getHistoryList, an empty name lists every note and a non-empty one adds a bound
		// where clause.
		if (name.equals("")) {
			sql = new StringBuilder(sql.toString().replaceAll("@Name@", ""));
		} else {
			sql = new StringBuilder(sql.toString().replaceAll("@Name@", "where Name = ?"));
		}

		if (name.equals("")) {
			cursor = db_2.rawQuery(sql.toString(), null);
		} else {
			cursor = db_2.rawQuery(sql.toString(), new String[]{name});
		}

		boolean flag = cursor.moveToFirst();
		while(flag){
			listSticky.add((HashMap<String, String>)StickyMapping(cursor).clone());
			flag = cursor.moveToNext();
		}
		cursor.close();
		return listSticky;
	}

	public static List<HashMap<String, String>> getStickysPage(String name, String page) throws SQLiteException {
		List<HashMap<String, String>> listSticky =
				new ArrayList<HashMap<String, String>>();
		Cursor cursor = null;

		StringBuilder sql = new StringBuilder();
		sql.append("select Id, ISBN, Page, Nombre, Name, Title, Text, Color, X, Y");
		// Name is always bound; an empty page lists all of that name's notes, otherwise only the
		// notes on the matching Page.
		sql.append(" from Sticky where Name = ? @Page@");
		sql.append(" order by ID desc");

		if (page.equals("")) {
			sql = new StringBuilder(sql.toString().replaceAll("@Page@", ""));
			cursor = db_2.rawQuery(sql.toString(), new String[]{name});
		} else {
			sql = new StringBuilder(sql.toString().replaceAll("@Page@", "AND Page = ?"));
			cursor = db_2.rawQuery(sql.toString(), new String[]{name, page});
		}

		boolean flag = cursor.moveToFirst();
		while(flag){
			listSticky.add((HashMap<String, String>)StickyMapping(cursor).clone());
			flag = cursor.moveToNext();
		}
		cursor.close();
		return listSticky;
	}

	/**
	 * Id is read as an integer and converted to text, and the rest stay strings; the column order
	 * matches the select lists in getSticky, getStickys and getStickysPage.
	 */
	private static HashMap<String, String> StickyMapping(Cursor cursor){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Id", 		Integer.toString(cursor.getInt(0)));
		map.put("ISBN", 	cursor.getString(1));
		map.put("Page", 	cursor.getString(2));
		map.put("Nombre", 	cursor.getString(3));
		map.put("Name", 	cursor.getString(4));
		map.put("Title", 	cursor.getString(5));
		map.put("Text", 	cursor.getString(6));
		map.put("Color", 	cursor.getString(7));
		map.put("X", 		cursor.getString(8));
		map.put("Y", 		cursor.getString(9));
		return map;
	}

	/*-----------------------
	 * ユーザアカウントデータ関係
	 *-----------------------*/
	/**
	 * アカウントデータを登録する
	 * @param mail
	 * @param pass
	 * @throws SQLiteException
	 */
	public static void setUserInfo(String mail, String pass) throws SQLiteException{
		// Deleting first leaves exactly one account row after this call.
		db_2.execSQL("delete from Account");
		db_2.execSQL("insert into Account values(?, ?)",
				new String[]{mail, pass});
	}

	/**
	 * メールアドレス、パスワードを取得する
	 * @return Map<String,String><br>
	 *			mail:メールアドレス,pass:パスワード
	 * @throws SQLiteException
	 */
	public static HashMap<String, String> getUserInfo() throws SQLiteException{
		HashMap<String, String> map = new HashMap<String, String>();
		Cursor cursor = db_2.rawQuery("select MailAddress, Password from Account", null);
		boolean flag = cursor.moveToFirst();
		// Each row overwrites the same keys, so the last row read wins; an empty table gives an
		// empty map.
		while(flag){
			map.put("mail",	cursor.getString(0));
			map.put("pass",	cursor.getString(1));
			flag = cursor.moveToNext();
		}
		cursor.close();
		return map;
	}

	/**
	 * Replaces all images for the ISBN inside one transaction: old rows are removed, then each
	 * entry is stored with its list index as LineNumber, so three images get 0, 1 and 2. An empty
	 * list just clears the ISBN.
	 */
	public static void setLineNumber(String isbn, ArrayList<String> png_base64) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		db_2.beginTransaction();

		sql.append("DELETE FROM ImageLineNumber WHERE ISBN = ?");

		db_2.execSQL(sql.toString(), new String[]{isbn});
		for (int i = 0; i < png_base64.size(); i++) {
			StringBuilder inner_sql = new StringBuilder();
			inner_sql.append("INSERT INTO ImageLineNumber VALUES(?, ?, ?)");
			db_2.execSQL(inner_sql.toString(), new String[]{isbn, Integer.toString(i), png_base64.get(i)});
		}
		db_2.setTransactionSuccessful();
		db_2.endTransaction();
	}

	/**
	 * Reading in rowid order returns the images in the order setLineNumber inserted them, which is
	 * their list index order; an unknown ISBN gives an empty list.
	 */
	public static ArrayList<String> getLineNumber(String isbn) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		ArrayList<String> return_values = new ArrayList<String>();

		sql.append("SELECT Png FROM ImageLineNumber WHERE ISBN = ? ORDER BY rowid");	// row idは挿入順

		Cursor cursor = db_2.rawQuery(sql.toString(), new String[]{isbn});
		if(cursor.moveToFirst()){
			do {
				return_values.add(cursor.getString(0));
			} while(cursor.moveToNext());
		}
		cursor.close();

		return return_values;
	}

	/**
	 * Removes every image row for the ISBN; no matching rows is not an error.
	 */
	public static void delLineNumber(String isbn) throws SQLiteException {
		StringBuilder sql = new StringBuilder();
		db_2.beginTransaction();

		sql.append("DELETE FROM ImageLineNumber WHERE ISBN = ?");
		db_2.execSQL(sql.toString(), new String[]{isbn});

		db_2.setTransactionSuccessful();
		db_2.endTransaction();

	}
}
