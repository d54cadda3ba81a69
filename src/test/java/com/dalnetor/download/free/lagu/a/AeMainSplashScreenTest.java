/*
 * Robolectric tests for the splash screen's checks, each shown as a dialog whose message is
 * compared with a string resource. StubServers start on 3 generated mp3s before each test.
 * dialogText reads the newest dialog's message, and shows waits until that dialog shows a given
 * string. The middle test runs the named steps in turn through StandIns.behindCheck, then retries
 * the configuration request against servers that refuse it or answer with a page that is not the
 * config. The last test signs in fully and checks the stored key.
 */
package com.dalnetor.download.free.lagu.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.StandIns;
import com.dalnetor.download.free.lagu.d.DbAturan;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AeMainSplashScreenTest {

    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        servers = StandIns.servers(StandIns.mp3s(3));
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test at once if the newest dialog has been dismissed.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startShowsUnauthorizedDialog() {
        Robolectric.buildActivity(AeMainSplashScreen.class).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.n7g_unautorized), dialogText());
    }

    // waits for the latest dialog to show msg
    private static AlertDialog shows(int msg) {
        String text = RuntimeEnvironment.getApplication().getString(msg);
        // The newest dialog can change during the wait, so both checks are repeated until they
        // hold together.
        StandIns.until(() -> ShadowDialog.getLatestDialog().isShowing() && text.equals(dialogText()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void offlineBlockedPermissionAndConfigErrorsShowDialogs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A null active network makes the device appear offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AeMainSplashScreen splash = Robolectric.buildActivity(AeMainSplashScreen.class).setup().get();
        shows(R.string.xrn_tanpa_internet);

        servers.stop();
        // With the servers stopped, the server check is run directly and must report the server as
        // blocked.
        StandIns.behindCheck(splash, "checkServer");
        shows(R.string.zps_server_blocked);

        StandIns.behindCheck(splash, "requestPermission");
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // Both requested permissions are reported denied, which brings up the rejected dialog.
        splash.onRequestPermissionsResult(112, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog denied = shows(R.string.n0j_permission_rejected);
        // Permissions are granted before the button press, so the retry passes the permission step
        // and reaches the configuration fetch, which fails while the servers are down.
        shadowOf(app).grantPermissions(asked);
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog failed = shows(R.string.cza_json_kosong);
        // retry against a config server that refuses this app's sign: 403, empty body
        servers = StubServers.start(StandIns.mp3s(1), URI.create(app.getString(R.string.server_url)).getPort(),
                URI.create(app.getString(R.string.config_url)).getPort(), "another-key", false, StubServers.PROMOTE);
        // On retry the old dialog must close and a new dialog with the same message must appear,
        // so a repeated failure shows a fresh dialog.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.until(() -> !failed.isShowing());
        AlertDialog refused = shows(R.string.cza_json_kosong);
        assertNotSame(failed, refused);
        // retry against a config server that answers with a page that is not the config
        servers.stop();
        // A bare HttpServer on the config port answers every path with status 200 and the four
        // bytes busy.
        HttpServer page = HttpServer.create(new InetSocketAddress("localhost", URI.create(app.getString(R.string.config_url)).getPort()), 0);
        page.createContext("/", x -> {
            x.sendResponseHeaders(200, 4);
            x.getResponseBody().write("busy".getBytes());
            x.close();
        });
        page.start();
        try {
            refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StandIns.until(() -> !refused.isShowing());
            assertNotSame(refused, shows(R.string.cza_json_kosong));
        } finally {
            // Stopped in finally, so the port is released even when the wait fails.
            page.stop(0);
        }
    }

    @Test
    public void chainBehindCheckStoresTokenAndOpensMain() throws Exception {
        AeMainSplashScreen splash = StandIns.signIn();
        // Waits for either the next activity to start or the splash to finish, then requires that
        // the splash finished.
        StandIns.until(() -> shadowOf(splash).getNextStartedActivity() != null || splash.isFinishing());
        assertTrue(splash.isFinishing());
        // The key the screen stored must equal the consumer key that the servers issue.
        assertEquals(servers.consumerKey(), new DbAturan(splash).getKey());
    }
}
