/*
 * Downloads a content archive over HTTP, unpacks it and records the content in the user database,
 * reporting progress to bound clients. A client binds, calls setParam, registers callbacks, and
 * the service later calls each callback's refreshDialog with progress and finishService with the
 * result. The downloader and unzipper report status through downloadHandler and unZipHandler, and
 * a successful download hands its temporary file to the unzipper. onStart reads url and ISBN,
 * which only setParam assigns, so setParam must come first. The percent field is shared by both
 * phases.
 */
package setting;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.zalratec.m2plus.R;

import common.Common;
import common.Define;
import common.UnZip;

import db.UserInfoDB;

import java.io.IOException;
import java.util.ArrayList;

import network.HttpDownload;

import reader.ReaderCommon;

//web上のzipをダウンロード・解凍し、データベースにコンテンツを追加する
public class AddContentsService extends Service {
	/**
	 * ISBN, name, version, company and url are set only by setParam; Lkey and Activation stay
	 * empty until a successful download copies them from the downloader.
	 */
	private String ISBN, name, version, company, url, Lkey = "", Activation = "";
	/**
	 * Total expected byte count, used as the divisor for the download percentage; with 0 the float
	 * division gives Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
	 */
	private long length;
	private HttpDownload downloadThread;
	private UnZip unZipThread;
	private NotificationManager notificationManager;
	private Notification notification;
	/**
	 * Last whole percentage sent to clients; it only rises within a phase, so each step is
	 * reported once.
	 */
	private int percent = 0; 
	/**
	 * Holds client callbacks across processes; registration and broadcasting both go through this
	 * one list.
	 */
	private final RemoteCallbackList<AddContentsServiceCB> callbackList = new RemoteCallbackList<AddContentsServiceCB>();
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same stub, so all of them share one set of parameters and one
		// callback list.
		return stub;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {	
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		String tickerText = getResources().getText(R.string.StartDownloadTicker).toString();
		String contentTitle = getResources().getText(R.string.RunningAddContents).toString();
		// The temporary file is SD_ROOT_DIR plus the MD5 of the ISBN plus ".tmp"; downloadHandler
		// passes this same path to UnZip, so the two must stay identical.
		downloadThread = new HttpDownload(downloadHandler, url, Define.SD_ROOT_DIR + Common.getMD5Str(ISBN) + ".tmp");
	}
	
	private final AddContentsServiceIF.Stub stub = new AddContentsServiceIF.Stub() {
		@Override
		public void setParam(String isbn, String name, long length, String version, String company, String url)
				throws RemoteException {
			// setParam only stores values; no download begins here.
			AddContentsService.this.ISBN = isbn;
			AddContentsService.this.name = name;
			AddContentsService.this.url = url;
			AddContentsService.this.length = length;
			AddContentsService.this.version = version;
			AddContentsService.this.company = company;
		}

		@Override
		public void addCallback(AddContentsServiceCB cb) throws RemoteException {
			callbackList.register(cb);
		}

		@Override
		public void removeCallback(AddContentsServiceCB cb) throws RemoteException {
			callbackList.unregister(cb);
		}

		@Override
		public void stop() throws RemoteException {
			// Either reference may be null, before onStart or after its phase has ended, so each
			// kill flag is set only on a worker that exists.
			if(downloadThread != null)
				downloadThread.kill = true;
			if(unZipThread != null)
				unZipThread.kill = true;
		}
		
	};
	
