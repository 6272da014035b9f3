/*
 * Cordova plugin that drives a receipt printer through a bound Android service, on devices
 * recognised by their product-name and serial-number system properties. execute first runs a
 * cached device probe, then dispatches by action name. Each print request binds a fresh service
 * connection. When it connects, the job is queued on one shared single-thread executor, printed
 * through the small helper methods, answered once on the Cordova callback, and the connection is
 * unbound. initDevice must have connected at least once beforehand, because printTest refuses to
 * run until it has set canSupportPrint; payment requests are always refused.
 */
package com.caldalin.plugins;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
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

import recieptservice.com.recieptservice.PrinterInterface;

public class ShangRun extends CordovaPlugin implements IPayDevice {

    private static final String TAG = "ShangRun";

    /**
     * Filled in by isShangRun with the serial number once the device is recognised; it stays empty
     * until then.
     */
    public static String DeviceNo = "";
    private static final String SERVICE_PACKAGE_NAME = "recieptservice.com.recieptservice";
    private static final String SERVICE_CLASS_NAME = "recieptservice.com.recieptservice.service.PrinterService";
    /**
     * Static and single-threaded, so print jobs from every plugin instance run one at a time in
     * submission order and their output cannot interleave on the paper.
     */
    private static ExecutorService printPool = Executors.newSingleThreadExecutor();

    /**
     * Cached probe result: -1 means not yet recognised and 1 means recognised. No other value is
     * ever assigned, so a failed probe leaves -1 and is repeated on the next call.
     */
    private static int isShangRun = -1;

    /**
     * Set only from initDevice's connection callback, which arrives asynchronously after binding;
     * nothing here resets it to false.
     */
    public static boolean canSupportPrint = false;

    /**
     * Returns true only when the product-name check passes and a non-empty serial number is read;
     * as a side effect it stores that serial in DeviceNo.
     */
    public static boolean isShangRun() {
        if (isShangRun == -1) {
            if (isShangRunBrand()){
                String sn = getMSN();
                if (!TextUtils.isEmpty(sn)) {
                    DeviceNo = sn;
                    isShangRun = 1;
                }
            }
        }
        return isShangRun == 1;
    }

    private static String getMSN() {
        String msn = null;
        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection. Any
            // failure is printed and yields null, which isShangRun treats like an empty serial.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            msn = (String) method.invoke(clazz, "ro.serialno");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return msn;
    }

    private static boolean isShangRunBrand() {
        boolean isTrue = false;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            String deviceName = (String) method.invoke(clazz, "ro.product.name");
            // If the property call returns null, equals throws, and the catch below turns that
            // into false.
            isTrue = deviceName.equals("R330");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isTrue;
    }

    /**
     * 判断设备的打印功能可用
     */
    public static void initDevice() {
        // This connection is left bound; its only job is to show that the service can be bound and
        // turned into a printer interface.
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                PrinterInterface printService = PrinterInterface.Stub.asInterface(service);
                if (printService != null) {
                    canSupportPrint = true;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };

        // The return value is ignored. If binding fails, canSupportPrint stays false and printTest
        // reports printing as unsupported.
        bindService(conn);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        boolean result = true;
        // Returning true even for an unrecognised device tells Cordova the action was handled, so
        // the caller gets this error message rather than an invalid-action error.
        if (!isShangRun()) {
            callbackContext.error("非商睿设备, 无法处理请求");
            return result;
        }

        // Matching is case-insensitive, e.g. "printTicket" and "PRINTTICKET" both reach the
        // printticket branch.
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
                // Returning false lets Cordova report the action as unknown; no callback is called
                // here.
                result = false;
                break;
        }

