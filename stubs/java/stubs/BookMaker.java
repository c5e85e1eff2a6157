package stubs;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import common.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/*
 * スタンドイン：出版社のコンテンツ作成ツールの代わり。ストアが配信するのと同じ形でサンプル書籍を書き出す
 * （Robolectric上で動く。SQLiteとBitmapはAndroidのものを使う）。
 *
 * writeBook(dir, isbn) は書籍フォルダ（アプリでは M2PR/<md5>/）に次のファイルを書く。md5 = Common.getMD5Str(isbn)
 *   <md5>.db       ContentsDBが読むテーブル。先頭32バイトはCommon.xorEncodeDBで暗号化済み
 *   MAIN.DAT       各エントリをzlib圧縮して連結（1.png … N.png、calc.html、default.css）
 *   ADDRESS.DAT    1エントリ16バイト、全バイトをビット反転。反転後はリトルエンディアンで
 *                  [0-3]=0、[4-7]=MAIN.DAT内の開始位置、[8-11]=終了位置、[12-15]=展開後のサイズ+1
 *   LINENUMBER.DAT UTF-8テキスト。1行に1つMAIN.DATのエントリ名をADDRESS.DATのレコード順に並べる
 *   <md5>-0.png    小さい表紙（75x100）、<md5>-1.png 大きい表紙（300x400）
 * writeZip(zip, isbn) は同じファイルを階層なしのエントリとしてストアのzipに詰める（UnZipがM2PR/<md5>/に展開する）。
 *
 * ページ番号Pageは0始まり、ノンブルNombreと画像名はP+1（"1"、"1.png"）。ページは600x800、
 * 画像にはタイトル、大きなノンブル、単語（左列 x40 y400+60i 240x50）、リンク（右列 x320 y400+60i 240x50）を描く。
 * SAMPLE_ISBN以外のISBNはOTHER_PAGESの本になる。
 * ページの文字はRobolectricのネイティブ描画（graphicsMode=NATIVE）で描かれる。LEGACYでは枠だけの同じ大きさの画像になる。
 */
public class BookMaker {

	public static final String SAMPLE_ISBN = "0000000000001";
	public static final String OTHER_ISBN = "9784000000002";

	private static final int W = 600, H = 800;

	// タイトル、単語（FullText.WordsとWordRect）、本文（FullText.Sentence）、索引語（Related）
	private static final String[][] SAMPLE_PAGES = {
		{ "表紙", "サンプル sample", "サンプル sample の表紙です。", "" },
		{ "目次", "目次 contents", "目次 contents りんご 3 東京 4 リンク 5", "" },
		{ "りんご", "りんご apple 果物", "りんご apple は赤い果物です。", "りんご apple 果物" },
		{ "東京", "東京 tokyo 地図", "東京 tokyo の地図を見ます。", "東京 tokyo 地図" },
		{ "リンク", "リンク link", "リンク link のページです。", "リンク" },
		{ "索引", "索引 index", "索引 index りんご apple 東京 tokyo", "" },
	};
	private static final String[][] OTHER_PAGES = {
		{ "表紙", "旅 travel", "旅 travel の本の表紙です。", "" },
		{ "東京", "東京 tokyo 電車 train", "東京 tokyo を電車 train で回ります。", "東京 tokyo 電車" },
		{ "りんご", "りんご apple 青森", "青森のりんご apple の話です。", "りんご apple 青森" },
		{ "索引", "索引 index", "索引 index 東京 tokyo りんご apple", "" },
	};
	// ページ、URL、ラベル（Link.Word）
	private static final String[][] SAMPLE_LINKS = {
		{ "4", "2", "p.3 りんご" },
		{ "4", "http://www.example.com/", "Web" },
		{ "4", "isbn://" + OTHER_ISBN + "#2", "別の本" },
		{ "4", "movie://sample.mp4", "動画" },
		{ "4", "audio://sample.mp3", "音声" },
	};
	private static final String[][] OTHER_LINKS = {
		{ "1", "3", "p.4 索引" },
		{ "1", "isbn://" + SAMPLE_ISBN + "#5", "サンプル" },
	};
	// ページ、漢字、カナ（Keyword）
	private static final String[][] SAMPLE_KEYWORDS = { { "2", "りんご", "リンゴ" }, { "3", "東京", "トウキョウ" } };
	private static final String[][] OTHER_KEYWORDS = { { "2", "りんご", "リンゴ" }, { "1", "東京", "トウキョウ" } };