	private Handler downloadHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
    		// msg.obj is expected to hold an HttpDownload.Status posted by the downloader.
    		HttpDownload.Status status = (HttpDownload.Status)msg.obj;
    		// Any status other than RUNNING ends the download phase, so the counter restarts at 0
    		// for the unzip phase or for the next attempt.
    		if(status != HttpDownload.Status.RUNNING) percent = 0;
    		if(status == HttpDownload.Status.SUCCESS) {
    			// Lkey and Activation are copied before the downloader reference is dropped,
    			// because addContents needs them after unzipping.
    			Lkey = downloadThread.Lkey;
    			Activation = downloadThread.Activation;
    			downloadThread = null;
    			// Unpacks the ".tmp" file into a directory with the same MD5 name and no suffix;
    			// LINENUMBER.DAT is later read from that directory.
    			unZipThread = new UnZip(unZipHandler, ISBN,
    					Define.SD_ROOT_DIR + Common.getMD5Str(ISBN) + ".tmp",
    					Define.SD_ROOT_DIR + Common.getMD5Str(ISBN));
	   	   			
    		} else if(status == HttpDownload.Status.RUNNING) {
    			try {
    				// Example: recv_size 2,500,000 of length 10,000,000 gives 0.25 * 100 = 25.
    				int rate = (int)((downloadThread.recv_size / (float)length) * 100.0);
    				// Repeated RUNNING messages within the same whole percent send nothing to
    				// clients.
    				if(percent < rate) {
    					percent = rate;
    					Common.LOG("DL " + percent + "%");

    					String contentTitle = getResources().getText(R.string.RunningDownload).toString();
    					String message =
    						" " + Common.convUnit(downloadThread.recv_size, true) + "/" + 
    						Common.convUnit(length, true) + " " + 
    						Common.convHttpUnit(downloadThread.bps);
    					// The text is the content name and phase title, a newline, then
    					// "received/total speed".
    					sendProgress(percent, name + contentTitle + "\n" + message);
    				}
    			} catch(NullPointerException ex) {
    				// ダウンロードスレッドが既に破棄されている場合は何もしない
    			}
	   		} else {
	   			// Any status other than SUCCESS or RUNNING, including statuses not checked here,
	   			// ends in sendFinish(false).
	   			if(status == HttpDownload.Status.AUTH_ERROR) {
	   				String message = getResources().getText(R.string.HTTPAuthError).toString();
	   			}
	   			if(status == HttpDownload.Status.ABORT ) {
	   				String message = getResources().getText(R.string.HTTPAbort).toString();
	   			}
	   			if(status == HttpDownload.Status.FAIL ) {
	   				String message = getResources().getText(R.string.HTTPFail).toString();
	   			}
	   			// Clearing the reference means a later stop() no longer touches the finished
	   			// downloader.
	   			downloadThread = null;
	   			sendFinish(false);
	   		}
    	}
    };
    
    private Handler unZipHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
    		UnZip.Status status = (UnZip.Status)msg.obj;
			// Any status other than UNZIP_RUNNING ends the unzip phase, so the shared counter is
			// reset.
			if(status != UnZip.Status.UNZIP_RUNNING) percent = 0;
    		if(status == UnZip.Status.UNZIP_SUCCESS) {
    			unZipThread = null;
    			try{
    				// Any existing record for this ISBN is removed before the new one is added.
    				UserInfoDB.deleteContents(ISBN);
    				UserInfoDB.addContents(ISBN, name, company, version, Lkey, Activation);
    				// An IOException here goes to the outer catch, which deletes the row that
    				// addContents just wrote.
    				ArrayList<String> lineNumber = ReaderCommon.loadLineNumber(Define.SD_ROOT_DIR + Common.getMD5Str(ISBN) + "/LINENUMBER.DAT");
    				UserInfoDB.setLineNumber(ISBN, lineNumber);   
    				try {
						Common.createSymbolicLink(ISBN);
					} catch (IOException ex) {
						//リンク作成の失敗は無視する
					}
    				String message = getResources().getText(R.string.InstallSuccess).toString();

    				// Success is reported only after the database rows and the line numbers are
    				// both stored.
    				sendFinish(true);
    			} catch (SQLiteException ex) {
    				String message = getResources().getText(R.string.UnZipFail).toString();
    				Common.LOG(ex.toString());
    				sendFinish(false);
    			} catch (IOException e) {
					e.printStackTrace();
					// 行番号ファイルが読めなければインストール失敗：行を残さず通知する
					UserInfoDB.deleteContents(ISBN);
					sendFinish(false);
				}
    		} else if(status == UnZip.Status.UNZIP_RUNNING) {
    			// Example: decompress_size 30 MB of total_size 120 MB gives 25.
    			int rate = (int)((unZipThread.decompress_size / (float)unZipThread.total_size) * 100.0);
				if(percent < rate) {
					percent = rate;
					Common.LOG("UnZip " + percent + "%");
					String contentTitle = getResources().getText(R.string.RunningUnZip).toString();
					String message = " " + Common.convUnit(unZipThread.decompress_size, true) + "/" + 
					Common.convUnit(unZipThread.total_size, true);
					sendProgress(percent, name + contentTitle + "\n" + message);
				}
    		} else if(status == UnZip.Status.UNZIP_ABORT || status == UnZip.Status.UNZIP_ZIP_EXCEPTION 
    				|| status == UnZip.Status.UNZIP_IO_EXCEPTION || status == UnZip.Status.UNZIP_PATH_FAIL) { 
   				if(status == UnZip.Status.UNZIP_ABORT || status == UnZip.Status.UNZIP_ZIP_EXCEPTION) {
    				String message = getResources().getText(R.string.UnZipStop).toString();
    			}
    			if(status == UnZip.Status.UNZIP_IO_EXCEPTION || status == UnZip.Status.UNZIP_PATH_FAIL) {
    				String message = getResources().getText(R.string.UnZipFail).toString() + status;
    			}
    			unZipThread = null;
    			sendFinish(false);
    		}
    	}
    };
    
    private void sendProgress(int count, String message) {
    	// beginBroadcast must always be paired with finishBroadcast; a RemoteException from one
    	// client is logged so that the remaining clients still get the call.
    	final int num = callbackList.beginBroadcast();
		for(int i = 0; i < num; i++) {
			try {
				callbackList.getBroadcastItem(i).refreshDialog(count, message);
			} catch (RemoteException ex) {
				Common.LOG(ex.toString());
			}
		}
		callbackList.finishBroadcast();
    }
    
    private void sendFinish(boolean result) {
    	// Works the same way as sendProgress but delivers the final result, true only on the full
    	// success path.
    	final int num = callbackList.beginBroadcast();
		for(int i = 0; i < num; i++) {
			try {
				callbackList.getBroadcastItem(i).finishService(result);
			} catch (RemoteException ex) {
				Common.LOG(ex.toString());
			}
		}
		callbackList.finishBroadcast();
    }
}
