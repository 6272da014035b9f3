/*
 * Bridges JavaScript calls from a Cordova web view to native point-of-sale features. execute
 * lower-cases the action name and switches to handlers for printing, JHFPay barcode payments, HTTP
 * requests, dialogs, file and server pickers, device details and magnetic-card reading. The device
 * type is detected once when the class loads, and it decides which of Sunmi, LklPos or ShangRun is
 * initialised and later asked for its serial number or card data. Sound playback and printing run
 * on newly made thread pools, while file and server selection keep the callback open and complete
 * it in onActivityResult. Static helpers build QR-code bitmaps and download images into bitmaps.
 */
package com.caldalin.plugins;

import am.util.printer.EscPos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.caldalin.JHF.JHFPay;
import com.caldalin.mpos.BluetoothPrinterEscPos;
import com.caldalin.mpos.BluetoothTagPrinterEscPos;
import com.caldalin.mpos.LogUtil;
import com.caldalin.mpos.MPOSApplication;
import com.caldalin.mpos.MPOSBluetoothDevice;
import com.caldalin.mpos.NetUtil;
import com.caldalin.mpos.ServerListActivity;
import com.caldalin.mpos.StringUtil;
import com.caldalin.mpos.UsbPrinter;
import com.caldalin.mpos.UsbPrinterEscPos;
import com.caldalin.mpos.UsbTagPrinterEscPos;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import im.fir.sdk.FIR;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields hold callbacks that must outlive a single execute call. The device type, shop
 * name, card mask and print flag are static, so every instance in the process shares them.
 */
public class MposUtils extends CordovaPlugin {
    private static final String TAG = "MposUtils";
    private CallbackContext mCallbackContext = null;
    /**
     * Every action name is lower case because execute lower-cases the incoming action before
     * matching, so "DoPrint" and "doprint" reach the same case.
     */
    private static final String ACTION_PLAY_ASSETS_MUSIC = "playassetsmusic";
    private static final String ACTION_SELECT_FILE = "selectfile";
    private static final String ACTION_SELECT_SERVER = "selectserver";
    private static final String ACTION_SCAN_USB_PRINTER = "scanusbprinter";
    private static final String ACTION_SCAN_BLUETOOTH_PRINTER = "scanbluetoothprinter";
    private static final String ACTION_HIEN_NAVBAR = "hidenavbar";
    private static final String ACTION_PAY = "barcodepay";
    private static final String ACTION_QUERY_PAY_RESULT = "querypayresult";
    private static final String ACTION_PAY_REFUND = "barcodepayrefund";
    private static final String ACTION_PAY_REFUND_QUERY = "querybarcodepayrefund";
    private static final String ACTION_DOPRINT = "doprint";
    private static final String ACTION_AJAX = "ajax";
    private static final String ACTION_SHOWALERTDIALOG = "showalertdialog";
    private static final String ACTION_LOADSHOPCONFIG = "loadshopconfig";
    private static final String ACTION_GETDEVICECONFIG = "getdeviceconfig";
    private static final String ACTION_GETIPADDRESS = "getipaddress";
    private static final String ACTION_GETMACADDRESS = "getmacaddress";
    private static final String ACTION_GETIPMACAddress = "getipmacaddress";
    private static final String ACTION_LOADURL = "loadurl";
    private static final String ACTION_EXITAPP = "exitapp";
    private static final String ACTION_STARTSEARCHMAGCARD = "startsearchmagcard";
    private static final String ACTION_STOPSEARCHMAGCARD = "stopsearchmagcard";
    private static final String ACTION_GETMAGCARDNUM = "getmagcardnum";
    /**
     * Compared with the lower-cased "type" field in ajax. Any other type, including a missing one,
     * which optString turns into "", leads to a POST.
     */
    private static final String VALUE_GET = "get";
    private static final String KEY_DATA = "data";
    private static final String KEY_HEADERS = "headers";
    private static final String KEY_TIMEOUT = "timeout";
    private static final String KEY_URL = "url";
    private static final String KEY_TYPE = "type";
    /**
     * In ajax, a value of 2 switches to a JSON request body. Any other value, including a missing
     * one that optInt reads as 0, sends the data as form-style parameters.
     */
    private static final String KEY_REQUEST_CONTENT_TYPE = "content_type";

