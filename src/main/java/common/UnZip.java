/*
 * Unpacks a zip archive into a directory on its own thread, which the constructor starts, and
 * reports progress to a Handler. run wraps unZip and maps ZipException and IOException to status
 * values. Its finally block then deletes the zip and posts the last state, so one closing message
 * follows any number of running messages. Another thread may set kill to stop between buffers, and
 * decompress_size against total_size gives a progress ratio.
 */
package common;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * zipファイルをディレクトリに解凍する。生成と同時にスレッドを開始する。
 * メッセージは what 0、obj に Status：書き出しの度に UNZIP_RUNNING、最後に結果を1回送る。
 * 解凍元のzipファイルは結果によらず最後に削除する。
 */
public class UnZip extends Thread {

	public enum Status {
		UNZIP_RUNNING, UNZIP_SUCCESS, UNZIP_ABORT, UNZIP_ZIP_EXCEPTION, UNZIP_IO_EXCEPTION, UNZIP_PATH_FAIL
	}

	private final Handler handler;
	private final String isbn;
	private final String zipPath;
	private final String dirPath;
	private Status state = Status.UNZIP_RUNNING;
	public volatile boolean kill = false;
	// 展開済みバイト数と展開後の合計バイト数
	public long decompress_size = 0;
	public long total_size = 0;

	public UnZip(Handler _handler, String _isbn, String _zipPath, String _dirPath) {
		handler = _handler;
		isbn = _isbn;
		zipPath = _zipPath;
		dirPath = _dirPath;
		// Starting inside the constructor means the thread runs as soon as the object exists, and
		// every field is assigned before this call.
		start();
	}

	@Override
	public void run() {
		try {
			Common.LOG(isbn + ":" + zipPath + " -> " + dirPath);
			unZip();
		} catch (ZipException e) {
			state = Status.UNZIP_ZIP_EXCEPTION;
			Common.LOG(e.toString());
		} catch (IOException e) {
			state = Status.UNZIP_IO_EXCEPTION;
			Common.LOG(e.toString());
		} finally {
			Common.LOG("state:" + state);
			new File(zipPath).delete();
			Message message = handler.obtainMessage(0, 0, 0, state);
			handler.sendMessage(message);
		}
	}

	private void unZip() throws IOException {
		File dir = new File(dirPath);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			state = Status.UNZIP_PATH_FAIL;
			return;
		}

		ZipFile zipFile = new ZipFile(zipPath);
		try {
			// 展開後の合計サイズ
			for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
				total_size += e.nextElement().getSize();
			}

			// One 1 MB buffer is reused for every entry, and each read sends one progress message,
			// so a 5 MB entry yields at least five messages.
			byte[] buf = new byte[1 * 1024 * 1024];
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (!kill && entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					if (!file.isDirectory() && !file.mkdirs()) {
						state = Status.UNZIP_PATH_FAIL;
						return;
					}
					continue;
				}
				File parent = file.getParentFile();
				// Entries can come without their directory entries, so each file's parent folder
				// is created here before writing.
				if (!parent.isDirectory() && !parent.mkdirs()) {
					state = Status.UNZIP_PATH_FAIL;
					return;
				}
				InputStream is = zipFile.getInputStream(entry);
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				try {
					int len;
					while (!kill && (len = is.read(buf)) != -1) {
						bos.write(buf, 0, len);
						decompress_size += len;
						Message message = handler.obtainMessage(0, 0, 0, state);
						handler.sendMessage(message);
					}
				} finally {
					bos.close();
					is.close();
				}
			}
		} finally {
			zipFile.close();
		}

		// kill is cleared so the object reports UNZIP_ABORT once, and a stop requested after the
		// last entry still counts as an abort.
		if (kill) {
			kill = false;
			state = Status.UNZIP_ABORT;
		} else {
			state = Status.UNZIP_SUCCESS;
		}
	}
}
