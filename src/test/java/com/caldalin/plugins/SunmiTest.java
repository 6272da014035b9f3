/*
 * Drives the Sunmi plugin through Bridge on a SUNMI terminal whose printer service is bound by
 * action and package, checking each action's answer and what reaches PAPER. It also holds
 * assertPrintConnectionReleased, which ShangRunTest shares, to check that a finished print job
 * unbinds its service.
 */
package com.caldalin.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.caldalin.Bridge;
import com.caldalin.mpos.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemProperties;

import standin.WoyouPrinterService;

/** A SUNMI terminal whose printer service is the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SunmiTest {
    private static final String ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";
    private MainActivity activity;

    @Before
    public void terminal() {
        // Brand SUNMI with a non-empty serial, set before the activity starts so checks made at
        // start already see them.
        ShadowSystemProperties.override("ro.product.brand", "SUNMI");
        ShadowSystemProperties.override("ro.serialno", "SM0001");
        // The bind is matched by action and package, so declareActionUnbindable on ACTION blocks
        // it later; the component name here is only what the connection is told.
        Intent intent = new Intent(ACTION).setPackage("woyou.aidlservice.jiuiv5");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("woyou.aidlservice.jiuiv5", "PrinterService"),
                Robolectric.setupService(WoyouPrinterService.class).onBind(intent));
        activity = Bridge.start();
        // Takes one PAPER entry first, so each test's own take reads its own action's output.
        WoyouPrinterService.PAPER.take();
    }

    @Test
    public void printsTicketGroupsInOrderAndCutsOnce() throws Exception {
        assertEquals("OK: OK", Bridge.exec(activity, "Sunmi", "printticket",
                "[[{\"text\":\"A\",\"type\":1,\"size\":1},{\"text\":\"123\",\"type\":3},{\"text\":\"q\",\"type\":4}],"
                        + "[{\"text\":\"B\",\"type\":1,\"size\":2}]]").answer());
        // The same groups as in ShangRunTest give the same lines, followed by a single cut after
        // the last group rather than one per group.
        assertEquals("[L] 24 A\n[C] BARCODE 123\n[C] QR q\n[L] 40 B\n---- CUT ----\n", WoyouPrinterService.PAPER.take());
        assertPrintConnectionReleased();
    }

    /** The job's connection is let go once it is done, so a restarted service runs no job again. */
    static void assertPrintConnectionReleased() throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Polls up to 1000 times at 5 ms, about 5 s, because the unbind can come from another
        // thread after the answer has arrived; then exactly one unbound connection must be
        // recorded.
        for (int i = 0; app.getUnboundServiceConnections().isEmpty() && i < 1000; i++) {
            Thread.sleep(5);
        }
        assertEquals(1, app.getUnboundServiceConnections().size());
    }

    @Test
    public void printTestPrintsRightAfterStart() throws Exception {
        // MposUtils, loaded at start as config.xml asks, has connected the service through initDevice()
        assertEquals("OK: OK", Bridge.exec(activity, "Sunmi", "printtest", "[]").answer());
        String paper = WoyouPrinterService.PAPER.take();
        // The test page also ends with the cut line, right after its last text line.
        assertTrue(paper, paper.startsWith("[L] 40 测试\n") && paper.contains("[C] BARCODE 1234567890\n")
                && paper.endsWith("[L] 24 测试打印结束\n---- CUT ----\n"));
    }

    @Test
    public void refusesPaymentAndSucceedsCheckAndExit() throws Exception {
        assertEquals("ERROR: 设备不支持支付！", Bridge.exec(activity, "Sunmi", "payorder", "[{}]").answer());
        assertEquals("OK: OK", Bridge.exec(activity, "Sunmi", "checkenv", "[]").answer());
        assertEquals("OK: OK", Bridge.exec(activity, "Sunmi", "clearonexit", "[]").answer());
    }

    @Test
    public void unbindableServiceGivesTheError() throws Exception {
        // Blocks binds for ACTION, so printticket answers the connection error and prints nothing,
        // leaving an empty PAPER entry.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(ACTION);
        assertEquals("ERROR: 无法连接打印服务!", Bridge.exec(activity, "Sunmi", "printticket",
                "[[{\"text\":\"A\",\"type\":1}]]").answer());
        assertEquals("", WoyouPrinterService.PAPER.take());
    }
}
