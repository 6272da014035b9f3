package com.caldalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.caldalin.mpos.MainActivity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

/**
 * Test helper: starts MainActivity as Robolectric launches it from the manifest, and calls a
 * plugin action the way Cordova's bridge does (PluginManager.getPlugin, then execute with the raw
 * JSON arguments), collecting what the plugin answers.
 */
public class Bridge extends CallbackContext {
    private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();

    private Bridge() {
        super("test", null);
    }

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The plugin manager of the activity's Cordova web view (id 100, as CordovaActivity sets it). */
    public static PluginManager plugins(Activity activity) {
        return ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView().getPluginManager();
    }

    /** Runs the action of the plugin that config.xml registers under service. */
    public static Bridge exec(Activity activity, String service, String action, String rawArgs) throws Exception {
        Bridge callback = new Bridge();
        CordovaPlugin plugin = plugins(activity).getPlugin(service);
        if (!plugin.execute(action, rawArgs, callback)) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        return callback;
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
        results.add(pluginResult);
    }

    /** The next answer, waiting up to 10 s while the main looper runs what other threads post. */
    public PluginResult next() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            PluginResult result = results.poll(10, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no answer");
    }

    /** The next answer's text, "OK: ..." or "ERROR: ..." (strings unquoted). */
    public String answer() throws InterruptedException {
        PluginResult result = next();
        String message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
        return (result.getStatus() == PluginResult.Status.OK.ordinal() ? "OK: " : "ERROR: ") + message;
    }

    public boolean hasAnswer() {
        return !results.isEmpty();
    }
}
