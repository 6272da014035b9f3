/*
 * Cordova plugin that prints receipts through a bound Android printer service. It accepts only
 * devices whose brand system property matches the expected value and that report a serial number.
 * execute checks the device with a cached probe, then dispatches by action. Each print request
 * binds a new connection and queues the job on a shared single-thread executor. The job answers
 * the Cordova callback once, cuts the paper on success, and unbinds. Every printer call passes the
 * same instance callback, which only logs what the service reports. A static initializer picks
 * DeviceType from the model name; printTest depends on initDevice having connected first, and
 * payments are always refused.
 */
package com.caldalin.plugins;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.caldalin.mpos.IPayDevice;
import com.caldalin.mpos.LogUtil;
import com.caldalin.mpos.MPOSApplication;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class Sunmi extends CordovaPlugin implements IPayDevice {

    private static final String TAG = "Sunmi";

    /**
     * Filled in by isSunmi with the serial number once the device is recognised; it stays empty
     * until then.
     */
    public static String DeviceNo = "";
    /**
     * Starts as the M1 type; the static block below overrides it for matching models.
     */
    public static int DeviceType = MposUtils.DEVICETYPE_SUNMI_M1;
    private static final String SM_PACKAGE_NAME = "woyou.aidlservice.jiuiv5";
    private static final String SM_ACTION_NAME = "woyou.aidlservice.jiuiv5.IWoyouService";
    /**
     * Static and single-threaded, so print jobs from every plugin instance run one at a time in
     * submission order and never interleave on paper.
     */
    private static ExecutorService printPool = Executors.newSingleThreadExecutor();

    /**
     * Cached probe result: -1 means not yet recognised and 1 means recognised. A failed probe
     * leaves -1, so the check repeats on the next call.
     */
    private static int isSunmi = -1;

    /**
     * Set only from initDevice's connection callback, asynchronously after binding; nothing here
     * resets it to false.
     */
    public static boolean canSupportPrint = false;

    static {
        // Upper-casing makes the match case-insensitive; e.g. a model of "v1s" becomes "V1S" and
        // selects the V1 type, while every other model keeps the default.
        String deviceModel = Build.MODEL.toUpperCase();
        if(deviceModel.equals("V1") || deviceModel.equals("V1S"))
            DeviceType = MposUtils.DEVICETYPE_SUNMI_V1;
    }

    /**
     * Returns true only when the brand check passes and a non-empty serial number is read; as a
     * side effect it stores that serial in DeviceNo.
     */
    public static boolean isSunmi() {
        if (isSunmi == -1) {
            if (isSunmiBrand()){
                String sn = getMSN();
                if (!TextUtils.isEmpty(sn)) {
                    DeviceNo = sn;
                    isSunmi = 1;
                }
            }
        }
        return isSunmi == 1;
    }

    private static String getMSN() {
        String msn = null;
        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection. Any
            // failure is printed and yields null, which isSunmi treats like an empty serial.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            msn = (String) method.invoke(clazz, "ro.serialno");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return msn;
    }

    private static boolean isSunmiBrand() {
        boolean isTrue = false;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            String brand = (String) method.invoke(clazz, "ro.product.brand");
            // The comparison is exact and case-sensitive. A null property makes equals throw,
            // which the catch below turns into false.
            isTrue = brand.equals("SUNMI");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isTrue;
    }

    /**
     * 初始化打印设备
     */
    public static void initDevice() {
        // This connection is left bound; it only shows that the service can be bound and turned
        // into a printer interface.
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IWoyouService printService = IWoyouService.Stub.asInterface(service);
                if (printService != null) {
                    canSupportPrint = true;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };

        // The result is ignored. On a failed bind, canSupportPrint stays false and printTest
        // reports printing as unsupported.
        bindService(conn);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        boolean result = true;
        // Returning true even for an unrecognised device tells Cordova the action was handled, so
        // the caller receives this error message instead of an invalid-action error.
        if (!isSunmi()) {
            callbackContext.error("非商米设备, 无法处理请求");
            return result;
        }

        // Matching is case-insensitive, e.g. "printTest" and "PRINTTEST" both reach the printtest
        // branch.
        switch (action.toLowerCase()) {
            case "printtest"://测试打印
                printTest(callbackContext);
                break;
            case "checkenv"://检查打印驱动
                checkEnv(callbackContext);
                break;
            case "printticket": //打印电子小票
                if (args.length() > 0) {
                    printTicket(args, callbackContext);
                } else {
                    LogUtil.d(TAG, "没有传入打印数据");
                    callbackContext.error("没有传入打印数据");
                }
                break;
            case "payorder":
                callbackContext.error("设备不支持支付！");
                break;
            case "clearonexit":
                clearOnExit(callbackContext);
                break;
            default:
                // Returning false lets Cordova report the action as unknown; no callback is
                // called.
                result = false;
                break;
        }

        return result;
    }

    @Override
    public void printTest(final CallbackContext callbackContext) {
        // Depends on initDevice having already connected. Before its callback arrives, this branch
        // reports printing as unsupported.
        if (!canSupportPrint) {
            callbackContext.error("设备不支持打印");
        } else {
            ServiceConnection conn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, final IBinder service) {
                    final ServiceConnection connection = this;
                    printPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            IWoyouService printService = IWoyouService.Stub.asInterface(service);
                            if (printService == null) {
                                callbackContext.error("无法初始化打印服务");
                            } else {
                                try {
                                    // Prints a fixed sample: a large heading, normal-size lines, a
                                    // barcode and a QR code, then blank lines to feed paper before
                                    // the cut.
                                    printText(printService, "测试\n", 2);
                                    printText(printService, "------------------------------\n", 1);
                                    printText(printService, "  壹貳叁肆伍陸柒捌玖拾 \n", 1);
                                    printText(printService, "    1234567890 \n", 1);

                                    printText(printService, "\n", 1);
                                    printBarCode(printService, "1234567890");

                                    printQRCode(printService, "http://www.sample.example");
                                    printText(printService, "\n", 1);
                                    printText(printService, "测试打印结束\n", 1);
                                    printText(printService, "\n", 1);
                                    printText(printService, "\n", 1);
                                    printText(printService, "\n", 1);
                                    // The cut comes after the blank lines, so the whole sample
                                    // lies before it. A RemoteException earlier skips the cut and
                                    // reports failure.
                                    cutPaper(printService);

                                    callbackContext.success();
                                } catch (RemoteException ex) {
                                    ex.printStackTrace();
                                    callbackContext.error("打印失败");
                                }
                            }
                            // The job is done: unbinding keeps a restarted service from printing it again.
                            MPOSApplication.CONTEXT.unbindService(connection);
                        }
                    });
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            // On a failed bind no connection callback follows, so the error is sent here.
            // Otherwise the print thread answers the callback later.
            if (!bindService(conn)) {
                callbackContext.error("无法初始化打印服务");
            }
        }
    }

    @Override
    public void checkEnv(CallbackContext callbackContext) {
        callbackContext.success();
    }

    @Override
    public void printTicket(final JSONArray args, final CallbackContext callbackContext) {
        // Guards callers that reach this method without going through execute's own length check.
        if (args == null || args.length() == 0) {
            callbackContext.error("未传入打印数据");
            return;
        }

        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, final IBinder service) {
                final ServiceConnection connection = this;
                printPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        IWoyouService printService = IWoyouService.Stub.asInterface(service);
                        if (printService == null) {
                            callbackContext.error("打印服务连接失败");
                        } else {
                            try {
                                // args is a list of groups, each a JSON array of items with text,
                                // type and size fields. A non-array group or non-object item
                                // throws a JSONException, which is caught below after earlier
                                // items have already printed.
                                for (int i = 0; i < args.length(); i++) {
                                    JSONArray arr = args.getJSONArray(i);
                                    LogUtil.d(TAG, "打印数据:" + arr.toString());
                                    for (int j = 0; j < arr.length(); j++) {
                                        JSONObject jsonPrintInfo = arr.getJSONObject(j);
                                        String printData = jsonPrintInfo.optString("text");
                                        // A missing type gives 0, which matches no branch, so the
                                        // item is skipped silently; any type outside 1 to 4 is
                                        // skipped the same way.
                                        int printType = jsonPrintInfo.optInt("type");
                                        int printSize = jsonPrintInfo.optInt("size");
                                        // Only 2 selects the large font; anything else, including
                                        // a missing size (0), becomes 1, e.g. size 5 prints at
                                        // normal size.
                                        if (printSize != 2) {
                                            printSize = 1;
                                        }
                                        if (printType == 1) {//打印文本信息
                                            printText(printService, printData, printSize);
                                        } else if (printType == 4) {//打印二维码
                                            printQRCode(printService, printData);
                                        } else if (printType == 3) {//打印条形码
                                            printBarCode(printService, printData);
                                        } else if (printType == 2) {//打印图片
                                            // For images the text field holds a URL; a null bitmap
                                            // skips that item without failing the job.
                                            Bitmap bitmap = MposUtils.createBitmapFromUrl(printData);
                                            if (bitmap != null) {
                                                printBitMap(printService, bitmap);
                                            }
                                        }
                                    }
                                }

                                // The paper is cut once, after all groups. Any exception before
                                // this point skips the cut and reports the error instead.
                                cutPaper(printService);
                                callbackContext.success();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                callbackContext.error("打印失败，请检查打印数据");
                            }
                        }
                        // The job is done: unbinding keeps a restarted service from printing it again.
                        MPOSApplication.CONTEXT.unbindService(connection);
                    }
                });

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };

        if (!bindService(conn)) {
            callbackContext.error("无法连接打印服务!");
        }
    }

    @Override
    public void payOrder(JSONObject jsonObject, final CallbackContext callbackContext) {
        callbackContext.error("设备不支持支付！");
    }

    @Override
    public void clearOnExit(CallbackContext callbackContext) {
        callbackContext.success();
    }

    private static boolean bindService(ServiceConnection serviceConnection) {
        if (serviceConnection == null) {
            return false;
        }
        Intent intent = new Intent();
        // The package plus action pick the printer service without naming its class.
        intent.setPackage(SM_PACKAGE_NAME);
        intent.setAction(SM_ACTION_NAME);
        // Starting the service before binding keeps it running as a started service after this
        // connection unbinds. bindService then connects, with BIND_AUTO_CREATE creating it if
        // needed; it returns false when the system cannot bind.
        MPOSApplication.CONTEXT.startService(intent);
        return MPOSApplication.CONTEXT.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    //打印普通的文本
    private void printText(IWoyouService printService, String msg, int type) throws RemoteException {
        // The font name is passed to the service as written. Type 1 selects the normal size, any
        // other the large one. A newline is appended only when missing, e.g. "abc" is sent as
        // "abc\n".
        printService.printTextWithFont(msg + (msg.endsWith("\n") ? "" : "\n"), "gh", (type == 1) ? FONT_SIZE_NORMAL : FONT_SIZE_LARGE, mCallback);
    }

    //打印二维码
    private void printQRCode(IWoyouService printService, String content) throws RemoteException {
        // Centres the code, then restores left alignment so that the text after it is not centred.
        printService.setAlignment(1, mCallback);
        printService.printQRCode(content, 14, 2, mCallback);
        printService.setAlignment(0, mCallback);
    }

    //打印条码
    private void printBarCode(IWoyouService printService, String content) throws RemoteException {
        // Same centre-then-restore pattern as printQRCode, keeping later text left-aligned.
        printService.setAlignment(1, mCallback);
        printService.printBarCode(content, 8, 162, 2, 2, mCallback);
        printService.setAlignment(0, mCallback);
    }

    //打印图片
    private void printBitMap(IWoyouService printService, Bitmap bitmap) throws RemoteException {
        // Same centre-then-restore pattern as the QR and barcode helpers.
        printService.setAlignment(1, mCallback);
        printService.printBitmap(bitmap, mCallback);
        printService.setAlignment(0, mCallback);
    }

    //切纸
    private void cutPaper(IWoyouService printService) throws RemoteException {
        // Called at the end of printTest and printTicket, only when every earlier call succeeded.
        printService.cutPaper(mCallback);
    }

    /**
     * One callback object per plugin instance, passed to every printer call. What it receives is
     * only logged and never reaches the Cordova callback, so success is reported once the calls
     * return without an exception.
     */
    private ICallback mCallback = new ICallback.Stub() {
        // Run results from the service are ignored.
        @Override
        public void onRunResult(boolean isSuccess) throws RemoteException {

        }

        @Override
        public void onReturnString(String value) throws RemoteException {
            // The string the service returns is logged as a length.
            LogUtil.d(TAG, "打印长度:" + value);
        }

        @Override
        public void onRaiseException(int code, String msg) throws RemoteException {
            // The error code is dropped; only the message is logged, and the print job carries on.
            LogUtil.d(TAG, "onRaiseException:" + msg);
        }
    };

    /**
     * Text sizes for printText: large for type 2, normal for every other type.
     */
    private final static float FONT_SIZE_LARGE = 40.0F;
    private final static float FONT_SIZE_NORMAL = 24.0F;
}