    /**
     * Written once by the static initializer below and read by the card, serial-number and
     * device-config paths, so it cannot change while the process runs.
     */
    private static int deviceType = 0;
    /**
     * Default edge length in pixels for the one-argument createQRImage overload.
     */
    private static final int QR_WIDTH = 300;
    private static final int QR_HEIGHT = 300;
    /**
     * Codes returned by getDeviceType. For Sunmi the code comes from Sunmi.DeviceType, and the
     * switches in this class treat only 4 and 5 as Sunmi.
     */
    public final static int DEVICETYPE_NORMAL = 0;
    public final static int DEVICETYPE_LKLPOS = 2;
    public final static int DEVICETYPE_SUNMI_M1 = 4;
    public final static int DEVICETYPE_SUNMI_V1 = 5;
    public final static int DEVICETYPE_SHANGRUN = 6;
    /**
     * Replaced on each loadshopconfig call. It becomes "" when the request has no ShopName.
     */
    public static String SHOPNAME = "";
    private static final String KEY_SHOPNAME = "ShopName";
    private static final String KEY_SERVERURL = "ServerUrl";
    private static final String KEY_MAGCARDMASKNUMBER = "MagcardMaskNumber";
    /**
     * Set by loadshopconfig and normalised to "" when StringUtil.isNullOrEmpty reports true, so
     * readers get a string rather than null.
     */
    public static String MagcardMaskNumber = "";
    private static final String KEY_TITLE = "title";
    private static final String KEY_OK = "ok";
    private static final String KEY_CANCEL = "cancel";
    private static final String KEY_MESSAGE = "message";