	private static final String HTML = "<html><head><meta charset=\"utf-8\"><link rel=\"stylesheet\" href=\"default.css\">"
			+ "<title>計算</title></head><body><h1>計算</h1><p id=\"r\">1 + 2 = 3</p>"
			+ "<button onclick=\"android.toClip(document.getElementById('r').innerText)\">コピー</button></body></html>\n";
	private static final String CSS = "body { font-family: sans-serif; }\nh1 { color: #336699; }\n";

	public static String bookName(String isbn) {
		return SAMPLE_ISBN.equals(isbn) ? "サンプルブック" : "もう一つの本";
	}

	/**
	 * 書籍フォルダdirに書籍のファイルを書く
	 * @return dir
	 */
	public static File writeBook(File dir, String isbn) throws IOException {
		boolean sample = SAMPLE_ISBN.equals(isbn);
		String[][] pages = sample ? SAMPLE_PAGES : OTHER_PAGES;
		String[][] links = sample ? SAMPLE_LINKS : OTHER_LINKS;
		String md5 = Common.getMD5Str(isbn);
		dir.mkdirs();
		writeDB(new File(dir, md5 + ".db"), pages, links, sample ? SAMPLE_KEYWORDS : OTHER_KEYWORDS, sample ? 1 : 0);

		ArrayList<String> names = new ArrayList<String>();
		ArrayList<byte[]> data = new ArrayList<byte[]>();
		for (int p = 0; p < pages.length; p++) {
			Bitmap bmp = drawPage(pages[p][0], p + 1, pages[p][1].split(" "), pageLinks(links, p));
			if (p == 0) {
				Files.write(new File(dir, md5 + "-0.png").toPath(), png(Bitmap.createScaledBitmap(bmp, 75, 100, true)));
				Files.write(new File(dir, md5 + "-1.png").toPath(), png(Bitmap.createScaledBitmap(bmp, 300, 400, true)));
			}
			names.add((p + 1) + ".png");
			data.add(png(bmp));
		}
		names.add("calc.html");
		data.add(HTML.getBytes("UTF-8"));
		names.add("default.css");
		data.add(CSS.getBytes("UTF-8"));
		writeDat(dir, names, data);
		return dir;
	}

	/**
	 * ストアが配信するzip（書籍のファイルを階層なしで格納）を書く
	 */
	public static void writeZip(File zip, String isbn) throws IOException {
		File dir = writeBook(Files.createTempDirectory("book").toFile(), isbn);
		File[] files = dir.listFiles();
		Arrays.sort(files);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (File f : files) {
			out.putNextEntry(new ZipEntry(f.getName()));
			out.write(Files.readAllBytes(f.toPath()));
			out.closeEntry();
			f.delete();
		}
		out.close();
		dir.delete();
	}

