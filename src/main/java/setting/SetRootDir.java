/*
 * Lets the user browse folders, starting one level above the current data folder, and move that
 * folder to a chosen folder under the fixed child name M2PR. onCreate lists the folders and, in
 * the background, sums the data folder's size into usedByte. A long press checks the choice and
 * free space, then asks for confirmation. When both places report the same free space the folder
 * is renamed. Otherwise FileCountTask counts files, FileCopyTask copies them behind a percentage
 * dialog, and DeleteDirTask removes the old folder. saveBaseDir then stores the new path, and the
 * fields progress, copyCount, copyAllCount, selectBaseDir and selectM2Dir carry state between
 * these steps.
 */
package setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StatFs;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.m2plus.R;

import common.Common;
import common.Define;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import list.FileListData;
import list.SetRootlListArrayAdapter;

public class SetRootDir extends Activity {

	private static final String progressTitle = "保存場所の変更";

	private List<FileListData> listData = new ArrayList<FileListData>();
	private ListAdapter adapter;
	private ListView listView;
	private ProgressDialog progress;

	private TextView basePathView;
	private TextView currentPathView;
	private TextView usedView;

	private File baseDir;
	private File currentDir;
	private File selectBaseDir;
	private File selectM2Dir;

	private int copyAllCount;
	private int copyCount;

