/*
 * Static helpers covering storage paths and folder setup, product ID issue and storage, license
 * key mixing, file, asset and bitmap I/O, text conversion, unit formatting, display-size checks
 * and a header XOR on database files. Define.SD_ROOT_DIR is the shared root for the path helpers,
 * so renameSDRootPath or userSelectSDPath must run before initDirectory, getM2PRDirs or the bitmap
 * paths for a changed root to apply. The static debug flag, set by isDebuggable, turns on LOG
 * output, a fixed product ID and the tmp folder. getProductID reads and writes the ID through
 * preferences and a hidden file, and getDeviceLkey mixes that ID into a license key.
 */
package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.zalratec.m2plus.MyApp;
import com.zalratec.m2plus.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Common {
	
	/**
	 * デバッグ用フラグ
	 */
	public static boolean debug = false;

	// Preferences内のProductIDに利用するキー
    private static final String pidPrefKey = "productID";
    // Preferences内のPrevious ProductIDに利用するキー
    private static final String prevPidPrefKey = "prevProductID";
    // 非表示状態のProductIDファイル名
    private static final String hidePidFile =
            Environment.getExternalStorageDirectory().toString() + "/.com.m2plus.pid";	
	
	/**
	 * MD5計算をする
	 * 
	 * @param str	MD5計算したい文字列
	 * @return		計算された文字列
	 */
	public static String getMD5Str(String str){
		// Returns 32 lowercase hex digits of the MD5 of the string's bytes in the platform default
		// charset, or an empty string if MD5 is unavailable; book IDs are hashed this way to name
		// their folders and files.
		String ret= "";
	    try {
	        MessageDigest digest = MessageDigest.getInstance("MD5");

	        digest.update(str.getBytes());
	        for(byte data : digest.digest()) {
	            // The mask gives 0-255, so each byte prints as exactly two hex digits, e.g. -1 as
	            // ff.
	            ret+= String.format("%02x", data & 0xFF);
	        }
	    } catch (NoSuchAlgorithmException e) {
	        // never thrown
	    }
	    return ret;
	}
	
	/**
	 * フルスクリーン設定
	 * @param activity	設定画面
	 */
	public static void fullScreenSetting(Activity activity) {
        //フルスクリーン設定
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing FullScreen preference counts as true, so the window is fullscreen until the
        // user turns it off; the else branch undoes an earlier call on the same window.
        if(pref.getBoolean("FullScreen", true) == true)
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
        	activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	/**
	 * SDカードの存在チェック
	 * 
	 * @param activity	チェック元のActivity
	 * @return	true : マウントされている false : マウントされていない
	 */
	public static boolean SDMountCheck(Activity activity) {

			// SDカードが存在しない場合はエラー
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				// SDカードが存在しない場合
				showAlertDialogAndFinish(activity,
						R.string.SDNoMountErrorTitle,
						R.string.SDNoMountErrorText);
				// The dialog finishes the activity only once OK is tapped, so this false return is
				// what tells the caller to stop its own setup at once.
				return false;
			}
			return true;
	}

	/**
	 * デバグモードかの判定
	 * 
	 * @param context コンテキスト
	 * @return true : デバグモードである／false : デバグモードではない
	 */
	public static boolean isDebuggable(Context context) {
		// Besides answering, a debuggable build switches the shared debug flag on; nothing here
		// switches it back off, and a failed package lookup leaves it unchanged.
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	    if((ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE){
	    	debug = true;
	    	return true;
	    }
	    return false;
	}

	/**
	 * LOG出力
	 * 
	 * @param str	LOG表示文字列
	 */
	public static void LOG(String str) {
		if (debug){
			StackTraceElement[] stacks = new Throwable().getStackTrace();
			// Element 0 is this method, so element 1 is the caller, and the log tag becomes its
			// class name, a colon and its line number; nothing is logged unless the debug flag is
			// set.
			Log.d(stacks[1].getClassName()+":"+stacks[1].getLineNumber(), str);
		}
	}
	
	/**
	 * M2PRを動作させるためのディレクトリ準備
	 */
	public static void initDirectory() {
		
		// SDカードのファイルを作成
		new File(Define.SD_ROOT_DIR).mkdir();

		// データファイルディレクトリを作成
		new File("/data/data/com.zalratec.m2plus/databases/").mkdir();
		// mkdir creates one level only and returns false without error if the parent is missing or
		// the folder exists; the SD root is made first so a tmp folder derived from it has a
		// parent.
		new File("/data/data/com.zalratec.m2plus/files/").mkdir();
		if(debug)
			new File(Define.SD_TMP_DIR).mkdir();
	}

	/**
	 * アラートダイアログを表示して、Activityを終了させる。
	 * 利用例：SDカード未接続時に表示してActivityを終了させる。
	 * 
	 * @param activity ターゲットとするActivity
	 * @param title ダイアログ表示タイトルの文字列リソースID
	 * @param message ダイアログ表示メッセージの文字列リソースID
	 */
	public static void showAlertDialogAndFinish(final Activity activity, int title, int message) {
		// The activity is finished only from the OK button's handler, not when the dialog is built
		// or shown.
		new AlertDialog.Builder(activity)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.STRING_OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							// 終了
							activity.finish();
					}
				}
			)
			.show(); // ダイアログを表示
	}

	/**
	 * シンプルなアラートダイアログを表示する。
	 * 利用例：不許可動作を行った際などにメッセージ表示する。
	 * 
	 * @param context Context
	 * @param message ダイアログ表示メッセージの文字列リソースID
	 */
	public static void showAlertDialog(Context context, int message) {
		// The OK button has no listener, so tapping it only dismisses the dialog and the caller
		// keeps running; the String overload below does the same for text built at run time.
		new AlertDialog.Builder(context)
			.setMessage(message)
			.setPositiveButton(R.string.STRING_OK, null)
			.show(); // ダイアログを表示
	}

	/**
	 * シンプルなアラートダイアログを表示する。
	 * 利用例：不許可動作を行った際などにメッセージ表示する。
	 * 
	 * @param context Context
	 * @param message ダイアログ表示メッセージ
	 */
	public static void showAlertDialog(Context context, String message) {
		new AlertDialog.Builder(context)
			.setMessage(message)
			.setPositiveButton(R.string.STRING_OK, null)
			.show(); // ダイアログを表示
	}
	
	/**
	 * アプリのversionCodeを返す
	 * @param context コンテキスト
	 * @return versionCode
	 */
	public static int getVersionCode(Context context) {
		// -1 is returned if the lookup of this app's own package fails.
		int versionCode = -1;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}
	
	/**
	 * アプリのversionNameを返す
	 * @param context コンテキスト
	 * @return versionName
	 */
	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}
	
	/**
	 * ネットワークに接続されているかを調べる
	 *
	 * @param context コンテキスト
	 * @return true : 接続されている false : 接続されていない
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm=
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no network is active, which counts as not
		// connected; an active network that is still connecting also gives false.
		NetworkInfo info=cm.getActiveNetworkInfo();
		if (info!=null) return info.isConnected();
		return false;
	}
	
	/**
	 * Hashes ib and cd joined by a slash, so ib a and cd b hash the text a/b, and the slash keeps
	 * ab plus c apart from a plus bc. The result is 32 lowercase hex digits, or null only if MD5
	 * is unavailable.
	 */
	public static String getCheck(String ib,String cd)
	{
		try {
			
			// make string to MD5
			byte tmpArray[] = MessageDigest.getInstance("MD5").digest((ib+"/"+cd).getBytes()); 
			String md5="";
			for (int i = 0 ; i< tmpArray.length ; i++ ) 
				md5 += String.format("%02x", tmpArray[i] & 0xff); 
			
			return md5;
		} 
		catch(NoSuchAlgorithmException nsae) {
		}
		
		return null;
	}
	
	/**
	 * プロダクトID(G1234567890)を取得する
	 * 
	 * @return プロダクトID
	 */
	public static String getProductID() {
            // Sources are tried in order: the fixed debug ID, the ID in preferences, the first
            // line of the hidden file, then a new ID from ANDROID_ID. Whichever wins is saved to
            // both stores on every call, so an ID found only in the file is restored to
            // preferences and the debug ID overwrites the stored one.
            String pid = null;

            // デバッグ時はG0000000000
            if(debug)
                pid = "G0000000000";

            // PreferencesあるいはPid用ファイルに書き込まれている値を取得
            if(pid == null)
                pid = getReaderProductID();
            if(pid == null)
                pid = pidFileRead();
            // いずれからも読み込めなければ発行・書き込み
            if(pid == null) {
				// A new ID is G plus ten digits, one per byte of the last ten characters of
				// ANDROID_ID taken modulo 10; the characters a and 0 (bytes 97 and 48) give digits
				// 7 and 8.
				String ANDROID_ID = Settings.Secure.getString(
						MyApp.appCtx.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				if (ANDROID_ID==null) ANDROID_ID="";
				// Anything shorter than ten characters, a missing ANDROID_ID included, is replaced
				// by a 36-character random UUID, so the substring always has ten characters to
				// take.
				if (ANDROID_ID.length()<10) ANDROID_ID=UUID.randomUUID().toString();
				byte ANDROID_ID_byte[] =
					ANDROID_ID.substring(ANDROID_ID.length()-10).getBytes();

                // ANDROID_ID使用の場合
                pid = "G";
                for (int i = 0; i < ANDROID_ID_byte.length; i++) {
                    pid += ANDROID_ID_byte[i]%10;
                }
            }
            // 取得・発行したPIDを保存
            pidSave(pid);

            return pid;
	}

        // Preferencesに書き込まれているプロダクトIDを取得
        private static String getReaderProductID() {
            // PreferenceManagerのインスタンスを取得
            SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(MyApp.appCtx);
            // null, not an empty string, means no ID is stored, which lets getProductID fall
            // through to the next source.
            return sp.getString(pidPrefKey, null);
        }

        // Pid用ファイルに書き込まれているプロダクトIDを取得
        private static String pidFileRead() {
            String pid;
            try{
                File file = new File(hidePidFile);
                FileReader filereader = new FileReader(file);
                BufferedReader bufferedreader = new BufferedReader(filereader);
                // Only the first line is used; an empty file makes readLine return null, so
                // getProductID treats it like a missing file, and read errors are logged and also
                // yield null.
                pid = bufferedreader.readLine();
                bufferedreader.close();
            } catch (IOException e) {
                LOG(e.toString());
                return null;
            }
            return pid;
        }

        // Preferencesに使用したプロダクトIDを書き込む
        // ProductIDそのものが変更されている場合、以前のIDをPrevious ProductIDに
        private static void pidSave(String pid) {
            // PreferenceManagerのインスタンスを取得
            SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(MyApp.appCtx);
            SharedPreferences.Editor editor = sp.edit();
            // The stored ID is read before anything is written so it can still be copied to the
            // previous-ID key; with nothing stored, the previous ID becomes an empty string.
            String savedPid = getReaderProductID();
            // 未保存の場合は空文字として扱う
            if(savedPid == null)
                savedPid = "";
            // 既に保存されたものと異なるなら、PrevProductIDに以前のIDを保存
            if(!savedPid.equals(pid))
                editor.putString(prevPidPrefKey, savedPid);
            editor.putString(pidPrefKey, pid);
            editor.commit();

            // Pid用ファイルに現在のPIDを書き込む
            try {
                File file = new File(hidePidFile);
                // FileWriter replaces earlier content, so the file holds just the latest ID; write
                // errors are logged and ignored.
                FileWriter filewriter = new FileWriter(file);
                filewriter.write(pid);
                filewriter.close();
            } catch (IOException e) {
                    LOG(e.toString());
            }
        }

	public static String getPrevPid() {
            // PreferenceManagerのインスタンスを取得
            SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(MyApp.appCtx);
            // An empty string comes back both when no previous ID was recorded and when the first
            // save recorded an empty one.
            return sp.getString(prevPidPrefKey, "");
	}
	
	/**
	 * ライセンス認証に用いるデバイス切替用lkeyを取得する。
	 * 
	 * @param lkey 生成元lkey
	 * @return プロダクトIDとlkeyから生成したlkey
	 */
	public static String getDeviceLkey(String lkey) {
		
		// プロダクトIDを取得
		String pid = getProductID();
		
		// Needs pid as G plus ten digits and lkey with digits at positions 3 to 12; each output
		// digit is ((p xor l) mod 10 + l) mod 10. For p=3 and l=5: 3 xor 5 = 6, 6+5 = 11, giving
		// 1. Differing lengths give an empty result, and a non-digit throws NumberFormatException.
		String conv = "";
		// Every G is removed, not just the prefix, leaving the ten digits of a generated ID.
		pid = pid.replaceAll("G", "");
		String lkey_min10 = lkey.substring(3, 13);
		
		byte[] pid_byte = pid.getBytes();
		byte[] lkey_byte = lkey_min10.getBytes();
		if (pid_byte.length == lkey_byte.length){
			for(int i=0; i<pid_byte.length; i++){
				conv += Integer.toString(((Integer.parseInt("" + (char)pid_byte[i]) ^ Integer.parseInt("" + (char)lkey_byte[i])) % 10 + Integer.parseInt("" + (char)lkey_byte[i]))%10);
			}
		}
		
		return conv;
	}

	/**
	 * シンボリックリンクの作成を行う。
	 */
	public static boolean createSymbolicLink(String bookid) throws IOException {

		// アンドロイドのバージョンを取得
		int sdkVersion = Build.VERSION.SDK_INT;

		// SDK 8以降の場合にはシンボリックリンクを貼らない。
		// それより前の場合シンボリックリンクを作成する。
		if(sdkVersion >= Build.VERSION_CODES.FROYO){
			// From API 8 on, true is returned without touching any files; older versions run the
			// shell commands below.
			return true;
		} else {
			// ベースのシンボリックリンクを消す
			String cmdDel = "rm /data/data/com.zalratec.m2plus/databases/"+
					Common.getMD5Str(bookid)+".db";
			// The old link is removed first because ln -s does not replace an existing name. exec
			// starts each command without waiting for it, and the method returns true whatever the
			// commands do.
			Runtime.getRuntime().exec(cmdDel);
			
			// シンボリックリンクを作成
			String ln = "ln -s "+Define.SD_ROOT_DIR+Common.getMD5Str(bookid)+"/"+
					Common.getMD5Str(bookid)+".db /data/data/com.zalratec.m2plus/databases/"+
					Common.getMD5Str(bookid)+".db";
	        Runtime.getRuntime().exec(ln);
		}

		return true;
	}

	/**
	 * SDカード上M2PRディレクトリをスキャンして構成を返す。
	 * 
	 * @return M2PRディレクトリにおける各書籍のディレクトリリスト
	 */
	public static List<String> getM2PRDirs(){
		// listFiles gives null when the root is missing or unreadable, which yields an empty list.
		File[] dirs = new File(Define.SD_ROOT_DIR).listFiles();
		
		String dirname = null;
		List<String> results = new ArrayList<String>();
		// フォルダが無い・読めない場合は空のリスト
		if(dirs == null) return results;
		for(File file : dirs){
			dirname = file.getName();
			
			// tmpディレクトリは棄却する。
			// ディレクトリ以外も棄却する。
			if(!file.isDirectory() || dirname.equals("tmp")) continue;
			
			// Only subfolders other than tmp are kept, in listFiles order, which is unsorted.
			results.add(dirname);
		}
		
		return results;
	}
	
	/**
	 * 見開きサイズBitmapを取得する。
	 * 
	 * @param bookid 書籍のID
	 * @return 該当見開きサイズBitmapの絶対パスを返す。
	 */
	public static String getBigBitmapPath(String bookid){
		return getBitmapPath(bookid, true);
	}
	
	/**
	 * リサイズBitmapを取得する。
	 * 
	 * @param bookid 書籍のID
	 * @return 該当リサイズBitmapの絶対パスを返す。
	 */
	public static String getSmallBitmapPath(String bookid){
		return getBitmapPath(bookid, false);
	}
	
	/**
	 * M2PRディレクトリに配置されるBitmapの絶対パスを取得する。
	 * 
	 * @param bookid 書籍のID
	 * @param isBigBitmap true -> 見開き用Bitmap false -> リサイズBitmap
	 * @return 該当Bitmapの絶対パスを返す。
	 */
	public static String getBitmapPath(String bookid, boolean isBigBitmap){
		// A book's image is root plus md5 plus slash plus md5, followed by -1 for the spread image
		// or -0 for the resized one; the bare name is used if it exists, otherwise .png is
		// appended without checking that it exists.
		String post = null;
		
		// 見開きBitmapのファイル名接尾辞
		if(isBigBitmap)
			post = "-1";
		
		// リサイズBitmapのファイル名接尾辞
		else
			post = "-0";

		String bitmapdir = null;
		// 拡張子なしのファイルが無ければ.png付きのパスを返す
		if((new File(Define.SD_ROOT_DIR+getMD5Str(bookid)+"/"+getMD5Str(bookid)+post)).exists())
		{
			bitmapdir =
				Define.SD_ROOT_DIR+getMD5Str(bookid)+"/"+getMD5Str(bookid)+post;
		} else {
			bitmapdir =
				Define.SD_ROOT_DIR+getMD5Str(bookid)+"/"+getMD5Str(bookid)+post+".png";
		}

		return bitmapdir;
	}
	
	/**
	 * 指定されたパスのBitmapを取得する。
	 * 
	 * @param path Bitmapのパス
	 * @return Bitmap
	 */
	public static Bitmap getBitmapFromSD(String path){
		
		// Bitmapの読み込み。省メモリモードで取得。
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// inPurgeable lets the system reclaim the pixel memory, and RGB_565 uses two bytes per
		// pixel instead of four; decodeFile returns null for a missing or undecodable file.
		opt.inPurgeable = true;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		
		return BitmapFactory.decodeFile(path, opt);
	}
	
	/**
	 * ファイルコピーを行う。
	 * 
	 * @param src コピー元のパス
	 * @param dst 先のパス
	 * @throws IOException ファイル読み込み/書き込み失敗の際に発生
	 */
	public static void copyTransfer(String src, String dst) throws IOException {

		FileOutputStream output = null;
		FileInputStream input = null;
	    FileChannel srcChannel = null;
	    FileChannel dstChannel = null;

	  	try {
	  		input = new FileInputStream(src);
		    srcChannel = input.getChannel();
		    output = new FileOutputStream(dst);
		    dstChannel = output.getChannel();
		    // One transferTo call copies from offset 0 up to the size read here; FileOutputStream
		    // has already truncated any existing dst.
		    srcChannel.transferTo(0, srcChannel.size(), dstChannel);
	  	} finally {
	  	    if ( srcChannel != null ) srcChannel.close();
	  	    if ( dstChannel != null ) dstChannel.close();
	  	    if ( output != null ) output.close();
	  	    if ( input  != null ) input.close();
	  	}
	}
	
	/**
	 * assetsにあるファイルをアプリケーションファイルディレクトリにコピーする。
	 * 
	 * @param asset
	 * @param path
	 * @throws IOException
	 */
	public static void copyAssetsToAppDir(AssetManager asset, String path) throws IOException {
		// Only the last segment of the asset path names the target, so same-named assets in
		// different folders share one target, and an existing file is kept and never refreshed.
		String fileName = new File(path).getName();
		if(new File("/data/data/com.zalratec.m2plus/files/"+"/"+fileName).exists())
			return;
		
		byte[] buf = new byte[1024 * 1024];
		BufferedInputStream bis = new BufferedInputStream(asset.open(path), buf.length);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream("/data/data/com.zalratec.m2plus/files/"+"/"+fileName), buf.length);

        int c;
        try {
            while (true) {
                // read returns -1 at the end of the asset, and each write covers only the c bytes
                // actually read into the 1 MB buffer.
                c = bis.read(buf);
                if (-1 == c)
                    break;
                bos.write(buf, 0, c);
            }
        } finally {
            bos.close();
            bis.close();
        }
	}

	
	/**
	 * assetsにあるファイルの内容を受け取る。
	 * 
	 * @param manager
	 * @param path
	 * @throws IOException
	 */
	public static String  assetsToString(AssetManager manager, String path) throws IOException {
		byte[] buf = new byte[1024 * 1024];
		BufferedInputStream bufin = new BufferedInputStream(manager.open(path), buf.length);
        
		ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while (true) {
            c = bufin.read(buf);
            if (-1 == c)
                break;
            out.write(buf, 0, c);
        }
        out.close();
        bufin.close();
        // The whole asset is held in memory and decoded with the platform default charset.
        return out.toString();
	}

	/**
	 * アプリケーションファイルディレクトリのファイルにStringを保存する。
	 * 
	 * @param name
	 * @param str
	 * @throws IOException
	 */
	public static void StringToAppFilesDir(String name, String str) throws IOException {
		byte[] buf = new byte[1024 * 1024];
		BufferedOutputStream out = new BufferedOutputStream(
				new FileOutputStream("/data/data/com.zalratec.m2plus/files/"+"/"+name), buf.length);
	    // Writes str as UTF-8, replacing any existing file of that name in the app's files folder.
	    out.write(str.getBytes("UTF-8"),0,str.getBytes("UTF-8").length);
	    out.close();
	}
	
	/**
	 * 半角アルファベットと半角数字を全角に変換する<br/>
	 * 
	 * @param str 変換前文字列
	 * @return 変換後文字列
	 */
	public static String convZenkaku(String str) {

		String zen_str;

		// Letters then digits; the passes touch disjoint characters, so order does not matter, and
		// symbols and spaces stay half-width.
		zen_str = hankakuAlphabetToZenkakuAlphabet(str);
		zen_str = hankakuNumToZenkakuNum(zen_str);

		return zen_str;
	}
	/**
	 * 半角アルファベットを全角に変換<br/>
	 * 
	 * @param str 変換前文字列
	 * @return 変換後文字列
	 */
	private static String hankakuAlphabetToZenkakuAlphabet(String str) {

		StringBuffer result_str = new StringBuffer(str);

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			if ('a' <= c && c <= 'z') {
				// Shifts ASCII letters by a fixed offset into the fullwidth block: a (0x61)
				// becomes 0xFF41, and A (0x41) becomes 0xFF21 below.
				c += 0xFF41 - 'a';
				result_str.setCharAt(i, c);
			} else if ('A' <= c && c <= 'Z') {
				c += 0xFF21 - 'A';
				result_str.setCharAt(i, c);
			}
		}

		return result_str.toString();
	}
	/**
	 * 半角数字を全角に変換<br/>
	 * 
	 * @param str 変換前文字列
	 * @return 変換後文字列
	 */
	private static String hankakuNumToZenkakuNum(String str) {

		StringBuffer result_str = new StringBuffer(str);

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			if ('0' <= c && c <= '9') {
				// Digits shift the same way, so 5 (0x35) becomes 0xFF15.
				c += 0xFF10 - '0';
				result_str.setCharAt(i, c);
			} 
		}
		return result_str.toString();
	}
	/**
	 * ひらがな→カタカナ変換<br/>
	 * 
	 * @param str 変換前文字列
	 * @return 変換後文字列
	 */
	public static String convKana(String str) {
		char[] charArray = str.toCharArray();
		for (int i = 0 ; i < str.length(); i++) {
			// Hiragana codes 0x3040-0x309F move up 0x60 into katakana, e.g. 0x3041 to 0x30A1.
			int c = charArray[i];
			// 濁点・半濁点 (0x3099-0x309C) はひらがなとカタカナに共通なので変換しない
			if (0x3040 <= c && c <= 0x309F && (c < 0x3099 || 0x309C < c)) c += 0x60;
			charArray[i] = (char)c;
		}
		return new String(charArray);
	}

	/**
	 * 拡張子を削除する
	 * @param filename	対象ファイルネーム
	 * @return	String 拡張子をとった後のファイルネーム
	 */
	public static String removeFileExtension(String filename){
		 // Only the last dot counts, so a.b.c gives a.b; a name with no dot or only a leading one,
		 // such as .nomedia, is returned whole.
		 int idx = filename.lastIndexOf('.');
		 if (idx == -1) {
			 return filename;
		 }
		 else if (idx == 0) {
			 return filename;
		 }
		 else{
			 return filename.substring(0,idx);
		 }
	}

	/**
	 * 半角全角スペースの削除をする<br/><br/>
	 * 利用例：前後のスペースを削除したい場合など<br/>
	 * 半角全角スペースを削除する（改良版Trim())<br/>
	 * 
	 * @param str 処理したい文字列
	 * @return 変換後文字列
	 */
	public static String trimUni(String str) {
		int len = str.length();
		char[] val = str.toCharArray();

		int st = 0;
		// Any char at or below U+0020, control characters included, and the ideographic space
		// 12288 (U+3000) count as blank. For U+3000, a, b and a space, st stops at 1 and len at 3,
		// giving ab; the same instance is returned when nothing is trimmed.
		while ((st < len)
				&& ((val[st] <= ' ') || (val[st] == (char) 12288))) // 一文字目にスペースがあるかぎり
			st++;

		// 最後の文字まで行ったり空白じゃない文字にあったら抜ける
		while ((st < len)
				&& ((val[len - 1] <= ' ') || (val[len - 1] == (char) 12288)))
			len--;

		// 削除対象が無ければ元の文字列を返す
		if ((st > 0) || (len < str.length())) {
			return str.substring(st, len);
		} else {
			return str;
		}
	}
	
	/**
	 * ファイルサイズの単位を変換する<br>
	 * 
	 * @param size バイト数
	 * @param bSuffix 単位を付けるか
	 * @return ファイルサイズ
	 */
	public static String convUnit(long size, boolean bSuffix) {
		// Units step by 1000, not 1024, and only when the value exceeds 1000, so 1,000,000 bytes
		// shows as 1000.00KB while 1,500,000 shows as 1.50MB; 500 bytes gives 0.50KB. The decimal
		// mark follows the default locale.
		double s = (double)size / 1000.0;
		String unit = "KB";

		if(s > 1000){
			s = s / 1000.0;
			unit = "MB";
		}
		if(s > 1000){
			s = s / 1000.0;
			unit = "GB";
		}
		if(bSuffix)
			return String.format("%1.2f%s", s, unit);
		else
			return String.format("%1.2f", s);
	}
	
	/**
	 * Same 1000-step scaling as convUnit with rate suffixes, so 2,500,000 gives 2.50Mbps.
	 */
	public static String convHttpUnit(long size) {
		double s = (double)size / 1000.0;
		String unit = "Kbps";

		if(s > 1000){
			s = s / 1000.0;
			unit = "Mbps";
		}
		if(s > 1000){
			s = s / 1000.0;
			unit = "Gbps";
		}
		return String.format("%1.2f%s", s, unit);
	}

	public static int getWidthPixels(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}
	public static int getHeightPixels(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}

	public static float getRealDisplaySize(Activity activity) {
	    DisplayMetrics metrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    // Pixels over dots per inch give inches per side, and the diagonal follows by Pythagoras:
	    // 1280 by 800 pixels at 213 dpi gives about 6.01 by 3.76 inches, a diagonal of about 7.09.
	    float width = metrics.widthPixels / metrics.xdpi;
	    float height = metrics.heightPixels / metrics.ydpi;
	    float realDisplaySize = (float) Math.sqrt(width * width + height * height);
	    LOG("realDisplaySize:" + Float.toString(realDisplaySize));
	    return realDisplaySize;
	}
	
	public static float getRealDisplaySize(View view) {
		// The view's context must be an Activity, or the cast throws ClassCastException; the same
		// holds for the View overloads below.
		return getRealDisplaySize((Activity)view.getContext());
	}
	
	public static boolean isTablet(Activity activity) {
		// Diagonals of 6.5 inches or more count as tablets, so the 7.09-inch example above does.
		if(6.5f <= getRealDisplaySize(activity))
			return true;
		else
			return false;
	}
	
	public static boolean isTablet(View view) {
		return isTablet((Activity)view.getContext());
	}
	
	public static long getInternalMemoryAvailableSize() {
		long count;	
		File data = Environment.getDataDirectory();
		if (data != null) {
			StatFs stats = new StatFs(data.getPath());
			// Both factors are widened to long before multiplying so large volumes do not overflow
			// int; -1 means no data directory was found.
			count = (long)stats.getAvailableBlocks() * (long)stats.getBlockSize();
		}
		else {
			count = -1;
		}
		return count;
	}
	
	public static long getSDFreeSpace() {
		StatFs statFs = new StatFs(Define.SD_ROOT_DIR);
		// Block size is widened to long before the multiply, giving free bytes on the volume of
		// the current SD root.
		long freeSpace =  (long)statFs.getBlockSize() * statFs.getAvailableBlocks();
		return freeSpace;
	}
	
	// DocomoT01D対策
	public static void renameSDRootPath(){
        try {
			// The URL-encoded model name is compared; for the matching model the root moves into
			// external_sd, and tmp is rebuilt because it is derived from the root.
			if(URLEncoder.encode(android.os.Build.MODEL,"UTF-8").equals("T-01D")){
				Define.SD_ROOT_DIR = 
						Environment.getExternalStorageDirectory().toString() + "/external_sd/M2PR/"; 
			    Define.SD_TMP_DIR = Define.SD_ROOT_DIR+"tmp/";	
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
	}
	
	public static void userSelectSDPath(Context context)
	{
        SharedPreferences data = context.getSharedPreferences("M2PlusReaderPref", Context.MODE_PRIVATE);
        String strBaseDir = data.getString("BaseDir", "");
        
        // An empty or missing BaseDir keeps the current root; otherwise the root becomes
        // BaseDir/M2PR/ with tmp under it, and whichever of this and renameSDRootPath runs last
        // decides the root.
        if( strBaseDir.equals("") == true )
        	return;
        
		Define.SD_ROOT_DIR = strBaseDir+"/M2PR/"; 
	    Define.SD_TMP_DIR = Define.SD_ROOT_DIR+"tmp/";
	}
	
	/**
	 * Deletes depth first, removing children before their folder because File.delete only removes
	 * empty directories; a missing path does nothing and failures are not reported.
	 */
	public static void delete(File fp){

	    if (!fp.exists()) {
	        return;
	    }
	 
	    if (fp.isFile()) {
	        fp.delete();
	    }
	 
	    if (fp.isDirectory()) {
	        File[] child = fp.listFiles();

	        for (int i = 0; i < child.length; i++){
	        	delete(child[i]);
	        }
	        fp.delete();
	    }
	}
	
	public static void delete(String fname) {
		File fp = new File(fname);
		delete(fp);
	}

	// 区切り文字で連結する
	// demit : 挟むもの
	public static String implode(List<String> vals, String demit){
		// The separator goes only between items, so a, b, c with a comma gives a,b,c; an empty
		// list gives an empty string.
		StringBuilder sb = new StringBuilder();

		for(int i = 0; i < vals.size(); i++)
		{
			if(i != 0)
			{
				sb.append(demit);
			}
			sb.append(vals.get(i));
		}

		return sb.toString();
	}
	
	
	/**
	 * True only for what Integer.parseInt accepts: a leading sign is allowed, while decimals,
	 * blanks and values beyond int range such as 2147483648 give false.
	 */
	public static boolean isNumeric(String str){
		try{
			Integer.parseInt(str);
		}catch(NumberFormatException ne){
			return false;
		}
		return true;
	}

	public static void hideSoftKeyboard(Activity act) {
		InputMethodManager mgr = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = act.getCurrentFocus();
		// The window token comes from the focused view; with nothing focused the keyboard is left
		// as is.
		if (v != null) {
			mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	public static void hideSoftKeyboard(View v) {
		hideSoftKeyboard((Activity)v.getContext());
	}

	/**
	 * Keeps at most one toast in a shared static slot: show cancels the remembered toast before
	 * showing itself, so rapid messages replace each other instead of queueing.
	 */
	public static class MyToast extends Toast {

		public MyToast(Context context) {
			super(context);
		}

		@Override
		public void show(){
			MyToast.setToast(this);
			super.show();
		}

		private static Toast sToast = null;

		/**
		 * Any Toast may be registered here, not only MyToast.
		 */
		public static void setToast(Toast toast) {
			if (sToast != null)
				sToast.cancel();
			sToast = toast;
		}

		public static void cancelToast() {
			if (sToast != null)
				sToast.cancel();
			// Clearing the slot means a later setToast has nothing left to cancel.
			sToast = null;
		}
	}
	
	public static void xorEncodeDB(String filename) throws IOException {
		xorConvDB(filename, true);
	}
	
	public static void xorDecodeDB(String filename) throws IOException {
		xorConvDB(filename, false);
	}
	
	/**
	 * Only the first 32 bytes change. A plain SQLite file starts with the text SQLite format 3, so
	 * encoding runs only when SQLite is found and decoding only when it is absent, making a repeat
	 * in the same direction a no-op. Files under 32 bytes make readByte throw EOFException.
	 */
	private static void xorConvDB(String filename, boolean encflag) throws IOException {
		RandomAccessFile fp = new RandomAccessFile(filename, "rw");
		fp.seek(0);
		
		byte[] buf = new byte[32];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = fp.readByte();
		}

		String decstr = new String(buf);

		// 暗号化時は平文のSQLiteヘッダがある場合、復号化時は無い場合のみ変換する
		if ((encflag && decstr.indexOf("SQLite") != -1)
			|| (!encflag && decstr.indexOf("SQLite") == -1))
		{

			// 暗号化と復号化で同じxorキーを使用する
			String xorkey = "wvB(LmteX|_qaPt9{zs|O!b/OgQ?XH9%";
			// XOR with the same key is its own inverse, so one routine both encodes and decodes.
			byte[] xorbuf = xorConv(buf, xorkey);

			// Seeking back to 0 makes the converted header overwrite the bytes just read.
			fp.seek(0);
			fp.write(xorbuf);
		}
		fp.close();
	}
	
	private static byte[] xorConv(byte[] buf, String xorkey) {
		byte[] keybuf = xorkey.getBytes();
		byte[] retbuf = new byte[buf.length];
		for (int i = 0; i < buf.length; i++) {
			// Key bytes repeat via i mod key length; with a 32-byte header and this 32-character
			// key, each header byte meets exactly one key byte.
			int k = (i % keybuf.length);
			retbuf[i] = (byte) (keybuf[k] ^ buf[i]);
		}
		return retbuf;
	}
}
