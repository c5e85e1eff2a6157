/*
 * A worker thread that starts itself in the constructor, GETs the URL with 60 s connect and read
 * timeouts, and buffers the whole body in memory. When run ends, the finally block sends one
 * Message whose what is the HTTP status (-1 if no response arrived) and whose obj is the body text
 * ("" on IOException). The outcome is not in the message, so callers read it from the public state
 * field. On a 404, XmlParser.ParseErrorCode reads the body: 1 means AUTH_ERROR, 2 means
 * UNMATCH_ERROR, and anything else means OTHER_ERROR.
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
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpDelete extends Thread {

	public enum Status {
		RUNNING, SUCCESS, USER_CANCEL, AUTH_ERROR, UNMATCH_ERROR, TIMEOUT_ERROR, OTHER_ERROR
	}

	private final Handler handler;
	private String url;
	private int resCode = -1;
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();

	public Status state = Status.RUNNING;
	/**
	 * Volatile, so the read loop sees a set from another thread. It is checked only between reads,
	 * so a blocked read finishes first.
	 */
	public volatile boolean kill = false;

	public HttpDelete(Handler _handler, String _url) {
		handler = _handler;
		url = _url;
		Common.LOG(url);
		start();
	}

	@Override
	public void run() {

		String strResponse = "";

		try {
			getList();
			strResponse = baos.toString();
		} catch (IOException e) {
			// Spots a timeout by the text "Timeout" in the exception, for example
			// java.net.SocketTimeoutException, since toString starts with the class name.
			if (e.toString().indexOf("Timeout") != -1) {
				state = Status.TIMEOUT_ERROR;
			} else {
				state = Status.OTHER_ERROR;
			}
			Common.LOG(e.toString());
		} finally {
			// If execute threw, resCode is still -1 here.
			Message message = handler.obtainMessage(resCode, 0, 0, strResponse);
			handler.sendMessage(message);
		}
	}

	private void getList() throws IOException {

		HttpClient client = new DefaultHttpClient();

		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
		HttpConnectionParams.setSoTimeout(httpParams, 60000);

		HttpResponse response = client.execute(new HttpGet(URI.create(url)));

		StatusLine status = response.getStatusLine();
		resCode = status.getStatusCode();
		Common.LOG("" + resCode);

		Header[] headers = response.getAllHeaders();
		for (Header h : headers) {
			Common.LOG(h.getName() + ":" + h.getValue());
		}

		BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
		byte[] buf = new byte[1 * 1024 * 1024];
		int len = 0;

		while (!kill) {
			len = bis.read(buf);
			if (len == -1) {
				break;
			}
			baos.write(buf, 0, len);
		}
		client.getConnectionManager().shutdown();

		if (kill) {
			state = Status.USER_CANCEL;
		} else {
			// Treats every status other than 404 as SUCCESS.
			if (status.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				switch (XmlParser.ParseErrorCode(baos.toString())) {
				case 1:
					state = Status.AUTH_ERROR;
					break;
				case 2:
					state = Status.UNMATCH_ERROR;
					break;
				default:
					state = Status.OTHER_ERROR;
					break;
				}
			} else {
				state = Status.SUCCESS;
			}
		}
	}
}
