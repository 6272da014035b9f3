/*
 * Starts MainActivity under Robolectric, then checks its window flags, the page its web view loads
 * and the plugins its manager serves.
 */
package com.caldalin.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;

import com.caldalin.Bridge;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFullScreenLoadsTheStartPageAndRegistersThePlugins() {
        MainActivity activity = Bridge.start();

        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Id 100 is the web view that Bridge.plugins also reads its plugin manager from.
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());

        PluginManager plugins = Bridge.plugins(activity);
        // Each name must be a service that the activity's plugin manager can produce.
        assertNotNull(plugins.getPlugin("MposUtils"));
        assertNotNull(plugins.getPlugin("Sunmi"));
        assertNotNull(plugins.getPlugin("ShangRun"));
        assertNotNull(plugins.getPlugin("ElectronicSerial"));
    }
}
