/*
 * Runs one HTTP request on an AsyncTask background thread and reports to an HttpAsyncInterface on
 * the UI thread. Callers add values through addString, addJSON or addFile, and optionally call
 * setFileOutputStream, before execute(url). With no params, doInBackground does a GET. Otherwise
 * it POSTs multipart when any file was added, else the JSON body when addJSON was called, else
 * key=value form text. Headers and a 200 body go into the one shared HttpAsyncResult.
 * onPostExecute sends the -1000 and -2000 sentinels to the timeout and disk-full callbacks and
 * every other code to onHttpAsyncPostExecute.
 */
package network;

import android.os.AsyncTask;

import common.Common;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class HttpAsync extends AsyncTask<String, HttpAsyncResult, HttpAsyncResult> {

	private HttpAsyncInterface httpAsyncInterface = null;
	/**
	 * One result object serves the whole request: the second constructor sets its tag,
	 * setFileOutputStream sets its fos, and doInBackground fills in code, headers and body. The
	 * same instance goes to every progress callback and to the final callback.
	 */
	private HttpAsyncResult result = null;

	/**
	 * Holds plain form values, the JSON body under the key "json", and, for file parts, the local
	 * path to read. A repeated key replaces the earlier value.
	 */
	private HashMap<String, String> params = null;
	/**
	 * A key present here marks the params entry of the same key as a file part, and supplies the
	 * filename sent in its Content-Disposition.
	 */
	private HashMap<String, String> fileNames = null;

	private boolean isMulti = false;
	private boolean isJSON = false;

	private static final String BOUNDARY = "boundary";

	/**
	 * Both sentinels are negative, so they cannot collide with an HTTP status. When neither is set
	 * and no response code was read, code stays at its default 0.
	 */
	private static final int retCodeTimeOut = -1000;
	private static final int retCodeDiskFull = -2000;
	private final int BUF_SIZE = 8192;

	public HttpAsync(HttpAsyncInterface iface) {
		this.httpAsyncInterface = iface;
		this.params = new HashMap<String, String>();
		fileNames = new HashMap<String, String>();
		this.result = new HttpAsyncResult();
	}

	public HttpAsync(HttpAsyncInterface httpAsyncInterface, int tag) {
		this(httpAsyncInterface);
		result.tag = tag;
	}

	public void addString(String key, String value) {
		params.put(key, value);
	}

	/**
	 * If no file was added, doInBackground sends only the "json" value as the body, and values
	 * from addString are not sent.
	 */
	public void addJSON(String json) {
		params.put("json", json);
		isJSON = true;
	}

	/**
	 * Any file makes the whole request multipart, which takes precedence over JSON. Every params
	 * entry, a "json" one included, then becomes its own part.
	 */
	public void addFile(String key, String fileName, String path) {
		params.put(key, path);
		fileNames.put(key, fileName);
		isMulti = true;
	}

	/**
	 * Deletes any existing file at path and opens a new empty one. While fos is set,
	 * doInBackground checks free space against the response length and writes the body to this
	 * file instead of baos.
	 */
	public void setFileOutputStream(String path) throws FileNotFoundException {
		File file = new File(path);
		file.delete();
		result.fos = new FileOutputStream(file);
	}

	/**
	 * Writes each entry as a boundary line, a Content-Disposition header, a blank line, the
	 * content, then CRLF. Entries come in HashMap iteration order, not the order they were added.
	 * writeBytes keeps only the low 8 bits of each char of the headers and text values.
	 */
	private void setMultiPartOutput(OutputStream out) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		Iterator<Entry<String, String>> it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			String key = pairs.getKey();
			String value = pairs.getValue();
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			if (fileNames.containsKey(key)) {
				dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileNames.get(key) + "\" \r\n");
			} else {
				dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\" \r\n");
			}
			dos.writeBytes("\r\n");
			if (fileNames.containsKey(key)) {
				writeData(dos, value);
			} else {
				dos.writeBytes(value);
			}
			dos.writeBytes("\r\n");
		}

		dos.writeBytes("--" + BOUNDARY + "--\r\n");
	}

	/**
	 * Copies the file in BUF_SIZE chunks. A missing file throws from the FileInputStream
	 * constructor, and doInBackground's IOException handler catches it. The finally block closes
	 * the input even when writing fails.
	 */
	private void writeData(DataOutputStream dos, String path) throws IOException {
		File file = new File(path);
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));

		byte[] buf = new byte[BUF_SIZE];
		int len = 0;
		try {
			while ((len = bis.read(buf)) != -1) {
				dos.write(buf, 0, len);
			}
		} finally {
			bis.close();
		}
	}

	/**
	 * Turns each entry into key=value with nothing escaped, and passes the list to Common.implode
	 * with "&" as the separator.
	 */
	private void setPostOutput(OutputStream out) throws IOException {

		ArrayList<String> strList = new ArrayList<String>();
		Iterator<Entry<String, String>> it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			String key = pairs.getKey();
			String value = pairs.getValue();
			strList.add(new String(key + "=" + value));
		}
		String postText = Common.implode(strList, "&");

		PrintWriter ps = new PrintWriter(out);
		ps.print(postText);
		ps.close();
	}

	/**
	 * PrintWriter encodes with the platform default charset, the same one value.getBytes() used
	 * for Content-Length, so the declared length matches the bytes written.
	 */
	private void setJSONOutput(OutputStream out, String value) throws IOException {
		PrintWriter ps = new PrintWriter(out);
		ps.print(value);
		ps.close();
	}

	@Override
	protected HttpAsyncResult doInBackground(String... args) {

		HttpURLConnection urlConnection = null;

		try {
			String urlStr = args[0];
			Common.LOG("url=" + urlStr);
			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection)url.openConnection();

			// Any param turns the request into a POST with a body. With no params it is a plain
			// GET connect, and only that path sets the 10 s connect timeout.
			if (params.size() > 0) {
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);

				OutputStream out = null;
				if (isMulti) {
					isMulti = false;
					urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
					out = urlConnection.getOutputStream();
					setMultiPartOutput(out);
				} else if (isJSON) {
					isJSON = false;
					String value = params.get("json");
					urlConnection.setRequestProperty("Content-Type", "application/json");
					urlConnection.setRequestProperty("Content-Length", "" + value.getBytes().length);
					out = urlConnection.getOutputStream();
					setJSONOutput(out, value);
				} else {
					out = urlConnection.getOutputStream();
					setPostOutput(out);
				}
				out.close();
			} else {
				urlConnection.setConnectTimeout(10000);
				urlConnection.connect();
			}
		} catch (SocketTimeoutException e) {
			result.code = retCodeTimeOut;
			urlConnection.disconnect();
			return result;
		} catch (IOException e1) {
			Common.LOG(e1.toString());
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			return result;
		}

		// The null key carries the status line and is only logged. Other header names are
		// lowercased into result.headers, and for a repeated header the last value listed wins.
		Map<String, List<String>> hdrs = urlConnection.getHeaderFields();
		Set<String> hdrKeys = hdrs.keySet();
		for (String k : hdrKeys) {
			for (String v : hdrs.get(k)) {
				if (k == null) {
					Common.LOG(v);
				} else {
					Common.LOG(k + ":" + v);
					result.headers.put(k.toLowerCase(), v);
				}
			}
		}

		// Applies only to file downloads. A missing "length" header makes parseInt(null) throw
		// NumberFormatException, which ends the request with code 0. For example, length 5000000
		// against free space 4000000 sets code to -2000, and onHttpAsyncDiskFull runs.
		if (result.fos != null) {
			try {
				int fileSize = Integer.parseInt(result.headers.get("length"));
				long freeSpace = Common.getSDFreeSpace();
				if(freeSpace < fileSize) {
					result.code = HttpAsync.retCodeDiskFull;
					urlConnection.disconnect();
					return result;
				}
			} catch (NumberFormatException e) {
				Common.LOG(e.toString());
				urlConnection.disconnect();
				return result;
			}
		}

		try {
			// Reads the body only for status 200. Any other status is returned as code with an
			// empty body.
			result.code = urlConnection.getResponseCode();
			if (result.code == HttpURLConnection.HTTP_OK) {
				BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
				byte[] buf = new byte[BUF_SIZE];
				int len = 0;
				while ((len = bis.read(buf)) != -1) {
					// Publishes progress once per chunk, before the chunk is stored, passing the
					// same shared result object.
					publishProgress(result);
					if (result.fos != null) {
						result.fos.write(buf, 0, len);
					} else {
						result.baos.write(buf, 0, len);
					}
				}
				if (result.fos != null) {
					result.fos.close();
				} else {
					result.baos.close();
				}
			}
		} catch (IOException e) {
			Common.LOG(e.toString());
			// A body cut off part-way is no success: the callback sees 0, as for a failed connect.
			result.code = 0;
		} finally {
			urlConnection.disconnect();
		}

		return result;
	}

	@Override
	protected void onPreExecute() {
		// UIスレッド
		super.onPreExecute();
		httpAsyncInterface.onHttpAsyncPreExecute();
	}

	@Override
	protected void onProgressUpdate(HttpAsyncResult... values) {
		// UIスレッド
		super.onProgressUpdate(values);
		HttpAsyncResult retVal = values[0];
		httpAsyncInterface.onHttpAsyncProgressUpdate(retVal);
	}

	@Override
	protected void onPostExecute(HttpAsyncResult retVal) {

		// AsyncTask skips this method after a cancel and runs onCancelled instead.
		if (retVal.code == retCodeTimeOut) {
			// Timeout
			httpAsyncInterface.onHttpAsyncTimeOut();
		} else if (retVal.code == retCodeDiskFull) {
			// Disk Full
			httpAsyncInterface.onHttpAsyncDiskFull();
		} else {
			super.onPostExecute(retVal);
			httpAsyncInterface.onHttpAsyncPostExecute(retVal);
		}
	}

	@Override
	protected void onCancelled() {
		// UIスレッド
		super.onCancelled();
		httpAsyncInterface.onHttpAsyncCancelled();
	}

}
