/*
 * A thread that starts itself in the constructor, GETs the URL with 10 s timeouts, and streams a
 * 200 body into the file at path. Each chunk updates recv_size and bps and sends a Message whose
 * obj is state (RUNNING). When run ends, one more Message carries the final state. If the final
 * state is not SUCCESS, the file at path is deleted. Response headers Lkey and Activation are
 * captured into fields. A 404 XML error body is parsed into dateErrorMap, whose "code" selects
 * AUTH_ERROR for "1", DATE_ERROR for "6", and FAIL otherwise.
 */
package network;

import android.os.Handler;
import android.os.Message;

import common.Common;
import common.XmlParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.xmlpull.v1.XmlPullParserException;

public class HttpDownload extends Thread {

	public enum Status {
		SUCCESS, RUNNING, ABORT, FAIL, AUTH_ERROR, DATE_ERROR
	}

	private final Handler handler;
	private final String url;
	private final String path;
	private Status state = Status.RUNNING;
	/**
	 * Checked only between chunks. When it stops the loop, it is reset to false and the result is
	 * ABORT.
	 */
	public volatile boolean kill = false;
	public long recv_size = 0;
	public long bps = 0;
	/**
	 * Set only when the response carries the header. Activation becomes "YES" for the value "1"
	 * and "NO" for any other value, and both fields stay null when their header is absent.
	 */
	public String Lkey;
	public String Activation;
	public HashMap<String, String> dateErrorMap;

	public HttpDownload(Handler _handler, String downloadURL, String downloadPath) {
		handler = _handler;
		url = downloadURL;
		path = downloadPath;
		start();
	}

	@Override
	public void run() {

		// Returns early with no Message sent at all, and state stays RUNNING.
		if (url.equals("") || path.equals("")) {
			return;
		}

		try {
			recv_size = 0;
			Common.LOG(url);
			Download(url, path);
		} catch (IOException e) {
			state = Status.FAIL;
			Common.LOG(e.toString());
		} catch (XmlPullParserException e) {
			state = Status.FAIL;
			Common.LOG(e.toString());
		} finally {
			Common.LOG("state:" + state);
			// On ABORT, FAIL, AUTH_ERROR or DATE_ERROR, deletes whatever file exists at path,
			// including one this run never wrote because the status was not 200.
			if (state != Status.SUCCESS) {
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			}
			// Uses what 0 for both progress and final messages, so the handler tells them apart
			// only by the state in obj.
			Message message = handler.obtainMessage(0, 0, 0, state);
			handler.sendMessage(message);
		}
	}

	private void Download(String urlStr, String path) throws IOException, XmlPullParserException {

		Common.LOG("urlStr=" + urlStr);
		Common.LOG("path=" + path);

		int BUFF_SIZE = 1 * 1024 * 1024;
		state = Status.RUNNING;

		HttpClient hc = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(hc.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(hc.getParams(), 10000);

		HttpResponse response = hc.execute(new HttpGet(URI.create(urlStr)));

		StatusLine status = response.getStatusLine();
		int statusCode = status.getStatusCode();
		Common.LOG(status.getStatusCode() + ":" + status.getReasonPhrase());

		Header[] headers = response.getAllHeaders();
		for (int i = 0; i < headers.length; i++) {
			Header h = headers[i];
			Common.LOG(h.getName() + ":" + h.getValue());
			// 認証必要 Headerから取得。
			if (h.getName().equals("Lkey")) {
				Lkey = h.getValue().toString();
			}
			if (h.getName().equals("Activation")) {
				if (h.getValue().toString().equals("1")) {
					Activation = "YES";
				} else {
					Activation = "NO";
				}
			}
		}

		if (statusCode == 200) {
			BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
			// Opening FileOutputStream on path truncates any existing file there.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path));
			byte[] buf = new byte[BUFF_SIZE];
			int len = 0;

			// 速度計測
			long timeStart = new Date().getTime();
			try {
				while (!kill) {
					len = bis.read(buf);
					if (len == -1) {
						break;
					}

					bos.write(buf, 0, len);
					recv_size += len;
					// Computes bytes per second from the start of the body. For example, 2000000
					// bytes after 4.0 s gives bps 500000. If under 1 ms has passed, duration is 0,
					// the float division gives Infinity, and the cast yields Long.MAX_VALUE.
					float duration = (new Date().getTime() - timeStart) / 1000f;
					bps = (long) ((float) recv_size / duration);

					Message message = handler.obtainMessage(0, 0, 0, state);
					handler.sendMessage(message);

				}
			} finally {
				// Closes the output even if a read or write throws, so the file can still be
				// deleted afterwards.
				bos.close();
			}
			bis.close();

			if (kill) {
				kill = false;
				state = Status.ABORT;
			} else {
				state = Status.SUCCESS;
			}

		} else if (statusCode == 404) {
			// 認証失敗など
			// <?xml version="1.0" encoding="utf-8"?>
			// <error>
			// <detected>YES</detected>
			// <code>6</code>
			// <description>エラー情報が表示されます</description>
			// </error>
			if (statusCode == 404) {

				// Reads the error body line by line and joins the lines without newlines before
				// parsing.
				String str = "";
				BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String data = "";
				while ((data = br.readLine()) != null) {
					str += data;
				}
				br.close();

				Common.LOG("resCode:404");
				Common.LOG(str);

				dateErrorMap = XmlParser.ParseDLError(str);
				if (dateErrorMap.get("code").equals("1")) {
					// Auth Error
					state = Status.AUTH_ERROR;
				} else if (dateErrorMap.get("code").equals("6")) {
					// Date Error
					state = Status.DATE_ERROR;
				} else {
					state = Status.FAIL;
				}
			} else {
				state = Status.FAIL;
			}
		} else {
			// Any status other than 200 or 404 ends as FAIL.
			state = Status.FAIL;
		}
	}
}
