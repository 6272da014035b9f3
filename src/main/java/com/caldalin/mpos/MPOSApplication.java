package com.caldalin.mpos;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context in CONTEXT for the printer, Bluetooth and plugin classes that
 * have no context of their own.
 */
public class MPOSApplication extends Application {
	public static Context CONTEXT;

	@Override
	public void onCreate() {
		super.onCreate();
		CONTEXT = getApplicationContext();
	}
}
