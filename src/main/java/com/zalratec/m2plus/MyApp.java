/*
 * Keeps the application Context in static appCtx at startup and requests the external files
 * directory.
 */
package com.zalratec.m2plus;

import android.app.Application;
import android.content.Context;

/**
 * ApplicationContextを取得できる
 */
public class MyApp extends Application {
	public static Context appCtx;

	@Override
	public void onCreate(){
		super.onCreate();
		appCtx = getApplicationContext();
		appCtx.getExternalFilesDir(null);
	}
}
