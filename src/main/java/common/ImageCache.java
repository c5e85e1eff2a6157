/*
 * Keeps two process-wide bitmap maps in static fields, one keyed by icon URL and one by ISBN.
 * Entries are added and read but not removed here, so a later put with the same key replaces the
 * earlier bitmap.
 */
package common;

import android.graphics.Bitmap;

import java.util.concurrent.ConcurrentHashMap;

/**
 * メモリ上のBitmapキャッシュ
 * DLIconTask がバックグラウンドスレッドから使うため ConcurrentHashMap を使う（null は登録しないこと）。
 */
public class ImageCache {

	// ダウンロード一覧のアイコン（キーはアイコンのURL）
	private static ConcurrentHashMap<String, Bitmap> dlIconCache = new ConcurrentHashMap<String, Bitmap>();
	// ホーム画面の表紙サムネイル（キーはISBN）
	private static ConcurrentHashMap<String, Bitmap> homeIconCache = new ConcurrentHashMap<String, Bitmap>();

	public static Bitmap getDLIconImage(String url) {
		return dlIconCache.get(url);
	}

	public static void setDLIconImage(String url, Bitmap bmp) {
		// ConcurrentHashMap throws NullPointerException for a null key or value, so a failed
		// decode must not be stored.
		dlIconCache.put(url, bmp);
	}

	public static Bitmap getHomeIconImage(String isbn) {
		return homeIconCache.get(isbn);
	}

	public static void setHomeIconImage(String isbn, Bitmap bmp) {
		homeIconCache.put(isbn, bmp);
	}
}
