package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.caldalin.mpos.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: Robolectric launches MainActivity from the manifest, and this
 * prints the page it loaded and the plugins that config.xml registered. It lies in Cordova's
 * package to read the activity's plugin entries. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Loaded: " + shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
        for (PluginEntry entry : activity.pluginEntries) {
            CordovaPlugin plugin = activity.appView.getPluginManager().getPlugin(entry.service);
            System.out.println("Plugin: " + entry.service + " -> " + plugin.getClass().getName());
        }
    }
}
