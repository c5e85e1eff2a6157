/*
 * Settings screen that stores three values in the default SharedPreferences: the "FullScreen" and
 * "Spread" booleans and the "Zoom" integer. Touching a boolean's title or its check image flips
 * the stored value and swaps the image, and the zoom seek bar stores its position as 0 to 20,
 * shown as a factor from 1.0 to 3.0. Every change is committed at once, and the full-screen toggle
 * also updates the current window.
 */
package setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalratec.m2plus.R;

import common.Common;

public class Advanced extends Activity {
	private TextView zoomLevelText;
	private SeekBar zoomSeekBar;
	/**
	 * Count of zoom steps; the seek bar's maximum is one less, 20.
	 */
	private static int ZOOM_LEVEL = 21;
	private ImageView fullScreenCheckImageView;
	private ImageView spreadCheckImageView;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the check fails the method returns before setContentView, so the view fields stay
		// null.
		if (Common.SDMountCheck(this) == false) return;
		
		//レイアウトの設定
		setContentView(R.layout.setting_advanced);

		//フルスクリーン設定の読み込み
		TextView fullScreenTitle = (TextView)findViewById(R.id.FullScreenTitle);
		// The title and the check image each get their own listener instance, so touching either
		// one toggles the same preference.
		fullScreenTitle.setOnTouchListener(new fullScreenSettingListener());
		fullScreenCheckImageView = (ImageView)findViewById(R.id.FullScreenCheck);
		// The default true here must match the default setPrefAndImage uses, or the first toggle
		// would start from a different value.
		boolean check = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("FullScreen", true);
		fullScreenCheckImageView.setImageResource(check ? R.drawable.ic_check_on : R.drawable.ic_check_off);
		fullScreenCheckImageView.setOnTouchListener(new fullScreenSettingListener());		
		
		//見開き設定の読み込み
		TextView spreadTitle = (TextView)findViewById(R.id.SpreadTitle);
		spreadTitle.setOnTouchListener(new spreadSettingListener());
		spreadCheckImageView = (ImageView)findViewById(R.id.SpreadCheck);
		check = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Spread", true);
		spreadCheckImageView.setImageResource(check ? R.drawable.ic_check_on : R.drawable.ic_check_off);
		spreadCheckImageView.setOnTouchListener(new spreadSettingListener());

		//拡大率の設定の読み込み
		zoomLevelText = (TextView)findViewById(R.id.ZoomLevelText);
		int level = PreferenceManager.getDefaultSharedPreferences(this).getInt("Zoom", 0);
		// Example: level 5 gives 5 / 10 + 1 = 1.5, shown as "1.5倍"; level 20 gives 3.0.
		zoomLevelText.setText(String.format("%.1f",(level / 10.0F + 1.0F)) + "倍");
		zoomSeekBar = (SeekBar)findViewById(R.id.ZoomSeekBar);
		zoomSeekBar.setMax(ZOOM_LEVEL - 1);//0-20がつかえる
		zoomSeekBar.setProgress(level);
		zoomSeekBar.setOnSeekBarChangeListener(new zoomSettingListener());
	}
	
	//フルスクリーン
    public void onStart() {
        Common.fullScreenSetting(this);    	 
        super.onStart();
    }

	private void setPrefAndImage(ImageView image, String key, boolean defVal) {
		// Reads the current value and inverts it, then writes that inverted value to both the
		// image and the preference.
		boolean check = !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, defVal);
		image.setImageResource(check ? R.drawable.ic_check_on : R.drawable.ic_check_off);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, check);
		editor.commit();
	}

	class fullScreenSettingListener implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent event) {
			// Runs for each touch event delivered to the view; returning false leaves the event
			// unconsumed.
			setPrefAndImage(fullScreenCheckImageView, "FullScreen", true);
			// Reads back the value just committed so the window's full-screen flag matches it
			// immediately.
			boolean check = PreferenceManager.getDefaultSharedPreferences(Advanced.this).getBoolean("FullScreen", true);
    		if(check == true) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			return false;
		}	
	}
	
	class spreadSettingListener implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent event) {
			setPrefAndImage(spreadCheckImageView, "Spread", true);
			return false;
		}	
	}
	
	class zoomSettingListener implements SeekBar.OnSeekBarChangeListener {

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// setProgress in onCreate does not pass fromUser as true, so restoring the saved level
			// does not rewrite the preference.
			if(fromUser == true) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Advanced.this);
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("Zoom", progress);
				editor.commit();
				// Uses the same formula as onCreate, so the label matches the stored step.
				zoomLevelText.setText(String.format("%.1f",(progress / 10.0F + 1.0F)) + "倍");
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
					
		}		
	}
}
