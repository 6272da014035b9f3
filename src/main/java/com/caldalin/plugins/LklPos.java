package com.caldalin.plugins;

import android.text.TextUtils;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

import standin.MagCardReader;

/**
 * The card-reading terminal (brand "LKL"): reads the magnetic card number that MposUtils hands to
 * the web app.
 */
public class LklPos {

    public static String DeviceNo = "";

    /**
     * -1 not yet checked, 1 confirmed, as in Sunmi and ShangRun.
     */
    private static int isLklPos = -1;

    private static boolean searched = false;
    private static boolean isStop = true;
    private static String cardNum = "";

    /**
     * Requires brand "LKL" and a non-empty serial; on success DeviceNo holds the serial.
     */
    public static boolean isLklPos() {
        if (isLklPos == -1) {
            if ("LKL".equals(getProperty("ro.product.brand"))) {
                String sn = getProperty("ro.serialno");
                if (!TextUtils.isEmpty(sn)) {
                    DeviceNo = sn;
                    isLklPos = 1;
                }
            }
        }
        return isLklPos == 1;
    }

    private static String getProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            return (String) method.invoke(clazz, key);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Ends any search left running, so the reader starts idle.
     */
    public static void initDevice() {
        stopSearchMagCard();
    }

    public static synchronized void startSearchMagCard() {
        searched = true;
        isStop = false;
        cardNum = "";
        MagCardReader.startSearch(new MagCardReader.OnSwipeListener() {
            @Override
            public void onSwipe(String track) {
                // Track 2 holds the card number up to the "=" field separator, e.g.
                // ";6222021234567890=2512?" gives 6222021234567890. One card ends the search.
                String number = track.replaceAll("^;", "").split("[=?]")[0];
                synchronized (LklPos.class) {
                    cardNum = number;
                    isStop = true;
                }
                MagCardReader.stopSearch();
            }
        });
    }

    public static synchronized void stopSearchMagCard() {
        MagCardReader.stopSearch();
        isStop = true;
    }

    /**
     * CardNum is the last card read ("" while none), IsStop whether the search has ended; null
     * before any search.
     */
    public static synchronized JSONObject getMagCardNum() throws JSONException {
        if (!searched) {
            return null;
        }
        JSONObject obj = new JSONObject();
        obj.put("CardNum", cardNum);
        obj.put("IsStop", isStop);
        return obj;
    }
}
