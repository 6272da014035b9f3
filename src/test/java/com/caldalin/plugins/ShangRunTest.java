/*
 * Drives the ShangRun plugin through Bridge on an R330 terminal set up with system properties, and
 * checks each action's answer and what reaches PAPER. The printer service's binder is registered
 * by component name before the activity starts.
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
import org.robolectric.shadows.ShadowSystemProperties;

import standin.ReceiptPrinterService;

/** An R330 terminal whose receipt printer service is the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShangRunTest {
    private static final ComponentName SERVICE = new ComponentName("recieptservice.com.recieptservice",
            "recieptservice.com.recieptservice.service.PrinterService");
    private MainActivity activity;

    @Before
    public void terminal() {
        // Set before Bridge.start, so anything checked while the activity starts already sees an
        // R330 with a serial.
        ShadowSystemProperties.override("ro.product.name", "R330");
        ShadowSystemProperties.override("ro.serialno", "R330-0001");
        // Only the component is named, so Robolectric gives this binder to a bind for that exact
        // component, the same name the unbindable test blocks.
        Intent intent = new Intent().setComponent(SERVICE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, SERVICE,
                Robolectric.setupService(ReceiptPrinterService.class).onBind(intent));
        activity = Bridge.start();
        // Takes one PAPER entry before each test, so the takes inside a test read what that test's
        // action printed.
        ReceiptPrinterService.PAPER.take();
    }

    @Test
    public void printsTicketGroupsInOrderWithoutCutting() throws Exception {
        // Size 1 prints as [L] 24 and size 2 as [L] 40, type 3 becomes a centered barcode and type
        // 4 a centered QR; both groups print in the order given and no cut line follows.
        assertEquals("OK: OK", Bridge.exec(activity, "ShangRun", "printticket",
                "[[{\"text\":\"A\",\"type\":1,\"size\":1},{\"text\":\"123\",\"type\":3},{\"text\":\"q\",\"type\":4}],"
                        + "[{\"text\":\"B\",\"type\":1,\"size\":2}]]").answer());
        assertEquals("[L] 24 A\n[C] BARCODE 123\n[C] QR q\n[L] 40 B\n", ReceiptPrinterService.PAPER.take());
        SunmiTest.assertPrintConnectionReleased();
    }

    @Test
    public void printTestPrintsRightAfterStart() throws Exception {
        // MposUtils, loaded at start as config.xml asks, has connected the service through initDevice()
        assertEquals("OK: OK", Bridge.exec(activity, "ShangRun", "printtest", "[]").answer());
        // Pins only the first line, the barcode line and the last line of the test page.
        String paper = ReceiptPrinterService.PAPER.take();
        assertTrue(paper, paper.startsWith("[L] 40 测试\n") && paper.contains("[C] BARCODE 1234567890\n")
                && paper.endsWith("[L] 24 测试打印结束\n"));
    }

    @Test
    public void refusesPaymentAndSucceedsCheckAndExit() throws Exception {
        assertEquals("ERROR: 设备不支持支付！", Bridge.exec(activity, "ShangRun", "payorder", "[{}]").answer());
        assertEquals("OK: OK", Bridge.exec(activity, "ShangRun", "checkenv", "[]").answer());
        assertEquals("OK: OK", Bridge.exec(activity, "ShangRun", "clearonexit", "[]").answer());
    }

    @Test
    public void unbindableServiceGivesTheError() throws Exception {
        // With the component unbindable the job gets no connection, so printticket answers the
        // connection error and the next PAPER entry is empty.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(SERVICE);
        assertEquals("ERROR: 无法连接打印服务!", Bridge.exec(activity, "ShangRun", "printticket",
                "[[{\"text\":\"A\",\"type\":1}]]").answer());
        assertEquals("", ReceiptPrinterService.PAPER.take());
    }
}