    static {
        // Runs once at class load, before any execute call. Only the detected device's class is
        // initialised; DEVICETYPE_NORMAL initialises nothing.
        deviceType = getDeviceType();
        switch (deviceType) {
            case DEVICETYPE_SUNMI_M1:
            case DEVICETYPE_SUNMI_V1:
                Sunmi.initDevice();
                break;
            case DEVICETYPE_LKLPOS:
                LklPos.initDevice();
                break;
            case DEVICETYPE_SHANGRUN:
                ShangRun.initDevice();
                break;
            default:
                break;
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Lower-casing here is what lets the lower-case constants match mixed-case action names
        // sent from JavaScript.
        action = action.toLowerCase();
        mCallbackContext = callbackContext;
        switch (action) {
            case ACTION_PLAY_ASSETS_MUSIC:
                try {
                    JSONObject obj = args.getJSONObject(0);
                    String name = obj.optString("name");
                    if (!name.equals(null) && name.length() > 0) {
                        // Playback is handed to a separate thread because prepare() reads the
                        // asset synchronously. An error from that thread can only arrive after
                        // success has already been sent below.
                        ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
                        cachedThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    playAssetsMusic(name);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callbackContext.error("请求数据解析失败");
                                }
                            }
                        });
                    }
                    // Success is reported right away, whether or not a name was given and before
                    // any sound plays. The caller learns only that the request was accepted.
                    callbackContext.success();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case ACTION_SELECT_FILE:
                try {
                    JSONObject obj = args.getJSONObject(0);
                    String title = obj.optString("title");
                    // A missing or empty title falls back to a default chooser caption.
                    if (title.equals(null) || title.length() == 0) {
                        title = "请选择文件";
                    }
                    chooseFile(title, callbackContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case ACTION_SELECT_SERVER:
                selectServer(args.optJSONObject(0), callbackContext);
                return true;
            case ACTION_SCAN_USB_PRINTER:
                try {
                    // Each printer entry from the scan becomes one string in the JSON array
                    // returned to JavaScript. An empty list gives an empty array, not an error.
                    List<String> result = new UsbPrinter().ScanUsbPrinters();
                    JSONArray jsonArray = new JSONArray();
                    for (String item : result) {
                        jsonArray.put(item);
                    }
                    callbackContext.success(jsonArray);
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error("扫描USB打印机失败");
                }
                return true;
            case ACTION_SCAN_BLUETOOTH_PRINTER:
                try {
                    List<String> result = new MPOSBluetoothDevice().ScanDevices();
                    JSONArray jsonArray = new JSONArray();
                    for (String item : result) {
                        jsonArray.put(item);
                    }
                    callbackContext.success(jsonArray);
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error("扫描蓝牙打印机失败");
                }
                return true;
            case ACTION_HIEN_NAVBAR:
                try {
                    hideBottomUIMenu();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case ACTION_PAY:
                // An empty argument array is rejected before any parsing. Missing fields inside
                // the object do not fail here: optString yields "" and optInt yields 0, so for
                // example a missing amount reaches BarcodePay as 0.
                if (args.length() > 0) {
                    try {
                        JSONObject obj = args.getJSONObject(0);
                        String merchantCode = obj.optString("mc");
                        String privateKey = obj.optString("privateKey");
                        String aesKey = obj.optString("aesKey");
                        // A new JHFPay is built from caller-supplied credentials on every call, so
                        // nothing about the merchant is cached between payments.
                        JHFPay jhf = new JHFPay(merchantCode, privateKey, aesKey);

                        String out_trade_no = obj.optString("outTradeNo");
                        int payWay = obj.optInt("payWay");
                        int amount = obj.optInt("amount");
                        String notify_url = "";
                        String body = obj.optString("body");
                        String auth_code = obj.optString("auth_code");
                        // The notify URL is passed as an empty string, and the JSON result from
                        // BarcodePay goes back to JavaScript as-is.
                        JSONObject result = jhf.BarcodePay(out_trade_no, payWay, amount, notify_url, body, auth_code);
                        callbackContext.success(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error("请求数据解析失败");
                    }
                } else {
                    callbackContext.error("请求内容为空");
                }
                return true;
            // Looks up an earlier payment by the same outTradeNo. The credentials are rebuilt the
            // same way as in barcodepay.
            case ACTION_QUERY_PAY_RESULT:
                if (args.length() > 0) {
                    try {
                        JSONObject obj = args.getJSONObject(0);
                        String merchantCode = obj.optString("mc");
                        String privateKey = obj.optString("privateKey");
                        String aesKey = obj.optString("aesKey");
                        JHFPay jhf = new JHFPay(merchantCode, privateKey, aesKey);

                        String out_trade_no = obj.optString("outTradeNo");
                        JSONObject result = jhf.QueryOrder(out_trade_no);
                        callbackContext.success(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error("请求数据解析失败");
                    }
                } else {
                    callbackContext.error("请求内容为空");
                }
                return true;
            case ACTION_PAY_REFUND:
                if (args.length() > 0) {
                    try {
                        JSONObject obj = args.getJSONObject(0);
                        String merchantCode = obj.optString("mc");
                        String privateKey = obj.optString("privateKey");
                        String aesKey = obj.optString("aesKey");
                        JHFPay jhf = new JHFPay(merchantCode, privateKey, aesKey);
                        String out_trade_no = obj.optString("outTradeNo");
                        String out_refund_no = obj.optString("outRefundNo");
                        int amount = obj.optInt("amount");

                        // The refund is keyed by both the original trade number and a separate
                        // refund number. outRefundNo is then the key for querybarcodepayrefund
                        // below.
                        JSONObject result = jhf.Refund(out_trade_no, out_refund_no, amount);
                        callbackContext.success(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error("请求数据解析失败");
                    }
                } else {
                    callbackContext.error("请求内容为空");
                }
                return true;
            case ACTION_PAY_REFUND_QUERY:
                if (args.length() > 0) {
                    try {
                        JSONObject obj = args.getJSONObject(0);
                        String merchantCode = obj.optString("mc");
                        String privateKey = obj.optString("privateKey");
                        String aesKey = obj.optString("aesKey");
                        JHFPay jhf = new JHFPay(merchantCode, privateKey, aesKey);
                        String out_refund_no = obj.optString("outRefundNo");
                        JSONObject result = jhf.QueryRefundOrder(out_refund_no);
                        callbackContext.success(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error("请求数据解析失败");
                    }
                } else {
                    callbackContext.error("请求内容为空");
                }
                return true;
            case ACTION_DOPRINT:
                if (args.length() > 0) {
                    try {
                        // Allows one print job at a time across all instances, because the flag is
                        // static. A second request while a job runs is answered with an error
                        // immediately and is not queued.
                        if (isPrinting) {
                            callbackContext.error("正在打印中");
                            return true;
                        }
                        isPrinting = true;
                        ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
                        // args is read inside the worker thread, so a bad first element is
                        // reported from there and still clears the flag in finally.
                        cachedThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject obj = args.getJSONObject(0);
                                    doPrint(obj, callbackContext);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    callbackContext.error("请求数据解析失败");
                                } finally {
                                    // 打印结束后才允许下一次打印
                                    isPrinting = false;
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Reached only if scheduling the task itself fails. The flag is cleared
                        // here because the finally block in run() will never execute.
                        isPrinting = false;
                        callbackContext.error("打印错误");
                    }
                } else {
                    callbackContext.error("请求内容为空");
                }
                return true;
            case ACTION_AJAX:
                if (args.length() > 0) {
                    try {
                        JSONObject obj = args.getJSONObject(0);
                        ajax(obj, callbackContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error("请求数据解析失败");
                    }
                } else {
                    callbackContext.error("请求内容为空");
                }
                return true;
            case ACTION_SHOWALERTDIALOG:
                if (args.length() > 0) {
                    try {
                        JSONObject obj = args.getJSONObject(0);
                        showAlertDialog(obj, callbackContext);
                    } catch (JSONException e) {
                        LogUtil.d(TAG, e.getLocalizedMessage());
                        callbackContext.error("获取数据失败");
                    }
                } else {
                    String msg = "没有传入数据";
                    LogUtil.d(TAG, msg);
                    callbackContext.error(msg);
                }
                return true;
            case ACTION_LOADSHOPCONFIG:
                if (args.length() > 0) {
                    try {
                        JSONObject obj = args.getJSONObject(0);
                        // SHOPNAME is assigned inside the condition, so it is replaced even when
                        // the new value is empty. Only a non-empty name is also sent to FIR as a
                        // custom value.
                        if (!TextUtils.isEmpty(SHOPNAME = obj.optString(KEY_SHOPNAME))) {
                            FIR.addCustomizeValue("ShopName", SHOPNAME);
                        }
                        // The mask is replaced on every successful call. A request without the key
                        // clears it to "".
                        MagcardMaskNumber = obj.optString(KEY_MAGCARDMASKNUMBER);
                        if (StringUtil.isNullOrEmpty(MagcardMaskNumber)) {
                            MagcardMaskNumber = "";
                        }
                        callbackContext.success();
                    } catch (JSONException e) {
                        LogUtil.d(TAG, e.getLocalizedMessage());
                        callbackContext.error("获取数据失败");
                    }
                } else {
                    String msg = "没有传入店铺数据";
                    LogUtil.d(TAG, msg);
                    callbackContext.error(msg);
                }
                return true;
            case ACTION_GETDEVICECONFIG:
                try {
                    JSONObject obj = new JSONObject();
                    String model = Build.MODEL.toLowerCase();
                    String sn = getDeviceSN();
                    // The "mac" field is filled from NetUtil.getAndroidID, the same value
                    // getmacaddress returns.
                    obj.put("mac", NetUtil.getAndroidID(webView.getContext()));
                    obj.put("ip", NetUtil.getIP());
                    obj.put("model", model);
                    obj.put("sn", sn);
                    // The numeric device code from the static detection is sent, so JavaScript can
                    // branch on the same constants declared above.
                    obj.put("deviceType", deviceType);
                    obj.put("version", getAppVersionName());
                    // The same model, serial and device type are also attached to FIR as custom
                    // values. deviceType is turned into a string first.
                    FIR.addCustomizeValue("model", model);
                    FIR.addCustomizeValue("sn", sn);
                    FIR.addCustomizeValue("deviceType", String.valueOf(deviceType));
                    LogUtil.d(TAG, obj.toString());
                    callbackContext.success(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("获取设备数据失败");
                }
                return true;
            case ACTION_GETIPMACAddress:
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("mac", NetUtil.getAndroidID(webView.getContext()));
                    obj.put("ip", NetUtil.getIP());
                    obj.put("version", getAppVersionName());
                    LogUtil.d(TAG, obj.toString());
                    callbackContext.success(obj);
                } catch (JSONException ex) {
                    LogUtil.d(TAG, "This should never happen");
                    ex.printStackTrace();
                    callbackContext.error("get ip/mac address error.");
                }
                return true;
            case ACTION_GETMACADDRESS:
                callbackContext.success(NetUtil.getAndroidID(webView.getContext()));
                return true;
            case ACTION_GETIPADDRESS:
                callbackContext.success(NetUtil.getIP());
                return true;
            case ACTION_LOADURL:
                if (args.length() > 0) {
                    try {
                        JSONObject obj = args.getJSONObject(0);
                        // getString throws when ServerUrl is missing, which falls to the catch
                        // below. A present but empty value takes the error branch here instead.
                        String value = obj.getString(KEY_SERVERURL);
                        if (StringUtil.isNullOrEmpty(value)) {
                            String msg = "没有服务器地址";
                            LogUtil.d(TAG, msg);
                            callbackContext.error(msg);
                        } else {
                            // Success is sent before loadUrl, because loading a new page in this
                            // web view can replace the JavaScript context that waits for the
                            // callback.
                            callbackContext.success();
                            webView.loadUrl(value);
                        }
                    } catch (JSONException e) {
                        LogUtil.d(TAG, e.getLocalizedMessage());
                        callbackContext.error("没有获取到服务器地址");
                    }
                } else {
                    String msg = "没有传入服务器地址";
                    LogUtil.d(TAG, msg);
                    callbackContext.error(msg);
                }
                return true;
            case ACTION_EXITAPP:
                // No result is sent for exitapp. Confirming ends the process with System.exit(0),
                // and cancelling simply closes the dialog.
                new AlertDialog.Builder(webView.getContext())
                        .setTitle("提示")
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setMessage("确定要退出吗?")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create()
                        .show();
                return true;
            case ACTION_STARTSEARCHMAGCARD:
                // The start and stop actions return true without sending any result. Only LklPos
                // devices act on them.
                startSearchMagCard();
                return true;
            case ACTION_STOPSEARCHMAGCARD:
                stopSearchMagCard();
                return true;
            case ACTION_GETMAGCARDNUM:
                // The card number is fetched by polling. Only the LklPos device type answers this
                // callback.
                getMagCardNum(callbackContext);
                return true;
        }
        // Returning false tells Cordova the action is unknown, so the JavaScript error callback
        // fires.
        return false;
    }

    /**
     * Loads a file from the app's assets through MPOSApplication.CONTEXT and plays it once. The
     * descriptor can be closed after prepare() because the player has already taken the data
     * source.
     */
    private void playAssetsMusic(String name) throws Exception {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try (AssetFileDescriptor fd = MPOSApplication.CONTEXT.getAssets().openFd(name)) {
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            mediaPlayer.prepare();
        } catch (Exception e) {
            // Frees the native player when opening or preparing fails, then rethrows the exception
            // so the caller's catch sends the error.
            mediaPlayer.release();
            throw e;
        }
        // The player releases itself after playback ends, because no reference to it is kept
        // anywhere else.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
    }

    /**
     * Changing system UI visibility must happen on the UI thread, so the work is posted with
     * runOnUiThread. The hidenavbar action sends no result back.
     */
    protected void hideBottomUIMenu() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Window window = cordova.getActivity().getWindow();
                    // On API levels 12 to 18 only the navigation bar is hidden. At level 11 and
                    // below nothing changes.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        View decorView = window.getDecorView();
                        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                        decorView.setSystemUiVisibility(uiOptions);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        View decorView = window.getDecorView();
                        // From KitKat on, IMMERSIVE_STICKY keeps the status and navigation bars
                        // hidden. A swipe shows them only briefly instead of clearing the flags.
                        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        decorView.setSystemUiVisibility(uiOptions);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Holds the callback of the pending file choice until onActivityResult answers it with request
     * code 1001.
     */
    public CallbackContext chooseFileCallbackContext = null;
    /**
     * Any earlier pending callback is replaced, so only the most recent chooser gets an answer.
     * Synchronization keeps two calls from interleaving that swap.
     */
    public synchronized void chooseFile(String title, CallbackContext callbackContext)
    {
        if (chooseFileCallbackContext != null)
        {
            chooseFileCallbackContext = null;
        }

        chooseFileCallbackContext = callbackContext;

        Intent i=new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("*/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);

        try
        {
            // Request code 1001 is what onActivityResult uses to route the picked file back to
            // this callback.
            cordova.startActivityForResult(this, Intent.createChooser(i, title), 1001);
            // NO_RESULT with keepCallback leaves the JavaScript callback registered, so the later
            // success from onActivityResult can still reach it.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }
        catch (ActivityNotFoundException ex)
        {
            callbackContext.error("error");
        }
    }

    /**
     * Pending callback for ServerListActivity, answered in onActivityResult with request code
     * 1002.
     */
    public CallbackContext selectServerCallbackContext = null;
    public synchronized void selectServer(JSONObject obj, CallbackContext callbackContext)
    {
        selectServerCallbackContext = callbackContext;

        Intent i = new Intent(cordova.getActivity(), ServerListActivity.class);
        // isAutoClose is 1 unless the caller sends another value. A null argument object or a
        // missing key both give 1.
        i.putExtra("isAutoClose", obj == null ? 1 : obj.optInt("isAutoClose", 1));
        cordova.startActivityForResult(this, i, 1002);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }
    /**
     * resultCode is switched on first, and requestCode then picks the callback. Each delivered
     * callback is cleared so a second result cannot answer it again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (resultCode)
        {
            case Activity.RESULT_OK:
                Uri uri = intent.getData();
                // The two request-code checks are independent. Only the one matching requestCode
                // fires; for example 1002 with RESULT_OK delivers the ServerUrl extra.
                if (1001 == requestCode && chooseFileCallbackContext != null)
                {
                    chooseFileCallbackContext.success(uri.toString());
                    chooseFileCallbackContext = null;
                }
                if (1002 == requestCode && selectServerCallbackContext != null)
                {
                    selectServerCallbackContext.success(intent.getStringExtra(KEY_SERVERURL));
                    selectServerCallbackContext = null;
                }
                break;
            // A cancelled picker still completes with an empty success, so JavaScript tells a
            // cancel apart by the missing value rather than by an error.
            case Activity.RESULT_CANCELED: //点取消按键
                if (1001 == requestCode && chooseFileCallbackContext != null)
                {
                    chooseFileCallbackContext.success();
                    chooseFileCallbackContext = null;
                }
                if (1002 == requestCode && selectServerCallbackContext != null)
                {
                    selectServerCallbackContext.success();
                    selectServerCallbackContext = null;
                }
                break;
            // Any other result code leaves both pending callbacks in place, so they stay
            // unanswered until a later result for the same request code.
            default:   //其他意外情况
                break;
        }
    }

    /**
     * Returns the version code as a string, for example 42 becomes "42". It returns "0" when the
     * package lookup throws.
     */
    public String getAppVersionCode() {
        int versioncode = 0;
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = MPOSApplication.CONTEXT.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(MPOSApplication.CONTEXT.getPackageName(), 0);
            versioncode = packInfo.versionCode;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versioncode + "";
    }

    /**
     * 获取版本名称
     */
    public String getAppVersionName() {
        // Stays "" when the package lookup fails. Otherwise it holds the versionName reported by
        // PackageInfo.
        String versionName = "";
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = MPOSApplication.CONTEXT.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(MPOSApplication.CONTEXT.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    /**
     * Request keys read by doPrint. The "type" key here is the same string as KEY_TYPE, which ajax
     * reads for the HTTP method.
     */
    String KEY_PRINT_DATA = "printdata";
    String KEY_PRINTER_IP = "ip";
    String KEY_PRINTER_PORT = "port";
    String KEY_PRINTER_TYPE = "type";

    /**
     * Volatile so the worker thread's reset in finally is seen by the thread calling execute.
     */
    public static volatile boolean isPrinting = false;

    /**
     * Chooses the transport from the port and the job from the type, and each helper returns an
     * error text. For example, port -98 with type 7 calls BluetoothTagPrinterEscPos.printTag3525
     * with the printdata array and the ip field.
     */
    private void doPrint(JSONObject ds, CallbackContext callbackContext) {
        try {
            String result = "";
            String ip = ds.optString(KEY_PRINTER_IP);
            int port = ds.optInt(KEY_PRINTER_PORT);
            int printType = ds.optInt(KEY_PRINTER_TYPE);
            String cmds = "";
            JSONArray args = null;
            // Negative ports are markers, not network ports: -99 means USB and -98 means
            // Bluetooth. Any other value, including a missing port read as 0, takes the network
            // branch with that port.
            if (port == -99) {
                //USB打印机
                if (printType == 5) {// 钱箱控制
                    // Type 5 expects printdata as a string, while types 6 to 8 and the default
                    // expect an array. getJSONArray throws when the data has the wrong shape,
                    // which the outer catch reports.
                    cmds = ds.optString(KEY_PRINT_DATA);
                    result = UsbPrinterEscPos.openCashBox(cmds, ip);
                } else if (printType == 6) {//标签打印
                    args = ds.getJSONArray(KEY_PRINT_DATA);
                    result = UsbTagPrinterEscPos.printTag4035(args, ip);
                } else if (printType == 7) {
                    args = ds.getJSONArray(KEY_PRINT_DATA);
                    result = UsbTagPrinterEscPos.printTag3525(args, ip);
                } else if (printType == 8) {
                    args = ds.getJSONArray(KEY_PRINT_DATA);
                    result = UsbTagPrinterEscPos.printTag4030(args, ip);
                } else {
                    args = ds.getJSONArray(KEY_PRINT_DATA);
                    result = UsbPrinterEscPos.print(args, ip);
                }
            } else if (port == -98) {
                //蓝牙打印机
                if (printType == 5) {// 钱箱控制
                    cmds = ds.optString(KEY_PRINT_DATA);
                    result = BluetoothPrinterEscPos.openCashBox(cmds, ip);
                } else if (printType == 6) {//标签打印
                    args = ds.getJSONArray(KEY_PRINT_DATA);
                    result = BluetoothTagPrinterEscPos.printTag4035(args, ip);
                } else if (printType == 7) {
                    args = ds.getJSONArray(KEY_PRINT_DATA);
                    result = BluetoothTagPrinterEscPos.printTag3525(args, ip);
                } else if (printType == 8) {
                    args = ds.getJSONArray(KEY_PRINT_DATA);
                    result = BluetoothTagPrinterEscPos.printTag4030(args, ip);
                } else {
                    args = ds.getJSONArray(KEY_PRINT_DATA);
                    result = BluetoothPrinterEscPos.print(args, ip);
                }
            } else {
                //网络打印机
                if (printType == 5) {// 钱箱控制
                    cmds = ds.optString(KEY_PRINT_DATA);
                    result = EscPos.openCashBox(cmds, ip, port);
                } else if (printType == 6) {
                    args = ds.getJSONArray(KEY_PRINT_DATA);
                    result = EscPos.printTag4035(args, ip, port);
                } else if (printType == 7) {
                    args = ds.getJSONArray(KEY_PRINT_DATA);
                    result = EscPos.printTag3525(args, ip, port);
                } else if (printType == 8) {
                    args = ds.getJSONArray(KEY_PRINT_DATA);
                    result = EscPos.printTag4030(args, ip, port);
                } else {
                    args = ds.getJSONArray(KEY_PRINT_DATA);
                    result = EscPos.print(args, ip, port);
                }
            }
            // An empty result means the helper succeeded. Any text is treated as a connection
            // error and appended to the message.
            if (result.length() > 0) {
                callbackContext.error("连接失败，error:" + result);
            } else {
                callbackContext.success(result);
            }
        } catch (Exception e) {
            // Also catches a printdata value that is not an array, so bad input becomes an error
            // message instead of killing the worker thread.
            e.printStackTrace();
            callbackContext.error("请检查打印数据" + e.getMessage());
        }
    }

    /**
     * The message is required, and title and button labels fall back to defaults when empty. The
     * answer is delivered only when a button is pressed, not when the dialog opens.
     */
    private void showAlertDialog(JSONObject obj, CallbackContext callbackContext) {
        String message = obj.optString(KEY_MESSAGE);
        if (TextUtils.isEmpty(message)) {
            callbackContext.error("请输入信息");
        } else {
            String title = obj.optString(KEY_TITLE);
            if (TextUtils.isEmpty(title)) {
                title = "提示";
            }
            String ok = obj.optString(KEY_OK);
            if (TextUtils.isEmpty(ok)) {
                ok = "确认";
            }
            String cancel = obj.optString(KEY_CANCEL);
            if (TextUtils.isEmpty(cancel)) {
                cancel = "取消";
            }
            // The dialog cannot be cancelled, so one of the two buttons must answer. The negative
            // button shows the ok label and reports 1; the positive button shows the cancel label
            // and reports 0.
            new AlertDialog.Builder(webView.getContext())
                    .setTitle(title)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setCancelable(false)
                    .setMessage(message)
                    .setNegativeButton(ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            callbackContext.success(1);
                        }
                    })
                    .setPositiveButton(cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            callbackContext.success(0);
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Only the LklPos device type starts card detection. On every other type this method does
     * nothing.
     */
    private void startSearchMagCard() {
        switch (deviceType) {
            case DEVICETYPE_LKLPOS:
                LklPos.startSearchMagCard();
                break;
            default:
                break;
        }
    }

    private void stopSearchMagCard() {
        switch (deviceType) {
            case DEVICETYPE_LKLPOS:
                LklPos.stopSearchMagCard();
                break;
            default:
                break;
        }
    }

    /**
     * For LklPos, sends the card data returned by LklPos.getMagCardNum. Other device types send
     * nothing back.
     */
    private void getMagCardNum(CallbackContext callbackContext) {
        switch (deviceType) {
            case DEVICETYPE_LKLPOS:
                try {
                    JSONObject obj = LklPos.getMagCardNum();
                    // A null from LklPos is turned into an empty card number with IsStop false, so
                    // JavaScript always receives the same two fields.
                    if (obj == null) {
                        obj = new JSONObject();
                        obj.put("CardNum", "");
                        obj.put("IsStop", false);
                    }
                    callbackContext.success(obj);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends an asynchronous HTTP request described by the JSON object and answers through the
     * response handler. An empty url fails at once without any request.
     */
    private void ajax(JSONObject obj, CallbackContext callbackContext) {
        String url = obj.optString(KEY_URL);
        if (TextUtils.isEmpty(url)) {
            callbackContext.error("请求URL为空");
        } else {
            LogUtil.d(TAG, "url: " + url);
            // The type is lower-cased, so "GET" and "get" both select GET.
            String type = obj.optString(KEY_TYPE).toLowerCase();
            Date requestDate = new Date();
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = null;
            // Each outcome logs the time elapsed since requestDate, which is taken once before the
            // request is sent.
            TextHttpResponseHandler responseHandler = new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    LogUtil.d(TAG, "time elapsed:" + (new Date().getTime() - requestDate.getTime()));
                    callbackContext.error(responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    LogUtil.d(TAG, "time elapsed:" + (new Date().getTime() - requestDate.getTime()));
                    LogUtil.d(TAG, "response: " + responseString);
                    try {
                        // The body must be a JSON object. A JSON array or plain text fails parsing
                        // and is returned as an error that includes the raw response.
                        JSONObject o = new JSONObject(responseString);
                        callbackContext.success(o);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error("返回数据解析出错：" + responseString);
                    }
                }
            };

            //添加头信息
            JSONObject headers = obj.optJSONObject(KEY_HEADERS);
            // Every header value is read with optString, so non-string values are sent as their
            // string form. Headers are set on this per-call client only.
            if (headers != null) {
                Iterator<String> iterator = headers.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    client.addHeader(key, headers.optString(key));
                }
            }
            JSONObject data = obj.optJSONObject(KEY_DATA);
            // Every data value is flattened to a string with optString. A nested object becomes
            // its JSON text, for example {"a":{"b":1}} sends a={"b":1}. Without data, params stays
            // null.
            if (data != null) {
                params = new RequestParams();
                Iterator<String> it = data.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    params.add(key, data.optString(key));
                }
                LogUtil.d(TAG, "reqeust: " + data.toString());
            }
            // A positive value is passed to setTimeout, which takes milliseconds. Zero or a
            // missing value keeps the library default.
            int timeout = obj.optInt(KEY_TIMEOUT);
            if (timeout > 0) {
                client.setTimeout(timeout);
            }
            int requestContentType = obj.optInt(KEY_REQUEST_CONTENT_TYPE);
            // In the form path, GET and POST both take the same params object, which may be null
            // when there is no data.
            if (requestContentType != 2) {
                if (type.equals(VALUE_GET)) {
                    client.get(MPOSApplication.CONTEXT, url, params, responseHandler);
                } else {
                    client.post(MPOSApplication.CONTEXT, url, params, responseHandler);
                }
            } else {
                // A JSON body needs the data object, so content type 2 without data is rejected
                // before any request is made.
                if (data == null) {
                    callbackContext.error("请求数据错误，数据不能为空");
                } else {
                    ByteArrayEntity entity = null;
                    try {
                        entity = new ByteArrayEntity(data.toString().getBytes("UTF-8"));
                        entity.setContentType(new BasicHeader("Content-Type", "application/json"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    client.post(MPOSApplication.CONTEXT, url, entity, "application/json", responseHandler);
                }
            }
        }
    }


    /**
     * Returns the DeviceNo of the class that matches deviceType, or "" on a normal device.
     */
    private String getDeviceSN() {
        switch (deviceType) {
            case DEVICETYPE_SUNMI_M1:
            case DEVICETYPE_SUNMI_V1:
                return Sunmi.DeviceNo;
            case DEVICETYPE_LKLPOS:
                return LklPos.DeviceNo;
            case DEVICETYPE_SHANGRUN:
                return ShangRun.DeviceNo;
            default:
                return "";
        }
    }

    /**
     * Probes in a fixed order: LklPos first, then Sunmi, then ShangRun. If more than one probe
     * would match, the earlier one wins.
     */
    private static int getDeviceType() {
        if (LklPos.isLklPos()) {
            return DEVICETYPE_LKLPOS;
        } else if (Sunmi.isSunmi()) {
            return Sunmi.DeviceType;
        } else if (ShangRun.isShangRun()) {
            return DEVICETYPE_SHANGRUN;
        } else {
            return DEVICETYPE_NORMAL;
        }
    }

    /**
     * Downloads an image on the calling thread and decodes it. It returns null for an empty path,
     * a failed request, or bytes that BitmapFactory cannot decode.
     */
    public static Bitmap createBitmapFromUrl(String path) throws Exception {
        if (!TextUtils.isEmpty(path)) {
            // A one-element array lets the anonymous handler store the decoded bitmap, since it
            // cannot assign a local variable.
            final Bitmap[] img = {null};
            SyncHttpClient client = new SyncHttpClient();
            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(null) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    try {
                        img[0] = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                }
            };
            // Synchronous mode makes the handler run before client.get returns, so img[0] is
            // already set or still null when it is read below.
            responseHandler.setUseSynchronousMode(true);
            responseHandler.setUsePoolThread(true);
            client.get(MPOSApplication.CONTEXT, path, responseHandler);
            // onFailure stores nothing, so a failed download returns null here.
            return img[0];
        }
        return null;
    }

    /**
     * 生成二维码Bitmap
     *
     * @param content   内容
     * @return Bitmap
     */
    public static Bitmap createQRImage(String content) {
        // Delegates with the default 300 by 300 pixel size.
        return createQRImage(content, QR_WIDTH, QR_HEIGHT);
    }

    /**
     * 生成二维码Bitmap
     * @param content   内容
     * @param width     宽度
     * @param height    高度
     * @return Bitmap
     */
    public static Bitmap createQRImage(String content, int width, int height) {
        try {
            // 判断URL合法性
            if (content == null || "".equals(content) || content.length() < 1) {
                return null;
            }
            // UTF-8 is declared so non-ASCII content is encoded correctly in the QR code.
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 图像数据转换，使用了矩阵转换
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // Pixels are stored row by row at index y * width + x. For width 300, the point x 5, y
            // 2 lands at 605.
            int[] pixels = new int[width * height];
            // 逐个像素生成二维码图片，两个for循环是图片横列扫描的结果
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if(bitMatrix.get(x, y)){
                        // Set modules become opaque black and unset ones opaque white, both with
                        // full alpha in ARGB form.
                        pixels[y * width + x] = 0xff000000;
                    }else{
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            // 生成二维码图片的格式，使用ARGB_8888
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals the width, because the pixel array has no padding between rows.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
}
