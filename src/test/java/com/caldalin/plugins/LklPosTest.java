/*
 * Runs MposUtils' magnetic-card actions on a device whose brand property reads LKL. A search
 * started by startsearchmagcard takes one swiped card and then reports itself stopped. After
 * stopsearchmagcard, MagCardReader.swipe refuses the card. On the same device the Sunmi and
 * ShangRun plugins answer with their errors.
 */
package com.caldalin.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caldalin.Bridge;
import com.caldalin.mpos.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import standin.MagCardReader;

/** The card-reading terminal; to the vendor printer plugins it is no terminal of theirs. */
@RunWith(RobolectricTestRunner.class)
public class LklPosTest {

    @Test
    public void readsASwipedCardUntilTheSearchStops() throws Exception {
        // Both properties are set before Bridge.start, so the activity starts with these values
        // already in place.
        ShadowSystemProperties.override("ro.product.brand", "LKL");
        ShadowSystemProperties.override("ro.serialno", "LKL0001");
        MainActivity activity = Bridge.start();
        // Before any search there is no number and IsStop is false.
        assertEquals("OK: {\"CardNum\":\"\",\"IsStop\":false}", Bridge.exec(activity, "MposUtils", "getmagcardnum", "[]").answer());

        Bridge.exec(activity, "MposUtils", "startsearchmagcard", "[]");
        // swipe returns true only because a search is running. The answer then holds the digits
        // between ';' and '=', here 6222021234567890, and the search has stopped.
        assertTrue(MagCardReader.swipe(";6222021234567890=2512?"));
        assertEquals("OK: {\"CardNum\":\"6222021234567890\",\"IsStop\":true}",
                Bridge.exec(activity, "MposUtils", "getmagcardnum", "[]").answer());

        Bridge.exec(activity, "MposUtils", "startsearchmagcard", "[]");
        assertEquals("OK: {\"CardNum\":\"\",\"IsStop\":false}", Bridge.exec(activity, "MposUtils", "getmagcardnum", "[]").answer());
        // Once stopped, a swipe is refused and no number is recorded, yet IsStop is true.
        Bridge.exec(activity, "MposUtils", "stopsearchmagcard", "[]");
        assertFalse(MagCardReader.swipe(";6222029999999999=2512?"));
        assertEquals("OK: {\"CardNum\":\"\",\"IsStop\":true}", Bridge.exec(activity, "MposUtils", "getmagcardnum", "[]").answer());

        assertEquals("ERROR: 非商米设备, 无法处理请求", Bridge.exec(activity, "Sunmi", "printticket", "[[]]").answer());
        assertEquals("ERROR: 非商睿设备, 无法处理请求", Bridge.exec(activity, "ShangRun", "printtest", "[]").answer());
    }
}
