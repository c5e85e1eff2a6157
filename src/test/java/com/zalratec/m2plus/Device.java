package com.zalratec.m2plus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import common.Common;
import common.Define;

import db.UserInfoDB;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import reader.ReaderCommon;
import stubs.BookMaker;

/**
 * The host's state as on a device whose external storage is mounted, for the tests and the start.
 * Robolectric keeps the app's static fields from one test to the next, so each test starts here.
 */
public class Device {
	public static final String APP_DIR = "/data/data/com.zalratec.m2plus/";

	public static Context setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Define.SD_ROOT_DIR = Environment.getExternalStorageDirectory() + "/M2PR/";
		Define.SD_TMP_DIR = Define.SD_ROOT_DIR + "tmp/";
		new File(Define.SD_ROOT_DIR).mkdirs();
		// The code's fixed paths: on a device the app's databases folder is this one.
		Files.deleteIfExists(Paths.get(APP_DIR + "databases"));
		Common.delete(APP_DIR);
		new File(APP_DIR + "files").mkdirs();
		File databases = context.getDatabasePath("UserInfo.db").getParentFile();
		databases.mkdirs();
		Files.createSymbolicLink(Paths.get(APP_DIR + "databases"), databases.toPath());
		// UserInfoDB keeps its helper, opened on the previous test's folder.
		setStatic(UserInfoDB.class, "helper", null);
		setStatic(Class.forName("db.UserInfoDB$DBHelper"), "helper", null);
		new UserInfoDB(context);
		return context;
	}

	/** Puts a book in place as the store's download does: its files under M2PR/<md5>/ and its rows in UserInfo.db. */
	public static void installBook(String isbn, String lkey) throws Exception {
		String dir = Define.SD_ROOT_DIR + Common.getMD5Str(isbn);
		BookMaker.writeBook(new File(dir), isbn);
		UserInfoDB.addContents(isbn, BookMaker.bookName(isbn), "サンプル出版", "1", lkey, "YES");
		UserInfoDB.setLineNumber(isbn, ReaderCommon.loadLineNumber(dir + "/LINENUMBER.DAT"));
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