	private static void writeDB(File file, String[][] pages, String[][] links, String[][] keywords, int toc) throws IOException {
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE Info (Toc INTEGER, Related INTEGER, LeftFlg TEXT)");
		db.execSQL("CREATE TABLE Page (Page INTEGER, Nombre TEXT, Title TEXT, Width INTEGER, Height INTEGER)");
		db.execSQL("CREATE VIRTUAL TABLE FullText USING fts3(Page, Words, Sentence)");
		db.execSQL("CREATE TABLE Related (Id INTEGER PRIMARY KEY, Nombre TEXT, Words TEXT)");
		db.execSQL("CREATE TABLE WordRect (Page INTEGER, Word TEXT, X INTEGER, Y INTEGER, Width INTEGER, Height INTEGER)");
		db.execSQL("CREATE TABLE Link (Id INTEGER PRIMARY KEY, Page INTEGER, X INTEGER, Y INTEGER, Width INTEGER, Height INTEGER, Url TEXT, Word TEXT)");
		db.execSQL("CREATE TABLE MinRect (Page INTEGER, StartX INTEGER, StartY INTEGER, Width INTEGER)");
		db.execSQL("CREATE TABLE Keyword (Page INTEGER, Kanji TEXT, Kana TEXT)");
		// 索引ページは最後のページ
		db.execSQL("INSERT INTO Info VALUES (?, ?, ?)", new Object[] { toc, pages.length - 1, "false" });
		for (int p = 0; p < pages.length; p++) {
			String nombre = Integer.toString(p + 1);
			db.execSQL("INSERT INTO Page VALUES (?, ?, ?, ?, ?)", new Object[] { p, nombre, pages[p][0], W, H });
			// FTSの列には型がないので、Page = ? （文字列）で引けるようにPageは文字列で入れる
			db.execSQL("INSERT INTO FullText VALUES (?, ?, ?)", new Object[] { Integer.toString(p), pages[p][1], pages[p][2] });
			String[] words = pages[p][1].split(" ");
			for (int i = 0; i < words.length; i++) {
				Rect r = cell(40, i);
				db.execSQL("INSERT INTO WordRect VALUES (?, ?, ?, ?, ?, ?)", new Object[] { p, words[i], r.left, r.top, r.width(), r.height() });
			}
			for (String w : pages[p][3].split(" ")) {
				if (!w.equals("")) db.execSQL("INSERT INTO Related (Nombre, Words) VALUES (?, ?)", new Object[] { nombre, w });
			}
			db.execSQL("INSERT INTO MinRect VALUES (?, ?, ?, ?)", new Object[] { p, 40, 20, 520 });
			ArrayList<String[]> pl = pageLinks(links, p);
			for (int i = 0; i < pl.size(); i++) {
				Rect r = cell(320, i);
				db.execSQL("INSERT INTO Link (Page, X, Y, Width, Height, Url, Word) VALUES (?, ?, ?, ?, ?, ?, ?)",
						new Object[] { p, r.left, r.top, r.width(), r.height(), pl.get(i)[1], pl.get(i)[2] });
			}
		}
		for (String[] k : keywords) {
			db.execSQL("INSERT INTO Keyword VALUES (?, ?, ?)", new Object[] { Integer.parseInt(k[0]), k[1], k[2] });
		}
		db.close();
		new File(file.getPath() + "-journal").delete();
		Common.xorEncodeDB(file.getPath());
	}

	private static ArrayList<String[]> pageLinks(String[][] links, int page) {
		ArrayList<String[]> result = new ArrayList<String[]>();
		for (String[] l : links) {
			if (Integer.parseInt(l[0]) == page) result.add(l);
		}
		return result;
	}

	// 単語（x=40）とリンク（x=320）の枠：i番目は y=400+60i、240x50
	private static Rect cell(int x, int i) {
		return new Rect(x, 400 + i * 60, x + 240, 400 + i * 60 + 50);
	}

	private static Bitmap drawPage(String title, int nombre, String[] words, ArrayList<String[]> links) {
		Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.WHITE);
		Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		text.setColor(Color.BLACK);
		text.setTextAlign(Paint.Align.CENTER);
		text.setTextSize(40);
		canvas.drawText(title, W / 2, 80, text);
		text.setTextSize(200);
		canvas.drawText(Integer.toString(nombre), W / 2, 330, text);
		text.setTextSize(32);
		Paint frame = new Paint();
		frame.setStyle(Paint.Style.STROKE);
		frame.setColor(Color.GRAY);
		for (int i = 0; i < words.length + links.size(); i++) {
			Rect r = (i < words.length) ? cell(40, i) : cell(320, i - words.length);
			canvas.drawRect(r, frame);
			canvas.drawText((i < words.length) ? words[i] : links.get(i - words.length)[2], r.centerX(), r.bottom - 13, text);
		}
		return bmp;
	}

	private static byte[] png(Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static void writeDat(File dir, ArrayList<String> names, ArrayList<byte[]> data) throws IOException {
		FileOutputStream main = new FileOutputStream(new File(dir, "MAIN.DAT"));
		ByteBuffer address = ByteBuffer.allocate(16 * names.size()).order(ByteOrder.LITTLE_ENDIAN);
		StringBuilder lines = new StringBuilder();
		int pos = 0;
		for (int i = 0; i < names.size(); i++) {
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			DeflaterOutputStream dos = new DeflaterOutputStream(z);
			dos.write(data.get(i));
			dos.close();
			main.write(z.toByteArray());
			address.putInt(0).putInt(pos).putInt(pos + z.size()).putInt(data.get(i).length + 1);
			pos += z.size();
			lines.append(names.get(i)).append('\n');
		}
		main.close();
		byte[] a = address.array();
		for (int i = 0; i < a.length; i++) {
			a[i] ^= 0xFF;
		}
		Files.write(new File(dir, "ADDRESS.DAT").toPath(), a);
		Files.write(new File(dir, "LINENUMBER.DAT").toPath(), lines.toString().getBytes("UTF-8"));
	}
}