        return result;
    }

    @Override
    public void printTest(final CallbackContext callbackContext) {
        // Depends on initDevice having already connected. Until its callback arrives, this branch
        // reports printing as unsupported.
        if (!canSupportPrint) {
            callbackContext.error("设备不支持打印");
        } else {
            // Each test print binds a new connection, let go when it is done. The printing happens
            // in onServiceConnected, off the binding callback thread, on printPool.
            ServiceConnection conn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, final IBinder service) {
                    final ServiceConnection connection = this;
                    printPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            PrinterInterface printService = PrinterInterface.Stub.asInterface(service);
                            if (printService == null) {
                                callbackContext.error("无法初始化打印服务");
                            } else {
                                try {
                                    // Prints a fixed sample: a large heading, normal-size lines, a
                                    // barcode and a QR code, then blank lines to feed the paper.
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

            // When binding fails no connection callback will come, so the error is sent here. When
            // binding succeeds, the callback is answered later from the print thread.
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
                        PrinterInterface printService = PrinterInterface.Stub.asInterface(service);
                        if (printService == null) {
                            callbackContext.error("打印服务连接失败");
                        } else {
                            try {
                                // args is a list of groups, each a JSON array of items with text,
                                // type and size fields. A group that is not an array, or an item
                                // that is not an object, throws a JSONException. That ends the job
                                // in the catch below, after any earlier items have already
                                // printed.
                                for (int i = 0; i < args.length(); i++) {
                                    JSONArray arr = args.getJSONArray(i);
                                    LogUtil.d(TAG, "打印数据:" + arr.toString());
                                    for (int j = 0; j < arr.length(); j++) {
                                        JSONObject jsonPrintInfo = arr.getJSONObject(j);
                                        String printData = jsonPrintInfo.optString("text");
                                        // A missing type gives 0, which matches no branch, so the
                                        // item is skipped silently; the same holds for any type
                                        // outside 1 to 4.
                                        int printType = jsonPrintInfo.optInt("type");
                                        int printSize = jsonPrintInfo.optInt("size");
                                        // Only 2 selects the large font. Anything else, including
                                        // a missing size (0), is forced to 1; e.g. size 3 prints
                                        // at normal size.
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
                                            // For images the text field holds a URL. A null bitmap
                                            // skips the item without failing the job.
                                            Bitmap bitmap = MposUtils.createBitmapFromUrl(printData);
                                            if (bitmap != null) {
                                                printBitMap(printService, bitmap);
                                            }
                                        }
                                    }
                                }

                                // Reached only after every item of every group has been sent to
                                // the service.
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

        // Same rule as in printTest: on a failed bind no callback follows, so the error must be
        // sent here.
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
        intent.setClassName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME);
        // The package and class name address exactly one component, and BIND_AUTO_CREATE creates
        // the service if it is not running. Returns false for a null connection or when the system
        // cannot bind.
        return MPOSApplication.CONTEXT.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    //打印普通的文本
    private void printText(PrinterInterface printService, String msg, int type) throws RemoteException {
        // Bold and alignment are reset before every line, so settings left by a barcode, QR code
        // or image call do not carry over.
        printService.setTextBold(false);
        printService.setAlignment(0);
        // Type 1 selects the normal font; any other value selects the large one.
        printService.setTextSize((type == 1) ? FONT_SIZE_NORMAL : FONT_SIZE_LARGE);
        // A newline is added only if missing, so each call ends its own line; e.g. "abc" is sent
        // as "abc\n", while "abc\n" is sent unchanged.
        printService.printText((msg + (msg.endsWith("\n") ? "" : "\n")));
    }

    //打印二维码
    private void printQRCode(PrinterInterface printService, String content) throws RemoteException {
        // Centres the code, then restores left alignment so that the following text is not
        // centred.
        printService.setAlignment(1);
        printService.printQRCode(content, 7, 1);
        printService.setAlignment(0);
    }

    //打印条码
    private void printBarCode(PrinterInterface printService, String content) throws RemoteException {
        // Same centre-then-restore pattern as printQRCode, so later text stays left-aligned.
        printService.setAlignment(1);
        printService.printBarCode(content, 8, 162, 2);
        printService.setAlignment(0);
    }

    //打印图片
    private void printBitMap(PrinterInterface printService, Bitmap bitmap) throws RemoteException {
        // Same centre-then-restore pattern as the QR and barcode helpers.
        printService.setAlignment(1);
        printService.printBitmap(bitmap);
        printService.setAlignment(0);
    }

    /**
     * Text sizes for printText: large for type 2, normal for every other type.
     */
    private final static float FONT_SIZE_LARGE = 40.0F;
    private final static float FONT_SIZE_NORMAL = 24.0F;
}
