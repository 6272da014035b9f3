/*
 * Drives MposUtils actions through Bridge.exec on a started MainActivity. Each test checks the
 * "OK: …" or "ERROR: …" answer together with the Robolectric shadow of what the action touched:
 * media player, started activities, decor view, dialogs, web view, or a local HttpServer. Actions
 * that wait on the user first yield a kept-open result through next(), and answer() is read once
 * the test has played the user's part. serve() stores its server in the shared field, which
 * stopServer shuts after each test. button() and click() act on the latest dialog shown.
 */
package com.caldalin.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.caldalin.Bridge;
import com.caldalin.mpos.MainActivity;
import com.caldalin.mpos.NetUtil;
import com.caldalin.mpos.ServerListActivity;
import com.sun.net.httpserver.HttpServer;

import im.fir.sdk.FIR;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.PosServer;

@RunWith(RobolectricTestRunner.class)
public class MposUtilsActionsTest {
    /**
     * Set only by serve(); stays null in tests that need no HTTP endpoint.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // The null check covers tests that never called serve(). stop(0) does not wait for
        // exchanges still in progress.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void playAssetsMusicStartsThePlayerOnTheNamedAsset() throws Exception {
        MainActivity activity = Bridge.start();
        // An asset's descriptor points into the app package; its offset there tells the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        // The DataSource is built from the same descriptor, offset and length that opening
        // beep.wav gives. Through the transform above, it therefore equals whatever source the app
        // hands the player for that asset.
        AssetFileDescriptor asset = activity.getAssets().openFd("beep.wav");
        DataSource beep = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // MediaInfo(150, 0) registers a 150 ms clip with no preparation delay, so the shadow
        // player accepts this source and can start.
        ShadowMediaPlayer.addMediaInfo(beep, new ShadowMediaPlayer.MediaInfo(150, 0));
        // The polling loop below reads this list while the create listener may add to it from
        // another thread.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        Bridge b = Bridge.exec(activity, "MposUtils", "playassetsmusic", "[{\"name\":\"beep.wav\"}]");

        // "OK: OK" comes back before playback is confirmed, so the loop waits up to 10 s for the
        // first player to reach STARTED.
        assertEquals("OK: OK", b.answer());
        long end = System.currentTimeMillis() + 10000;
        while ((players.isEmpty() || players.get(0).getState() != ShadowMediaPlayer.State.STARTED)
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The action sends no further result after its single OK.
        assertFalse(b.hasAnswer());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Equality with beep shows the player got the named asset rather than another file.
        assertEquals(beep, players.get(0).getDataSource());
    }

    @Test
    public void selectFileAnswersThePickedUriAndEmptyOnCancel() throws Exception {
        MainActivity activity = Bridge.start();
        ShadowActivity shadow = shadowOf(activity);

        Bridge b = Bridge.exec(activity, "MposUtils", "selectfile", "[{\"title\":\"选择图片\"}]");
        // The first result is NO_RESULT with keepCallback set, so the call stays open while the
        // chooser is up.
        PluginResult waiting = b.next();
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), waiting.getStatus());
        assertTrue(waiting.getKeepCallback());
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("选择图片", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("*/*", pick.getType());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
        // Handing RESULT_OK with a data Uri back to the activity completes the open call with that
        // Uri as its message.
        shadow.receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/1")));
        assertEquals("OK: content://media/external/images/1", b.answer());

        b = Bridge.exec(activity, "MposUtils", "selectfile", "[{}]");
        b.next();
        chooser = shadow.getNextStartedActivityForResult().intent;
        // With no title in the argument, the chooser carries a default title.
        assertEquals("请选择文件", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // A cancelled pick with no data intent still answers "OK: OK", not an error.
        shadow.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals("OK: OK", b.answer());
    }

