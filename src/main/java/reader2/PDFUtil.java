/*
 * Reads page images out of the book's packed data files and composes two-page spreads. getBitmap
 * takes the page's position in PDFInfo.fileList, reads that 16-byte record from ADDRESS.DAT
 * through unCompressAddress, then unCompressFile inflates the referenced byte range of MAIN.DAT,
 * and the result is decoded with bmpOption. getSpreadBitmap places two such pages side by side
 * with a shadow over the seam, decoding at half size when memory runs out. linkToRect returns null
 * instead of a LinkRect that has no rectangle.
 */
package reader2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.zalratec.m2plus.R;

import common.Common;
import common.Define;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class PDFUtil {
	
	/**
	 * 圧縮されたビットマップを取り出す
	 * @param page
	 * @param _reduce 1/2サイズ
	 * @return ページ画像、アドレスファイルが読めなければnull
	 * @throws OutOfMemoryError サイズが大きすぎると例外を返す
	 */
	public static Bitmap getBitmap(int page, boolean _reduce) throws OutOfMemoryError {

		long[] address = PDFUtil.unCompressAddress(
				PDFInfo.fileList.indexOf(page + ".png"),
				Define.SD_ROOT_DIR + Common.getMD5Str(PDFInfo.isbn),
				"ADDRESS.DAT");
		// A null here means ADDRESS.DAT could not be read.
		if (address == null) return null;
		byte[] byteBMP = PDFUtil.unCompressFile(address,
				Define.SD_ROOT_DIR + Common.getMD5Str(PDFInfo.isbn),
				"MAIN.DAT");
		// An OutOfMemoryError from decoding reaches the caller, and getSpreadBitmap relies on this
		// to retry at half size.
		return BitmapFactory.decodeByteArray(byteBMP, 0, byteBMP.length, bmpOption(_reduce));
	}
	
	/**
	 * ２ページマージ
	 * 
	 * メモリエラーのとき画像を半分サイズにして出力。
	 * @param _context 影画像取り出しに使用
	 * @param left
	 * @param right
	 * @return 合成画像、メモリ不足かページが読めなければnull
	 */
	public static Bitmap getSpreadBitmap(Context _context, int left, int right) {
		Bitmap lBmp, rBmp, spread;
		Bitmap shadow;
        
        try {
			lBmp = PDFUtil.getBitmap(left, false);
			rBmp = PDFUtil.getBitmap(right, false);
			// A page that cannot be read or decoded gives no spread.
			if (lBmp == null || rBmp == null) return null;
			shadow = BitmapFactory.decodeResource(_context.getResources(),R.drawable.shadow, bmpOption(false));
			// The canvas size comes from the left page alone: twice its width, at its height.
			spread = Bitmap.createBitmap(lBmp.getWidth() * 2, lBmp.getHeight(), Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError e) {
			// Retries with both pages decoded at half size; the shadow stays at full size.
			try {
				lBmp = PDFUtil.getBitmap(left, true);
				rBmp = PDFUtil.getBitmap(right, true);
				shadow = BitmapFactory.decodeResource(_context.getResources(),R.drawable.shadow, bmpOption(false));
				spread = Bitmap.createBitmap(lBmp.getWidth() * 2, lBmp.getHeight(), Bitmap.Config.RGB_565);
			} catch (OutOfMemoryError err) {
				return null;
			}        	
        }
        // マージ
        Canvas canvas = new Canvas(spread);
        canvas.drawBitmap(lBmp, 0, 0, null);
        canvas.drawBitmap(rBmp, lBmp.getWidth(), 0, null);
        Matrix matrix = new Matrix();
        // Centres the shadow on the seam, then stretches it to the spread's height; since the
        // translation has no y part and x is scaled by 1, the scale leaves the position unchanged.
        matrix.postTranslate(spread.getWidth() / 2 - shadow.getWidth() / 2, 0);
        matrix.postScale(1, (float)spread.getHeight() / shadow.getHeight());
        canvas.drawBitmap(shadow, matrix, null);
        
        return spread;
	}

	/**
	 * ビットマップ読み込みオプション
	 *
	 * @param _reduce trueなら1/2サイズ
	 * @return オプション
	 */
	public static BitmapFactory.Options bmpOption(boolean _reduce) {
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inPurgeable = true;
		// RGB_565 uses 2 bytes per pixel, half of ARGB_8888.
		option.inPreferredConfig = Bitmap.Config.RGB_565;
		if (_reduce) {
			// Sample size 2 decodes at half width and half height, a quarter of the pixels.
			option.inSampleSize = 2;
		}
		return option;
	}

	/**
	 * アドレスファイルから指定番号のアドレス情報を読み出す
	 *
	 * @param paraNum
	 * @param dirName
	 * @param fileName
	 * @return long型配列（4要素）、ファイルが読めなければnull
	 */
	public static long[] unCompressAddress(long paraNum, String dirName, String fileName) {
		// Each record is 16 bytes, so record n starts at byte 16n.
		final int ADDRESS_LENGTH = 16;
		long[] result = new long[4];
		byte[] buf = new byte[ADDRESS_LENGTH];
		BufferedInputStream data;
		String filePath = dirName + "/" + fileName;

		try {
			data = new BufferedInputStream(new FileInputStream(filePath));
			try {
				data.skip(ADDRESS_LENGTH * paraNum);
				data.read(buf);
			} finally {
				data.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		for (int i = 0; i < ADDRESS_LENGTH; i++) {
			// XOR with all ones flips every bit of each byte before the fields are put together.
			buf[i] ^= 0xFFFFFFFF;
		}

		// Field 0 is a 2-byte little-endian value from bytes 0 and 1; bytes 2 and 3 are not used.
		result[0] = (long) (0x00 | ((buf[1]) & 0xFF)) << 8
				| (long) (0x00 | ((buf[0]) & 0xFF));

		for (int i = 1; i < 4; i++) {
			// Fields 1 to 3 are 4-byte little-endian values from bytes 4-7, 8-11 and 12-15, e.g.
			// bytes 10 27 00 00 give 0x2710 = 10000.
			result[i] = (long) (0x00 | ((buf[i * 4 + 3]) & 0xFF)) << 24
					| (long) (0x00 | ((buf[i * 4 + 2]) & 0xFF)) << 16
					| (long) (0x00 | ((buf[i * 4 + 1]) & 0xFF)) << 8
					| (long) (0x00 | ((buf[i * 4]) & 0xFF));
		}

		return result;
	}

	/**
	 * ファイルから指定範囲を読み出してInflaterで展開する
	 *
	 * @param references
	 * @param dirName
	 * @param fileName
	 * @return 展開したデータ
	 */
	public static byte[] unCompressFile(long[] references, String dirName,
			String fileName) {
		// references[1] and references[2] are the start and end offsets of the compressed block,
		// and references[3] minus one sets the size of the output buffer.
		byte[] work = new byte[(int) (references[2] - references[1])];
		byte[] buf = new byte[(int) (references[3]-1)];
		String filePath = dirName + "/" + fileName;
		BufferedInputStream data;
		try {
			data = new BufferedInputStream(new FileInputStream(filePath));
			try {
				data.skip(references[1]);
				data.read(work);
			} finally {
				data.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		Inflater decomp = new Inflater();
		try {
			decomp.setInput(work);
			// A single inflate call fills at most buf.length bytes, and any space it leaves stays
			// zero.
			decomp.inflate(buf);
		} catch (DataFormatException e) {
			e.printStackTrace();
		} finally {
			decomp.end();
		}
		return buf;
	}

	/**
	 * クリッカブルリンクの領域クラス
	 * @param map
	 *            タグ
	 * @param offset
	 *            X座標に足す量（見開きの右ページ用）
	 * @return リンク矩形クラス、矩形がなければnull
	 */
	public static LinkRect linkToRect(HashMap<String,String> map, int offset) {
		LinkRect link = new LinkRect(map, offset);
		// A LinkRect whose rect is null is not returned.
		if (link.rect == null) {
			return null;
		}
		return link;
	}
}
