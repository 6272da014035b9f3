/*
 * Starts the Cordova web app full screen, keeping the display on while the activity is shown.
 */
package com.caldalin.mpos;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
	private static final String TAG = "MainActivity";
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Set before super.onCreate so the screen stays on from the start.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
    			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
     	super.onCreate(savedInstanceState);
     	setFullscreen();
        // Loads the Cordova start page into the web view.
        loadUrl(launchUrl);
    }
 
    // 隐藏顶部状态栏
 	public void setFullscreen() {

 		// Removes the title bar and status bar.
 		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
 		requestWindowFeature(Window.FEATURE_NO_TITLE);
 		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
 				WindowManager.LayoutParams.FLAG_FULLSCREEN);
 	} 
}