    @Test
    public void selectServerOpensServerDiscoveryAndAnswersTheChosenAddress() throws Exception {
        MainActivity activity = Bridge.start();
        ShadowActivity shadow = shadowOf(activity);
        // Binding port 0 gets a free UDP port from the OS. The socket is closed again so PosServer
        // can bind that port.
        DatagramSocket free = new DatagramSocket(0);
        int port = free.getLocalPort();
        free.close();
        // Discovery is pointed at this port on loopback before selectserver runs, so the screen
        // started below searches there.
        System.setProperty("padpos.discovery.port", String.valueOf(port));
        System.setProperty("padpos.discovery.address", "127.0.0.1");
        // PosServer answers on that port with the name Front and the URL the test expects back.
        PosServer pos = PosServer.start(port, "Front", "http://127.0.0.1:8081/");
        try {
            Bridge b = Bridge.exec(activity, "MposUtils", "selectserver", "[]");
            // keepCallback holds the call open while the server list screen runs.
            assertTrue(b.next().getKeepCallback());
            Intent started = shadow.getNextStartedActivityForResult().intent;
            assertEquals(ServerListActivity.class.getName(), started.getComponent().getClassName());

            // without isAutoClose the screen closes with the first server that answers
            ServerListActivity screen = Robolectric.buildActivity(ServerListActivity.class, started).setup().get();
            // Up to 400 rounds of 20 ms, about 8 s, run main-looper tasks so discovery callbacks
            // reach the screen until it finishes itself.
            for (int i = 0; i < 400 && !screen.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // The screen was built apart from the activity that started it, so its result code and
            // intent are delivered to the activity by hand.
            shadow.receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            assertEquals("OK: http://127.0.0.1:8081/", b.answer());
        } finally {
            // PosServer is stopped even when an assertion above fails.
            pos.stop();
        }
    }

    @Test
    public void hideNavBarSetsImmersiveFlagsOnTheDecorView() throws Exception {
        MainActivity activity = Bridge.start();

        Bridge.exec(activity, "MposUtils", "hidenavbar", "[]");
        // Runs the main-thread work the action posted before the flags are read.
        shadowOf(Looper.getMainLooper()).idle();

        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Equality demands exactly these three flags; any extra flag set on the decor view fails
        // the test.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, flags);
    }

    /** A local server answering body to every request, keeping what it saw. */
    private List<Map<String, String>> serve(String body) throws Exception {
        // The handler thread fills this list and the test thread reads it, hence the copy-on-write
        // list.
        List<Map<String, String>> seen = new CopyOnWriteArrayList<>();
        // Port 0 lets the OS choose a free port, which url() reads back. Backlog 0 leaves the
        // queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> request = new java.util.HashMap<>();
            request.put("method", exchange.getRequestMethod());
            request.put("query", exchange.getRequestURI().getRawQuery());
            // getFirst gives null when the header is absent, and that null is stored as is.
            request.put("token", exchange.getRequestHeaders().getFirst("X-Token"));
            request.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            InputStream stream = exchange.getRequestBody();
            // The body is read byte by byte to end of stream, so the raw bytes are kept and
            // decoded once as UTF-8.
            for (int c; (c = stream.read()) != -1; ) {
                in.write(c);
            }
            request.put("body", in.toString("UTF-8"));
            seen.add(request);
            byte[] out = body.getBytes("UTF-8");
            // The length passed to sendResponseHeaders equals the bytes written. Closing the
            // stream in try-with-resources completes the exchange.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return seen;
    }

    private String url() {
        // The "/api" path is served by the "/" context, because HttpServer matches contexts by
        // path prefix.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    @Test
    public void ajaxSendsGetFormPostAndJsonPostAndAnswersTheJson() throws Exception {
        MainActivity activity = Bridge.start();
        List<Map<String, String>> seen = serve("{\"code\":0,\"msg\":\"好\"}");

        // For GET, data becomes the query string shop=12 and headers become request headers. The
        // JSON body returns unchanged after "OK: ".
        Bridge b = Bridge.exec(activity, "MposUtils", "ajax", "[{\"url\":\"" + url() + "\",\"type\":\"GET\","
                + "\"headers\":{\"X-Token\":\"t1\"},\"data\":{\"shop\":\"12\"}}]");
        assertEquals("OK: {\"code\":0,\"msg\":\"好\"}", b.answer());
        assertEquals("GET", seen.get(0).get("method"));
        assertEquals("shop=12", seen.get(0).get("query"));
        assertEquals("t1", seen.get(0).get("token"));

        // The type name is accepted in lower case. Without content_type, the data is posted
        // form-encoded, so the body is URL-decoded before comparing, space included.
        b = Bridge.exec(activity, "MposUtils", "ajax", "[{\"url\":\"" + url() + "\",\"type\":\"post\","
                + "\"data\":{\"name\":\"茶 饮\"}}]");
        assertEquals("OK: {\"code\":0,\"msg\":\"好\"}", b.answer());
        assertEquals("POST", seen.get(1).get("method"));
        assertTrue(seen.get(1).get("type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("name=茶 饮", URLDecoder.decode(seen.get(1).get("body"), "UTF-8"));

        // content_type 2 sends the data object as a JSON body, arrays kept as written.
        b = Bridge.exec(activity, "MposUtils", "ajax", "[{\"url\":\"" + url() + "\",\"type\":\"post\","
                + "\"content_type\":2,\"headers\":{\"X-Token\":\"t2\"},\"data\":{\"items\":[1,2]}}]");
        assertEquals("OK: {\"code\":0,\"msg\":\"好\"}", b.answer());
        assertEquals("POST", seen.get(2).get("method"));
        assertEquals("t2", seen.get(2).get("token"));
        assertTrue(seen.get(2).get("type").startsWith("application/json"));
        assertEquals("{\"items\":[1,2]}", seen.get(2).get("body"));
    }

    @Test
    public void ajaxRejectsAnEmptyUrlAndANonJsonAnswer() throws Exception {
        MainActivity activity = Bridge.start();
        serve("<html>busy</html>");

        // An empty url is refused with an error and no request is made.
        assertEquals("ERROR: 请求URL为空", Bridge.exec(activity, "MposUtils", "ajax", "[{\"url\":\"\"}]").answer());
        // A body that is not JSON gives an error that quotes the raw body.
        assertEquals("ERROR: 返回数据解析出错：<html>busy</html>",
                Bridge.exec(activity, "MposUtils", "ajax", "[{\"url\":\"" + url() + "\",\"type\":\"get\"}]").answer());
    }

    /** The button of the latest dialog that shows label, as the user sees it. */
    private static Button button(String label) {
        // Only the positive and negative buttons are searched, so a neutral button's label ends in
        // the AssertionError below.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // contentEquals compares the label with the button's CharSequence text without
            // converting it to a String first.
            if (label.contentEquals(dialog.getButton(which).getText())) {
                return dialog.getButton(which);
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static void click(String label) {
        button(label).performClick();
        // Idling the main looper lets the dialog's click listener and anything it posts run before
        // the test reads the answer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showAlertDialogAnswersOneForOkAndZeroForCancel() throws Exception {
        MainActivity activity = Bridge.start();

        Bridge b = Bridge.exec(activity, "MposUtils", "showalertdialog",
                "[{\"title\":\"退货\",\"message\":\"确定退货吗?\",\"ok\":\"退货\",\"cancel\":\"不退\"}]");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("退货", shadowOf(dialog).getTitle().toString());
        assertEquals("确定退货吗?", shadowOf(dialog).getMessage().toString());
        // The ok label becomes the positive button, and clicking it answers 1.
        click("退货");
        assertEquals("OK: 1", b.answer());

        b = Bridge.exec(activity, "MposUtils", "showalertdialog", "[{\"message\":\"打印小票?\"}]");
        // With only a message, the title falls back to a default.
        assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // button() asserts the default positive label exists; clicking the default negative then
        // answers 0.
        button("确认");
        click("取消");
        assertEquals("OK: 0", b.answer());

        // An empty message is refused before any dialog is shown.
        assertEquals("ERROR: 请输入信息",
                Bridge.exec(activity, "MposUtils", "showalertdialog", "[{\"message\":\"\"}]").answer());
    }

    @Test
    public void loadShopConfigHandsTheShopToTheCrashReporter() throws Exception {
        MainActivity activity = Bridge.start();

        Bridge b = Bridge.exec(activity, "MposUtils", "loadshopconfig",
                "[{\"ShopName\":\"一号店\",\"MagcardMaskNumber\":\"6222\"}]");

        assertEquals("OK: OK", b.answer());
        // The ShopName value is handed to FIR.CUSTOMIZE_VALUES, the map the crash reporter gets.
        assertEquals("一号店", FIR.CUSTOMIZE_VALUES.get("ShopName"));
        // MagcardMaskNumber is kept in a static field of MposUtils.
        assertEquals("6222", MposUtils.MagcardMaskNumber);
    }

    @Test
    public void deviceConfigAndAddressesAnswerTheDevice() throws Exception {
        MainActivity activity = Bridge.start();
        // The ANDROID_ID written here is what the config later reports as mac.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The mixed-case model comes back lower-cased, both in the answer and in
        // FIR.CUSTOMIZE_VALUES.
        ShadowBuild.setModel("P2-Lite");
        // The IP is read through NetUtil here, so the test compares against whatever address the
        // host has.
        String ip = NetUtil.getIP();

        // next().getMessage() yields the JSON text without the "OK: " prefix that answer() adds.
        JSONObject config = new JSONObject(Bridge.exec(activity, "MposUtils", "getdeviceconfig", "[]").next().getMessage());
        assertEquals("9774d56d682e549c", config.getString("mac"));
        assertEquals(ip, config.getString("ip"));
        assertEquals("p2-lite", config.getString("model"));
        // With no brand or serial set, sn is empty and deviceType is DEVICETYPE_NORMAL.
        assertEquals("", config.getString("sn"));
        assertEquals(MposUtils.DEVICETYPE_NORMAL, config.getInt("deviceType"));
        assertEquals("3.0.5", config.getString("version"));
        assertEquals("p2-lite", FIR.CUSTOMIZE_VALUES.get("model"));

        // getipmacaddress gives the same mac, ip and version as getdeviceconfig.
        JSONObject ipMac = new JSONObject(Bridge.exec(activity, "MposUtils", "getipmacaddress", "[]").next().getMessage());
        assertEquals("9774d56d682e549c", ipMac.getString("mac"));
        assertEquals(ip, ipMac.getString("ip"));
        assertEquals("3.0.5", ipMac.getString("version"));
        assertEquals("OK: 9774d56d682e549c", Bridge.exec(activity, "MposUtils", "getmacaddress", "[]").answer());
        assertEquals("OK: " + ip, Bridge.exec(activity, "MposUtils", "getipaddress", "[]").answer());
    }

    @Test
    public void loadUrlLoadsTheServerInTheWebView() throws Exception {
        MainActivity activity = Bridge.start();
        // Looks up the WebView by id 100 to read what it last loaded.
        WebView webView = activity.findViewById(100);

        Bridge b = Bridge.exec(activity, "MposUtils", "loadurl", "[{\"ServerUrl\":\"http://127.0.0.1:8080/pos/\"}]");
        assertEquals("OK: OK", b.answer());
        assertEquals("http://127.0.0.1:8080/pos/", shadowOf(webView).getLastLoadedUrl());

        assertEquals("ERROR: 没有服务器地址",
                Bridge.exec(activity, "MposUtils", "loadurl", "[{\"ServerUrl\":\"\"}]").answer());
        // The refused empty URL leaves the previously loaded URL in place.
        assertEquals("http://127.0.0.1:8080/pos/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void exitAppAsksFirstAndCancelKeepsTheAppRunning() throws Exception {
        MainActivity activity = Bridge.start();

        Bridge.exec(activity, "MposUtils", "exitapp", "[]");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("确定要退出吗?", shadowOf(dialog).getMessage().toString());
        // The positive button is only inspected, never clicked, so the activity is not asked to
        // finish.
        assertEquals("确认", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click("取消");

        // Cancel dismisses the dialog, and the activity keeps running.
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }
}
