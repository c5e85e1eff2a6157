/*
 * Shared reader helpers: extracting one page entry from a book's packed data files into the app's
 * files folder, scaling bitmaps, and tracking two-finger gestures in static state. judgeMultiMode
 * must see each touch event before getPinchDelta. getPinchDelta reports distance changes only
 * while multiMode is true and keeps the last distance in pinchDistance between calls.
 */
package reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import common.Common;
import common.Define;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import reader2.PDFUtil;

/**
 * readerパッケージ共通処理
 */
public class ReaderCommon {

	private static final String FILES_DIR = "/data/data/com.zalratec.m2plus/files/";

	/**
	 * 2本指操作中ならtrue。judgeMultiModeが更新する
	 */
	public static boolean multiMode = false;
	/**
	 * Starts at 0, but a two-pointer gesture begins with ACTION_POINTER_DOWN, which only sets this
	 * baseline.
	 */
	private static int pinchDistance = 0;		// 前回の2本指間の距離

	/**
	 * LINENUMBER.DATを読み込む
	 * 1行に1つ、MAIN.DAT内のエントリ名（"1.png"等）がADDRESS.DATのレコード順に並ぶ
	 * @param path LINENUMBER.DATのパス
	 * @return エントリ名のリスト（添字がADDRESS.DATのレコード番号）
	 */
	public static ArrayList<String> loadLineNumber(String path) throws IOException {
		ArrayList<String> list = new ArrayList<String>();
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		String line;
		while ((line = br.readLine()) != null) {
			// Lines are trimmed so trailing spaces or a carriage return do not spoil the exact
			// match indexOf does in setDataDirToFile.
			list.add(line.trim());
		}
		br.close();
		return list;
	}

	/**
	 * MAIN.DATから指定エントリを展開し、アプリのfilesフォルダに同名で書き出す
	 * @param fileList LINENUMBER.DATのリスト
	 * @param isbn ISBN
	 * @param name エントリ名
	 * @param isClear trueなら先にfilesフォルダ内のファイルを消す
	 */
	public static void setDataDirToFile(ArrayList<String> fileList, String isbn, String name, boolean isClear) throws IOException {
		// Clearing comes before the lookup, so a name that is not found still leaves the folder
		// emptied.
		if (isClear) deleteDirFiles(FILES_DIR);
		// The entry's index in the list is the record number given to unCompressAddress; "1.png"
		// on the first line gives position 0.
		int position = fileList.indexOf(name);
		if (position < 0) throw new FileNotFoundException(name);
		// The book's folder on the SD card is named by the MD5 string of its ISBN.
		String dir = Define.SD_ROOT_DIR + Common.getMD5Str(isbn);
		long[] address = PDFUtil.unCompressAddress(position, dir, "ADDRESS.DAT");
		if (address == null) throw new FileNotFoundException(dir + "/ADDRESS.DAT");
		byte[] data = PDFUtil.unCompressFile(address, dir, "MAIN.DAT");
		// The extracted bytes are written under the entry's own name, replacing any earlier file
		// of that name.
		FileOutputStream fos = new FileOutputStream(FILES_DIR + name);
		fos.write(data);
		fos.close();
	}

	/**
	 * フォルダ内のファイルを消す（フォルダ自体は残す）
	 * @param path フォルダ
	 */
	public static void deleteDirFiles(String path) {
		File[] files = new File(path).listFiles();
		if (files == null) return;
		for (File f : files) {
			Common.delete(f);
		}
	}

	/**
	 * Bitmapを破棄する（nullや破棄済みなら何もしない）
	 * @param bmp
	 */
	public static void killBitmap(Bitmap bmp) {
		if (bmp != null && !bmp.isRecycled()) bmp.recycle();
	}

	/**
	 * 拡大率を掛けた表示用Bitmapを作る
	 * 常に新しいBitmapを返すので、killBitmapで元画像が破棄されることはない
	 * @param src 元画像
	 * @param scale 拡大率
	 * @return 表示用画像
	 */
	public static Bitmap getConvBitmap(Bitmap src, float scale) {
		// Each side is rounded and held at no less than 1 pixel. A 1000x600 page at scale 0.5
		// gives 500x300, and scale 0.0001 still gives 1x1.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, Math.round(src.getWidth() * scale)),
				Math.max(1, Math.round(src.getHeight() * scale)), Bitmap.Config.RGB_565);
		// Drawing into a rectangle the size of the new bitmap stretches the whole source, and the
		// filter flag smooths the scaling.
		new Canvas(bmp).drawBitmap(src, null, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
		return bmp;
	}

	/**
	 * 2本指操作か判定する
	 * 2本目が触れたらtrue、すべての指が離れたらfalse
	 * @param e
	 */
	public static void judgeMultiMode(MotionEvent e) {
		switch (e.getActionMasked()) {
		// ACTION_POINTER_UP is not handled, so multiMode stays true after one of two fingers
		// lifts, until the last finger leaves.
		case MotionEvent.ACTION_POINTER_DOWN:
			multiMode = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			multiMode = false;
			break;
		}
	}

	/**
	 * ピンチの変化量（前回からの2本指間の距離の増減、ピクセル）
	 * @param e
	 * @return 広げると正、狭めると負、ピンチ中の移動以外は0
	 */
	public static int getPinchDelta(MotionEvent e) {
		if (!multiMode || e.getPointerCount() < 2) return 0;
		int dist = (int) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
		// 移動以外（指の増減）は基準の距離を取り直すだけ
		int d = (e.getActionMasked() == MotionEvent.ACTION_MOVE) ? dist - pinchDistance : 0;
		pinchDistance = dist;
		return d;
	}

	/**
	 * 拡大縮小の前後で画像の中心が動かないように位置をずらす量
	 * @param before 変更前のサイズ
	 * @param after 変更後のサイズ
	 * @return 表示位置に足す量
	 */
	public static Point getDeltaPoint(Point before, Point after) {
		// Growing from 100x200 to 150x300 gives (-25, -50), which shifts the image up-left by half
		// the growth so its center stays put.
		return new Point((before.x - after.x) / 2, (before.y - after.y) / 2);
	}
}
