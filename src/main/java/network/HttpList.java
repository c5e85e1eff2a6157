/*
 * A worker thread that starts itself in the constructor, GETs the URL, and buffers the whole
 * response body in memory. When run ends, the finally block always sends one Message whose what is
 * the HTTP status (-1 when no response arrived) and whose obj is the body text, or "" after an
 * IOException. Callers read the outcome from the public state field. A 404 body goes to
 * XmlParser.ParseListError, and true means AUTH_ERROR. Other statuses count as SUCCESS.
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

public class HttpList extends Thread {

	public enum Status {
		RUNNING, SUCCESS, USER_CANCEL, AUTH_ERROR, TIMEOUT_ERROR, OTHER_ERROR
	}

	private final Handler handler;
	private String url;
	private int resCode = -1;
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();

	public Status state = Status.RUNNING;
	/**
	 * Volatile, so another thread can stop the read loop. It is seen only between reads, and the
	 * result is then USER_CANCEL.
	 */
	public volatile boolean kill = false;

	public HttpList(Handler _handler, String _url) {
		handler = _handler;
		url = _url;
		start();
	}

	@Override
	public void run() {

		String strResponse = "";

		try {
			Common.LOG(url);
			getList();
			strResponse = baos.toString();
		} catch (IOException e) {
			// Spots a timeout by the text "Timeout" in the exception's class name or message.
			if (e.toString().indexOf("Timeout") != -1) {
				state = Status.TIMEOUT_ERROR;
			} else {
				state = Status.OTHER_ERROR;
			}
			Common.LOG(e.toString());
		} finally {
			Message message = handler.obtainMessage(resCode, 0, 0, strResponse);
			handler.sendMessage(message);
		}
	}

	private void getList() throws IOException {

		HttpClient client = new DefaultHttpClient();

		// Connect and each read are limited to 10 s, so a stalled server ends in TIMEOUT_ERROR.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 10000);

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
		// Shuts down the client's connections once the body has been read or kill has stopped the
		// loop.
		client.getConnectionManager().shutdown();

		if (kill) {
			state = Status.USER_CANCEL;
		} else {
			if (status.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				if (XmlParser.ParseListError(baos.toString())) {
					state = Status.AUTH_ERROR;
				} else {
					state = Status.OTHER_ERROR;
				}
			} else {
				state = Status.SUCCESS;
			}
		}
	}
}
