/*
 * Stand-in for the crash-report SDK (im.fir.sdk), which no registry here serves: it keeps the
 * custom values that a crash report would carry, so a run can read them back.
 */
package im.fir.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FIR {
    public static final Map<String, String> CUSTOMIZE_VALUES = new ConcurrentHashMap<String, String>();

    public static void addCustomizeValue(String key, String value) {
        CUSTOMIZE_VALUES.put(key, value);
    }
}
