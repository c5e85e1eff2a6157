/*
 * Runs one HTTP GET on its own thread and reports back through an Android Handler. The constructor
 * starts the thread. getList() stores the status in resCode, buffers the body in baos, and sets
 * state from the status; on a 404 it also uses an error code parsed from the body. run() then
 * posts one Message carrying resCode and the body text, and receivers read the public state field
 * for the outcome.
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
//  [HttpMultiLicense]
//      マルチライセンス
//=====================================================================================
public class HttpMultiLicense extends Thread{

    // 結果コード
    private int resCode = -1;

    // インタフェース
    private final Handler handler;

    // パラメーター
    private String url;
    private ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // 状態
    public enum Status {RUNNING, SUCCESS, AUTH_ERROR, DB_ERROR, TIMEOUT_ERROR, OTHER_ERROR}

    /**
     * Stays RUNNING when run() ends through an unchecked exception, such as URI.create rejecting a
     * malformed URL; the finally block still posts the message.
     */
    public Status state = Status.RUNNING;

    //=================================================================================
    //  コンストラクタ
    //=================================================================================
    public HttpMultiLicense(Handler handler, String url) {
    	
    	this.handler = handler;
        this.url = url;
        Common.LOG(url);
        // Kept last so that handler and url are assigned before run() reads them on the new
        // thread.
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

            // The string form includes the exception's class name, so SocketTimeoutException and
            // ConnectTimeoutException both map to TIMEOUT_ERROR.
            if (e.toString().indexOf("Timeout") != -1) {
                state = Status.TIMEOUT_ERROR;
            } else {
                state = Status.OTHER_ERROR;
            }
            Common.LOG(e.toString());
        }

        finally {

            // what is resCode, which is still -1 if no status line arrived. obj is the body text,
            // or an empty string if any IOException occurred, even one raised after the status was
            // read.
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

        // Only 404 counts as an error reply; any other status, including 500, sets SUCCESS.
        if (statusLine.getStatusCode() == 404) {

            // Error code 1 gives AUTH_ERROR, 9 gives DB_ERROR, and anything else gives
            // OTHER_ERROR.
            int errorCode = XmlParser.ParseErrorCode(baos.toString());

            switch (errorCode) {

                case 1:

                    state = Status.AUTH_ERROR;
                    break;

                case 9:

                    state = Status.DB_ERROR;
                    break;

                default:

                    state = Status.OTHER_ERROR;
            }

        } else {

            state = Status.SUCCESS;
        }
    }
}
