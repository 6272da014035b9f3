/*
 * Runs MposUtils' four payment actions against PayGateway on a loopback port, signing with an RSA
 * pair generated once per class. PayGateway gets the public half. The gateway URL goes into a
 * system property before any test. Each test then starts a fresh gateway and activity, and the
 * gateway is stopped afterwards. call() builds the argument object and returns the JSON that
 * follows "OK: ". Payment and its query, partial and excessive refunds, a foreign key, a stopped
 * gateway and empty arguments are checked through it.
 */
package com.caldalin.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.caldalin.Bridge;

import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PayGateway;

/** The payment actions against the gateway stand-in on 127.0.0.1, with a key pair made here. */
@RunWith(RobolectricTestRunner.class)
public class MposUtilsPaymentTest {
    private static int port;
    private static String privateKey, publicKey;
    private PayGateway gateway;
    private Activity activity;

    @BeforeClass
    public static void pointTheAppAtTheStandIn() throws Exception {
        // Binding port 0 finds a free port, which is released so PayGateway can bind it in each
        // setUp.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("padpos.pay.gateway", "http://127.0.0.1:" + port + "/v1.1"); // read once, when ApiUrl loads
        KeyPair pair = newKeyPair();
        // Both keys travel as Base64 of their standard encodings: PKCS#8 for the private key and
        // X.509 for the public.
        privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    }

    @Before
    public void setUp() throws Exception {
        // The gateway is started before the activity, so it is listening when the first action
        // runs.
        gateway = PayGateway.start(port, publicKey);
        activity = Bridge.start();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** Runs the action with mc M01, the given key and the other fields; the gateway's answer. */
    private JSONObject call(String action, String key, Object... fields) throws Exception {
        // aesKey always goes empty. The fields are name/value pairs added in order, so an odd
        // count throws ArrayIndexOutOfBoundsException.
        JSONObject arg = new JSONObject().put("mc", "M01").put("privateKey", key).put("aesKey", "");
        for (int i = 0; i < fields.length; i += 2) arg.put((String) fields[i], fields[i + 1]);
        String answer = Bridge.exec(activity, "MposUtils", action, "[" + arg + "]").answer();
        // The whole answer is the assertion message, so an ERROR shows in the failure.
        // substring(4) strips "OK: ".
        assertTrue(answer, answer.startsWith("OK: "));
        return new JSONObject(answer.substring(4));
    }

    private JSONObject pay(String outTradeNo, int amount) throws Exception {
        return call("barcodepay", privateKey, "outTradeNo", outTradeNo, "payWay", 1, "amount", amount,
                "body", "Tea & \"cake\". 1's", "auth_code", "134567890123456789");
    }

    @Test
    public void barcodePaymentThenItsQuery() throws Exception {
        JSONObject paid = pay("T1001", 1500);
        assertEquals("0", paid.getString("resp_code"));
        assertEquals("0", paid.getString("result_code"));
        assertEquals("T1001", paid.getString("out_trade_no"));
        assertEquals(1, paid.getInt("status"));

        JSONObject order = call("querypayresult", privateKey, "outTradeNo", "T1001");
        assertEquals("0", order.getString("result_code"));
        assertEquals("M01", order.getString("merchant_code"));
        assertEquals("T1001", order.getString("out_trade_no"));
        // The order found by the query is the one the payment created.
        assertEquals(paid.getString("order_no"), order.getString("order_no"));
        assertEquals("1500", order.getString("amount"));
    }

    @Test
    public void refundThenItsQueryAndARefundBeyondTheBalanceRefused() throws Exception {
        pay("T2001", 1000);
        JSONObject refund = call("barcodepayrefund", privateKey, "outTradeNo", "T2001", "outRefundNo", "R2001", "amount", 400);
        assertEquals("0", refund.getString("result_code"));
        assertEquals("T2001", refund.getString("out_trade_no"));
        assertEquals("R2001", refund.getString("out_refund_no"));
        assertEquals("1000", refund.getString("total_amount"));
        // 1000 paid minus 400 refunded leaves a balance of 600.
        assertEquals("600", refund.getString("order_balance"));

        JSONObject query = call("querybarcodepayrefund", privateKey, "outRefundNo", "R2001");
        assertEquals("0", query.getString("result_code"));
        assertEquals("T2001", query.getString("out_trade_no"));
        assertEquals(refund.getString("refund_no"), query.getString("refund_no"));
        assertEquals("400", query.getString("refund_amount"));

        // 601 is one more than the 600 balance. The request itself succeeds (resp_code 0), but
        // result_code 1 refuses it, and no refund R2002 can be found afterwards.
        JSONObject beyond = call("barcodepayrefund", privateKey, "outTradeNo", "T2001", "outRefundNo", "R2002", "amount", 601);
        assertEquals("0", beyond.getString("resp_code"));
        assertEquals("1", beyond.getString("result_code"));
        assertEquals("1", call("querybarcodepayrefund", privateKey, "outRefundNo", "R2002").getString("result_code"));
    }

    @Test
    public void aWrongPrivateKeyIsRefusedByTheGateway() throws Exception {
        // The key comes from a new pair whose public half the gateway never got.
        String otherKey = Base64.getEncoder().encodeToString(newKeyPair().getPrivate().getEncoded());
        JSONObject paid = call("barcodepay", otherKey, "outTradeNo", "T3001", "amount", 100, "body", "x", "auth_code", "13");
        assertNotEquals("0", paid.getString("resp_code"));
        // The refused payment leaves no order T3001 behind.
        assertEquals("1", call("querypayresult", privateKey, "outTradeNo", "T3001").getString("result_code"));
    }

    @Test
    public void theGatewayDownGives9999() throws Exception {
        gateway.stop();
        // A stopped gateway still gives an OK answer, with resp_code 9999 inside the JSON.
        assertEquals("9999", pay("T4001", 100).getString("resp_code"));
    }

    @Test
    public void anEmptyArgumentListIsRefused() throws Exception {
        for (String action : new String[] {"barcodepay", "querypayresult", "barcodepayrefund", "querybarcodepayrefund"}) {
            // The action name is the assertion message, so a failure names the action.
            assertEquals(action, "ERROR: 请求内容为空", Bridge.exec(activity, "MposUtils", action, "[]").answer());
        }
    }
}
