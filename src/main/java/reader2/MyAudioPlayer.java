package reader2;

import android.media.MediaPlayer;

import common.Common;
import common.Define;

import java.io.IOException;

public class MyAudioPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener {

	public MyAudioPlayer() {
		setOnPreparedListener(this);
	}

	public void setPath(String path) {
		// Stops any clip that is playing before the new source is set. onPrepared starts playback
		// once the async prepare ends.
		stopAudio();
		try {
			setDataSource(Define.SD_ROOT_DIR + Common.getMD5Str(PDFInfo.isbn) + "/" + path);
			prepareAsync();
		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		start();
	}

	public void stopAudio() {
		// Reset even when nothing plays, so a clip that has ended leaves the player ready for the next source.
		if (isPlaying())
			stop();
		reset();
	}

}
