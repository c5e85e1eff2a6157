/*
 * Runs one HTTP GET on its own thread and reports the result through an Android Handler, with
 * state set to a finer outcome. The constructor starts the thread. getList() records the status in
 * resCode, buffers the whole body in baos, and on a 404 maps the error code parsed from the body
 * to one of seven specific states. run() always posts one Message with resCode as what and the
 * body text as obj, and receivers check the public state field.
 */
package network;

import android.os.Handler;
import android.os.Message;

import common.Common;
import common.XmlParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

//=====================================================================================
//  [HttpValid]
//      ライセンスの状態を確認する
//=====================================================================================
public class HttpValid extends Thread{

    // 結果コード
    private int resCode = -1;

    // インタフェース
    private final Handler handler;

    // パラメーター
    private String url;
    /**
     * Filled only by getList(). run() decodes it with the platform default charset, and only when
     * getList() returned normally.
     */
    private ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // 状態
    public enum Status {RUNNING, SUCCESS,
        AUTH_ERROR, PID_ERROR, MAX_DL_ERROR, CONTENTS_ERROR, FLAG_ERROR, ADD_ERROR,
        DB_ERROR, TIMEOUT_ERROR, OTHER_ERROR
    }
    /**
     * Public and written on the worker thread; it stays RUNNING if an unchecked exception, such as
     * URI.create rejecting a malformed URL, ends run().
     */
    public Status state = Status.RUNNING;

    //=================================================================================
    //  コンストラクタ
    //=================================================================================
    public HttpValid(Handler handler, String url) {
    	
    	this.handler = handler;
        this.url = url;
        Common.LOG(url);
        // Kept last so that handler and url are set before the new thread reads them.
        start();    // スレッド開始
    }

    //=================================================================================
    //  スレッド
    //=================================================================================
    public void run() {

        String videoInfo = "";

        try {
        	
            getList();      // データを取得する
            videoInfo = baos.toString();

        } catch (IOException e) {

            // The string form carries the class name, so SocketTimeoutException and
            // ConnectTimeoutException both become TIMEOUT_ERROR.
            if (e.toString().indexOf("Timeout") != -1) {
                state = Status.TIMEOUT_ERROR;
            } else {
                state = Status.OTHER_ERROR;
            }
            Common.LOG(e.toString());
        }

        finally {
        	
            // Sent on every exit of the try block. what is -1 if no status line arrived, and obj
            // is an empty string after any IOException, even one raised once the status was known.
            Message msg = handler.obtainMessage(resCode, 0, 0, videoInfo);
            handler.sendMessage(msg);
        }
    }

    //=================================================================================
    //  データを取得する
    //=================================================================================
    private void getList() throws IOException {

        HttpClient client = new DefaultHttpClient();

        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);

        HttpGet request = new HttpGet(URI.create(url));
        
        HttpResponse response = client.execute(request);

        StatusLine statusLine = response.getStatusLine();

        resCode = statusLine.getStatusCode();
        Common.LOG(""+resCode);
        for (Header h : response.getAllHeaders()) {
            Common.LOG(h.getName() + ":" + h.getValue());
        }

        BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
        
        // Chunks of up to 1048576 bytes are appended until read returns -1.
        byte bytes[] = new byte[1024 * 1024];
        int numRead = 0;
        
        while ((numRead = bis.read(bytes)) != -1) {
        	
            baos.write(bytes, 0, numRead);
        }

        // Only 404 is read as an error reply; every other status, 200 or not, reaches the SUCCESS
        // branch.
        if (statusLine.getStatusCode() == 404) {        // 404エラー

            // Any parsed value without its own case below becomes OTHER_ERROR.
            int errorCode = XmlParser.ParseErrorCode(baos.toString());
            
            switch (errorCode){
            
	            case 1:		// 認証エラー
	            	
	            	state = Status.AUTH_ERROR;
	            	break;
	            	
				case 2:		// pidエラー
					
					state = Status.PID_ERROR;
					break;
					
				case 3:		// ダウンロード数オーバーエラー
					
					state = Status.MAX_DL_ERROR;
					break;
					
				case 4:		// コンテンツ種別エラー
					
					state = Status.CONTENTS_ERROR;
					break;
					
				case 5:		// フラグエラー
					
					state = Status.FLAG_ERROR;
					break;
					
				case 8:		// 追加エラー
					
					state = Status.ADD_ERROR;
					break;
					
	            case 9:		// DBエラー
	            	
	            	state = Status.DB_ERROR;
	            	break;
	            	
	            default:	// その他のエラー
	            	
	            	state = Status.OTHER_ERROR;
            }

        } else {		// 成功

            state = Status.SUCCESS;
        }
    }
}