	/**
	 * -1 means the background size sum has not finished yet, and long presses are refused until it
	 * is replaced.
	 */
	private long usedByte = -1l;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_root_dir);

		basePathView = (TextView) findViewById(R.id.BaseDir);
		currentPathView = (TextView) findViewById(R.id.CurrentDir);
		usedView = (TextView) findViewById(R.id.Used);
		usedView.setText("used:");

		listView = (ListView) findViewById(R.id.ListView);
		listView.setOnItemClickListener(new ListTouch());
		listView.setOnItemLongClickListener(new ListLongTouch());

		baseDir = new File(Define.SD_ROOT_DIR);
		basePathView.setText("baseDir: " + baseDir.getAbsolutePath());
		// Browsing starts at the data folder's parent, so the data folder itself shows up as an
		// entry.
		currentDir = baseDir.getParentFile();
		loadDirs(currentDir.getAbsolutePath());

		Toast.makeText(this, "長押し選択で保存場所を変更できます", Toast.LENGTH_SHORT).show();

		// Walking the whole tree can be slow, so it runs off the UI thread and onPostExecute shows
		// the result.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				usedByte = getUse(baseDir.getAbsolutePath());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				usedView.setText("used:" + toUnitStr(usedByte));
			}
		}.execute();
	}

	class ListTouch implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			FileListData data = listData.get(position);
			// currentDir has a parent here, because setListData adds ".." only when one exists.
			if (data.dirName.equals("..")) {
				currentDir = new File(currentDir.getParent());
			} else {
				// The data folder itself cannot be entered.
				if (data.file.getAbsolutePath().equals(
						baseDir.getAbsolutePath())) {
					return;
				}
				currentDir = data.file;
			}
			// loadDirs installs a fresh adapter, so the notify goes to that new adapter.
			loadDirs(currentDir.getAbsolutePath());
			((ArrayAdapter) adapter).notifyDataSetChanged();
		}
	}

	class ListLongTouch implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			final FileListData data = listData.get(position);
			// Returning true consumes the press, so no plain click follows.
			if (data.dirName.equals("..")) {
				return true;
			}

			// Later checks overwrite message, so "calculating" beats "not writable", which beats
			// "same place". The data folder and its current parent are both refused.
			String message = "";
			if (data.file.getAbsolutePath()
					.equals(baseDir.getParent())
					|| data.file.getAbsolutePath().equals(
							baseDir.getAbsolutePath())) {
				message = "現在の保存場所と同じ保存場所です。";
			}
			if (!data.file.canWrite()) {
				message = "このフォルダには書き込み出来ません。";
			}
			if (usedByte == -1l) {
				message = "容量を計算中";
			}

			if (!message.equals("")) {
				Toast.makeText(SetRootDir.this, message, Toast.LENGTH_SHORT)
						.show();
				return true;
			}

			// Equal free-space values are treated as the same volume, where a rename needs no
			// room. For example, if base and target both report 2GB free, the folder is renamed.
			// If the target has 500MB free and usedByte is 800MB, the move is refused.
			long baseFree = getFree(baseDir.getAbsolutePath());
			long targetFree = getFree(data.file.getAbsolutePath());
			boolean isCopy = baseFree != targetFree ? true : false;
			if (isCopy && (targetFree < usedByte)) {
				String dialogMsg = "free:" + toUnitStr(targetFree) + "\n"
						+ "used:" + toUnitStr(usedByte);
				new AlertDialog.Builder(SetRootDir.this)
						.setTitle("空き領域が足りません").setMessage(dialogMsg)
						.setPositiveButton("OK", null).show();
				return true;
			}

			String confirmMessage = "データの保存場所を以下に変更します。\n"
					+ "※コンテンツ数が多い場合は移動に時間がかかる事があります。\n"
					+ data.file.getAbsolutePath() + "/M2PR";

			if (isCopy) {
				confirmMessage = confirmMessage + "\n" + "free:"
						+ toUnitStr(getFree(data.file.getAbsolutePath()));
			}

			new AlertDialog.Builder(SetRootDir.this).setTitle("保存場所変更")
					.setMessage(confirmMessage)
					.setPositiveButton("OK", moveDir(isCopy, data.file))
					.setNegativeButton("Cancel", null).show();
			return true;
		}
	}

	public DialogInterface.OnClickListener moveDir(final boolean isCopy,
			final File file) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// These are kept in fields because the later tasks and saveBaseDir read them after
				// this listener returns.
				selectBaseDir = file;
				selectM2Dir = new File(selectBaseDir.getAbsolutePath()
						+ "/M2PR");

				if (isCopy) {
					// データをコピーしてから原本を削除
					new FileCountTask().execute();
					progress = new ProgressDialog(SetRootDir.this);
					progress.setTitle(progressTitle);
					progress.setMessage("コピーの準備中");
					progress.setCancelable(false);
					progress.show();
				} else {
					// リネームで済むので、コピーを行わない
					if (baseDir.renameTo(selectM2Dir)) {
						saveBaseDir();
					} else {
						Toast.makeText(SetRootDir.this,
								"保存場所が変更出来ませんでした",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
	}

	class DeleteDirTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// The old folder is deleted only after a successful copy, and deletion still uses the
			// old baseDir, because saveBaseDir switches it afterwards.
			Common.delete(baseDir);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			saveBaseDir();
			progress.dismiss();
		}
	}

	class FileCopyTask extends AsyncTask<Void, Void, CopyResult> {
		@Override
		protected CopyResult doInBackground(Void... params) {
			CopyResult result = new CopyResult();

			try {
				// The counter is reset so the percentage starts from zero.
				copyCount = 0;
				copyDir(baseDir, selectM2Dir);
				result.isSuccess = true;
			} catch (IOException e) {
				result.isSuccess = false;
			}
			return result;
		}

		private void copyDir(File copyDir, File pasteDir) throws IOException {
			if (copyDir.isFile()) {
				copyFile(copyDir, pasteDir);
			}

			if (!pasteDir.exists()) {
				pasteDir.mkdir();
			}

			// Each child is recreated under the same name in pasteDir, with subfolders recursing,
			// so the tree is rebuilt depth first.
			for (File f : copyDir.listFiles()) {
				String fName = f.getName();
				if (fName.equals(".") || fName.equals("..")) {
					continue;
				}

				File pasteFile = new File(pasteDir.getPath() + "/" + f.getName());
				if (f.isDirectory()) {
					copyDir(f, pasteFile);
				} else {
					copyFile(f, pasteFile);
				}
			}
		}

		private void copyFile(File f, File pasteFile) throws IOException {
			// copyFile also accepts a folder and hands it back to copyDir.
			if (f.isDirectory()) {
				copyDir(f, pasteFile);
			} else {
				Common.copyTransfer(f.getPath(), pasteFile.getPath());
				// One count and one progress update per copied file, which matches FileCountTask
				// counting only files.
				copyCount++;
				publishProgress();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// For example, 37 of 120 files gives 0.308 × 100, so 30 percent. The dialog is touched
			// only when the value changes.
			int percent = (int) (((float) copyCount / copyAllCount) * 100.0);
			if (progress.getProgress() != percent) {
				progress.setProgress(percent);
			}
		}

		@Override
		protected void onPostExecute(CopyResult result) {
			// The counting dialog is replaced by one for the deletion step.
			progress.dismiss();
			if (result.isSuccess) {
				// 原本を削除
				new DeleteDirTask().execute();
				progress = new ProgressDialog(SetRootDir.this);
				progress.setTitle(progressTitle);
				progress.setMessage("最終処理を行っています");
				progress.setCancelable(false);
				progress.show();
			} else {
				Toast.makeText(SetRootDir.this, "保存場所が変更出来ませんでした",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	class FileCountTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Only regular files are counted, and folders add nothing, so copyAllCount lines up
			// with copyCount.
			copyAllCount = 0;
			getAllFiles(baseDir);
			return null;
		}

		private void getAllFiles(File dir) {
			if (dir.isFile()) {
				copyAllCount++;
			}

			for (File f : dir.listFiles()) {
				String fName = f.getName();
				if (fName.equals(".") || fName.equals("..")) {
					continue;
				}

				if (f.isDirectory()) {
					getAllFiles(f);
				} else {
					copyAllCount++;
				}
			}
			return;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Copying starts only after counting, so copyAllCount is final. Progress updates
			// cannot run before this method ends, so they reach the horizontal dialog built below.
			new FileCopyTask().execute();
			progress.dismiss();
			progress = new ProgressDialog(SetRootDir.this);
			progress.setTitle(progressTitle);
			progress.setMessage("ファイルのコピー中");
			progress.setCancelable(false);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setIndeterminate(false);
			progress.setProgress(0);
			progress.setMax(100);
			progress.show();
		}
	}

	class CopyResult {
		boolean isSuccess;
	}

	private void saveBaseDir() {

		// The chosen parent folder is stored, not its M2PR child. commit writes synchronously and
		// returns whether it succeeded.
		SharedPreferences preferences = getSharedPreferences(
				"M2PlusReaderPref", Activity.MODE_PRIVATE);
		Editor editor = preferences.edit();

		if (editor.putString("BaseDir",
				selectBaseDir.getAbsolutePath()).commit()) {
			Common.userSelectSDPath(this);
			// The screen switches to the new folder only after the preference is saved.
			baseDir = selectM2Dir;
			basePathView.setText("baseDir: " + selectM2Dir.getAbsolutePath());
			Toast.makeText(this, "保存場所を変更しました", Toast.LENGTH_SHORT).show();
			// The listing is reloaded so the moved folder appears in its new place.
			loadDirs(currentDir.getAbsolutePath());

		} else {
			Toast.makeText(this, "保存場所が変更出来ませんでした", Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void loadDirs(String path) {
		File dir = new File(path);
		List<File> dirs = getDirs(dir.getAbsolutePath());

		currentPathView.setText("currentDir: " + dir.getAbsolutePath());
		setListData(dirs);
	}

	private List<File> getDirs(String path) {
		List<File> dirs = new ArrayList<File>();
		File[] files = new File(path).listFiles();
		// listFiles gives null for a missing, unreadable or non-folder path, and that yields an
		// empty list.
		if (files == null) {
			return dirs;
		}

		for (File f : files) {
			// Plain files and dot-prefixed folders are left out.
			if (f.isDirectory() && !f.getName().startsWith(".")) {
				dirs.add(f);
			}
		}
		Collections.sort(dirs, new FileNameSort());
		return dirs;
	}

	private long getUse(String path) {
		long size = 0l;
		File[] files = new File(path).listFiles();
		// A missing or unreadable folder counts as empty, as in getDirs.
		if (files == null) {
			return size;
		}
		for (File f : files) {
			size += f.isDirectory() ? f.length() + getUse(f.getAbsolutePath())
					: f.length();
		}
		return size;
	}

	private long getFree(String path) {
		StatFs fs = new StatFs(path);
		// blockSize is a long, so the product is computed in long. For example, 250,000 blocks ×
		// 4096 = 1,024,000,000 bytes, which shows as "1.02GB".
		long availableBlocks = fs.getAvailableBlocks();
		long blockSize = fs.getBlockSize();
		return (availableBlocks * blockSize);
	}

	private String toUnitStr(double byteSize) {
		// Units step by 1000, not 1024. For example, 5,300,000 bytes gives 5300 KB, then 5.30,
		// shown as "5.30MB". Anything past MB is shown in GB, with no larger unit.
		double temp = byteSize / 1000f;
		if (temp < 1000) {
			return String.format("%.2fKB", temp);
		}

		temp = temp / 1000f;
		if (temp < 1000) {
			return String.format("%.2fMB", temp);
		}

		temp = temp / 1000f;
		return String.format("%.2fGB", temp);
	}

	private void setListData(List<File> dirs) {
		listData.clear();

		// At the filesystem root there is no ".." entry.
		if (currentDir.getParentFile() != null) {
			listData.add(new FileListData(null, ".."));
		}

		for (File f : dirs) {
			listData.add(new FileListData(f, f.getName()));
		}
		// A new adapter is built on each reload, replacing the previous one.
		adapter = new SetRootlListArrayAdapter(this, R.layout.list_set_root,
				listData, false);
		listView.setAdapter(adapter);
	}

	private class FileNameSort implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			// Names are compared in lower case, so "b" and "B" sort together.
			return f1.getName().toLowerCase()
					.compareTo(f2.getName().toLowerCase());
		}
	}
}
