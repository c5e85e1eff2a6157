package list;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import common.Common;

/**
 * Loads an icon from a file on the SD card into an ImageView.
 */
public class GetSDIconTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView imageView;

	public GetSDIconTask(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		return Common.getBitmapFromSD(params[0]);
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		imageView.setImageBitmap(bmp);
	}
}
