/*
 * Static helpers for a blocking GET that hold the calling thread until the body is read.
 * getByteArrayFromURL reads the whole response in 1 KB chunks and returns null on any exception.
 * getImage decodes those bytes with BitmapFactory, and returns null when the download fails.
 */
package network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGetByte {

	static public byte[] getByteArrayFromURL(String urlString) {
		int EOF = -1;
		byte temp[] = new byte[1024];
		byte bytes[] = null;
		InputStream input = null;
		ByteArrayOutputStream byteArrayOutput = null;
		HttpURLConnection urlConnection = null;
		int count;

		try {
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
			input = urlConnection.getInputStream();

			byteArrayOutput = new ByteArrayOutputStream();

			while ((count = input.read(temp)) != EOF) {
				byteArrayOutput.write(temp, 0, count);
			}
			bytes = byteArrayOutput.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (input != null) {
					input.close();
				}
				if (byteArrayOutput != null) {
					byteArrayOutput.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bytes;
	}

	static public Bitmap getImage(String urlString) {
		byte[] bytes = getByteArrayFromURL(urlString);
		if (bytes != null) {
			// decodeByteArray returns null for bytes it cannot decode, so the caller still gets
			// null.
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			return bitmap;
		} else {
			return null;
		}
	}

}
