/*
 * Loads a bitmap for one address on a background thread and puts it into the ImageView given at
 * construction. The image cache is checked first; only on a miss is the image fetched over HTTP,
 * and only a non-null result is stored back in the cache.
 */
package list;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import common.ImageCache;

import network.HttpGetByte;

public class DLIconTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView imageView;


	public DLIconTask(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bmp = ImageCache.getDLIconImage(params[0]);
		if (bmp == null) {
			bmp = HttpGetByte.getImage(params[0]);
			if (bmp != null) {
				ImageCache.setDLIconImage(params[0], bmp);
			}
		}
		return bmp;
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		// A null result clears the view; this is not reached for a cancelled task, since AsyncTask
		// calls onCancelled instead.
		imageView.setImageBitmap(bmp);
	}
}
