package start;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalratec.m2plus.Device;
import com.zalratec.m2plus.Home;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

import stubs.BookMaker;
import stubs.StubServer;

/**
 * The start command (README): starts the stand-in servers, with both sample books in the store and the account
 * sample@example.com / sample, then Home, the launcher activity, on a device whose storage is mounted. It prints
 * the texts on the screen and writes its picture to target/home.png. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Device.setUp();
		StubServer.start("stubs/newinfo.json");
		try {
			StubServer.addAccount("sample@example.com", "sample");
			for (String isbn : new String[] { BookMaker.SAMPLE_ISBN, BookMaker.OTHER_ISBN }) {
				File zip = File.createTempFile("book", ".zip");
				BookMaker.writeZip(zip, isbn);
				StubServer.addBook(isbn, BookMaker.bookName(isbn), Files.readAllBytes(zip.toPath()));
			}
			Home home = Robolectric.buildActivity(Home.class).setup().visible().get();
			for (int i = 0; i < 50; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			View screen = home.getWindow().getDecorView();
			Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			screen.draw(canvas);
			System.out.println("== Home ==");
			printTexts(screen);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				View d = dialog.getWindow().getDecorView();
				canvas.translate((bmp.getWidth() - d.getWidth()) / 2f, (bmp.getHeight() - d.getHeight()) / 2f);
				d.draw(canvas);
				System.out.println("== Dialog ==");
				printTexts(d);
			}
			new File("target").mkdirs();
			FileOutputStream out = new FileOutputStream("target/home.png");
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screen written to target/home.png");
		} finally {
			StubServer.stop();
		}
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
		}
	}
}
