package com.dalnetor.download.free.lagu;

import android.app.Dialog;
import android.widget.TextView;

import com.dalnetor.download.free.lagu.a.AeMainSplashScreen;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServers;

/**
 * The app's start (README): the stand-in servers of stubs/ on a folder of mp3 files
 * (-Dmp3.dir, else generated ones), then the launcher activity under Robolectric; prints what
 * the screen shows. Not part of the test suite (run it by name).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String dir = System.getProperty("mp3.dir", "");
        StubServers servers = StandIns.servers(dir.isEmpty() ? StandIns.mp3s(5) : new File(dir));
        try {
            AeMainSplashScreen splash = Robolectric.buildActivity(AeMainSplashScreen.class).setup().get();
            System.out.println("== " + splash.getClass().getSimpleName());
            System.out.println("version: " + ((TextView) splash.findViewById(com.dalnetor.download.free.R.id.version)).getText());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing())
                System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        } finally {
            servers.stop();
        }
    }
}
