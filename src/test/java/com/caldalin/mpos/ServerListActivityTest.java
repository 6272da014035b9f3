/*
 * Runs ServerListActivity against real UDP PosServers on loopback. Each test points discovery at a
 * free port through the system properties that BroadcastServerUDP reads, starts servers that
 * answer there, and opens the activity with an isAutoClose extra. It then waits in real time while
 * the main looper runs what the search thread posts. The tests cover the listed rows, the result
 * for a tapped or lone server, a reload and cancel.
 */
package com.caldalin.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldalin.PADPOS.R;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import standin.PosServer;

@RunWith(RobolectricTestRunner.class)
public class ServerListActivityTest {
    /**
     * Servers started by the test; stopAll stops them even after a failed assertion.
     */
    private final List<PosServer> servers = new ArrayList<PosServer>();
    private ActivityController<ServerListActivity> controller;
    private int port;

    @Before
    public void freePort() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed right away so a
        // PosServer can bind it.
        DatagramSocket socket = new DatagramSocket(0);
        port = socket.getLocalPort();
        socket.close();
        // BroadcastServerUDP reads these on every search, so they must be set before the activity
        // opens.
        System.setProperty("padpos.discovery.port", String.valueOf(port));
        System.setProperty("padpos.discovery.address", "127.0.0.1");
    }

    @After
    public void stopAll() {
        // Null only when a test fails before open.
        if (controller != null) {
            controller.destroy();
        }
        for (PosServer server : servers) {
            server.stop();
        }
    }

    private void server(String name, String url) throws Exception {
        servers.add(PosServer.start(port, name, url));
    }

    private ServerListActivity open(int isAutoClose) {
        Intent intent = new Intent().putExtra("isAutoClose", isAutoClose);
        // setup takes the activity through create, start and resume with this intent as its launch
        // intent.
        controller = Robolectric.buildActivity(ServerListActivity.class, intent).setup();
        return controller.get();
    }

    /** Runs the main looper until the condition holds; the search runs in real time. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 8000 ms leaves room past the 3000 ms receive window; the looper is idled before each
        // check so posted callbacks have run.
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsEveryServerThatAnswersAndReturnsTheTappedOne() throws Exception {
        // The loopback broadcast address reaches both servers on the port.
        System.setProperty("padpos.discovery.address", "127.255.255.255");
        server("Front", "http://127.0.0.1:8081/");
        server("Back", "http://127.0.0.1:8082/");
        ServerListActivity activity = open(0);
        ListView list = activity.findViewById(R.id.serverListView);

        // Replies arrive in no fixed order, so rows are matched by content and the Back row is
        // found by name.
        await(() -> list.getAdapter().getCount() == 2);
        List<String> rows = new ArrayList<String>();
        int back = -1;
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.tv_server_name) + " " + text(row, R.id.tv_server_address));
            if (text(row, R.id.tv_server_name).equals("Back")) {
                back = i;
            }
        }
        assertTrue(rows.toString(), rows.contains("Front http://127.0.0.1:8081/"));
        assertTrue(rows.toString(), rows.contains("Back http://127.0.0.1:8082/"));
        assertFalse(activity.isFinishing());

        // Tapping a row should finish with RESULT_OK and that row's ServerUrl.
        list.performItemClick(list.getAdapter().getView(back, null, list), back, back);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("http://127.0.0.1:8082/", shadow.getResultIntent().getStringExtra("ServerUrl"));
    }

    @Test
    public void autoCloseReturnsTheServerThatAnswers() throws Exception {
        server("Front", "http://127.0.0.1:8081/");
        ServerListActivity activity = open(1);

        // With isAutoClose 1 the activity finishes by itself once a server answers.
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("http://127.0.0.1:8081/", shadowOf(activity).getResultIntent().getStringExtra("ServerUrl"));
    }

    @Test
    public void reloadClearsTheListAndSearchesAgainUntilNoServerAnswers() throws Exception {
        server("Front", "http://127.0.0.1:8081/");
        ServerListActivity activity = open(0);
        ListView list = activity.findViewById(R.id.serverListView);
        View reload = activity.findViewById(R.id.reloadButton);
        // The reload button stays disabled during a search, so its turning enabled marks the first
        // search's end.
        await(reload::isEnabled);
        assertEquals(1, list.getAdapter().getCount());

        // With the only server stopped, the second search gets no reply.
        servers.get(0).stop();
        reload.performClick();
        // The list empties on the click itself, before the new search reports.
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(reload.isEnabled());
        await(reload::isEnabled);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelFinishesWithoutResult() {
        ServerListActivity activity = open(0);
        // No server runs here, so no reply can race the cancel.
        activity.findViewById(R.id.cancelButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
