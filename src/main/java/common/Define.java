package common;

import android.os.Environment;

/**
 * 定数定義
 * SD_ROOT_DIR と SD_TMP_DIR は Common.renameSDRootPath / Common.userSelectSDPath が書き換えるため final にしない。
 */
public class Define {

	// SDカード上のM2PRディレクトリ（末尾は"/"）
	public static String SD_ROOT_DIR = Environment.getExternalStorageDirectory().toString() + "/M2PR/";
	// M2PRディレクトリ内の一時ディレクトリ
	public static String SD_TMP_DIR = SD_ROOT_DIR + "tmp/";
}
