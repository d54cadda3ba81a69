package com.dalnetor.download.free.lagu.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.StandIns;
import com.dalnetor.download.free.lagu.d.DbAturan;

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
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startShowsUnauthorizedDialog() {
        Robolectric.buildActivity(AeMainSplashScreen.class).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.n7g_unautorized), dialogText());
    }

    @Test
    public void chainBehindCheckStoresTokenAndOpensMain() throws Exception {
        AeMainSplashScreen splash = StandIns.signIn();
        StandIns.until(() -> shadowOf(splash).getNextStartedActivity() != null || splash.isFinishing());
        assertTrue(splash.isFinishing());
        assertEquals(servers.consumerKey(), new DbAturan(splash).getKey());
    }
}
