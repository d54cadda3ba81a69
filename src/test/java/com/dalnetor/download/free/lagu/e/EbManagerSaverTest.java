/*
 * Robolectric tests of downloading through EhSavingServices. One path runs from the music page's
 * Download button to a saved file; the other adds entries straight to EdSaveDataBase to exercise
 * cancel, failure and stop. setUp serves one generated track plus a larger "Big.mp3", signs in,
 * and points the save path at a new temp directory. Robolectric only records started services, so
 * each test runs the service itself through ServiceController. The public static helpers id,
 * tapDownload and runService are reused by other test classes, and in() reads the progress
 * dialog's views from the latest shown dialog.
 */
package com.dalnetor.download.free.lagu.e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.StandIns;
import com.dalnetor.download.free.lagu.a.AfMusicPlayers;
import com.dalnetor.download.free.lagu.a.AjViewMusic;
import com.dalnetor.download.free.lagu.d.DbAturan;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.exoplayer2.Player;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class EbManagerSaverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServers servers;
    private File mp3s, save;

    @Before
    public void setUp() throws Exception {
        mp3s = StandIns.mp3s(1);
        StandIns.mp3(new File(mp3s, "Big.mp3"), "Big", 3000);
        servers = StandIns.servers(mp3s);
        StandIns.signIn();
        save = Files.createTempDirectory("save").toFile();
        // Every download in these tests lands in this fresh directory, so file checks see only
        // this test's output.
        new DbAturan(app).setSavePath(save.getPath());
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /** The stand-in's id of a file in its root folder. */
    public static String id(String name) throws Exception {
        // This is 12 hex characters, the first six bytes of the digest. getBytes uses the
        // platform's default charset.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(("f/" + name).getBytes())).substring(0, 12);
    }

    /** Taps Download on the file's music page. */
    public static void tapDownload(String fileID) {
        AjViewMusic page = Robolectric.buildActivity(AjViewMusic.class, new Intent().putExtra("fileID", fileID)).setup().get();
        // previewUrl is a private field, read by reflection. The Download button is clicked only
        // once the page holds its preview url.
        StandIns.until(() -> ReflectionHelpers.getField(page, "previewUrl") != null);
        FloatingActionMenu menu = page.findViewById(R.id.optionMenu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View b = menu.getChildAt(i);
            // Buttons are matched by label rather than position, and every button carrying that
            // label is clicked.
            if (b instanceof FloatingActionButton && page.getString(R.string.lw4_page_music_download).equals(((FloatingActionButton) b).getLabelText()))
                b.performClick();
        }
    }

    /** Runs the service the app started. */
    public static ServiceController<EhSavingServices> runService() {
        // Takes the Intent the app passed to startService, then runs create and one startCommand
        // with flags 0 and start id 1.
        return Robolectric.buildService(EhSavingServices.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    }

    static View in(int id) {
        // The latest dialog is the download progress dialog that tapDownload or a Downloads row
        // opened.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    static String status() {
        return ((TextView) in(R.id.txtStatus)).getText().toString();
    }

    @Test
    public void downloadFromMusicPage() throws Exception {
        String fileID = id("Big.mp3");
        tapDownload(fileID);
        List<String> seen = new ArrayList<>();
        // Records every text set on the status and size views, so intermediate values can still be
        // checked after the download finishes.
        TextWatcher watch = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { seen.add(s.toString()); }
            public void afterTextChanged(Editable e) {}
        };
        ((TextView) in(R.id.txtStatus)).addTextChangedListener(watch);
        ((TextView) in(R.id.txtSize)).addTextChangedListener(watch);
        runService();
        StandIns.until(() -> status().equals(app.getString(R.string.e_status_finish)));
        long size = new File(mp3s, "Big.mp3").length();
        String whole = Formatter.formatFileSize(app, size);
        assertEquals(app.getString(R.string.e_status_init), seen.get(0));
        // At least one size text reads "x / total" with x not yet the total, which shows progress
        // was reported partway through.
        assertTrue(seen.stream().anyMatch(t -> t.endsWith(" / " + whole) && !t.startsWith(whole)));
        // The saved name is the file id, an underscore, then the original name.
        File saved = new File(save, fileID + "_Big.mp3");
        assertEquals(size, saved.length());

        tapDownload(fileID); // a second tap only reopens the progress
        // The second tap starts no new service; the dialog simply shows the finished status again.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.e_status_finish), status());

        EaDownloadMpthree downloads = Robolectric.buildActivity(EaDownloadMpthree.class).setup().get();
        RecyclerView list = downloads.findViewById(R.id.recyclerView);
        list.getChildAt(0).findViewById(R.id.cardView).performClick();
        Intent play = shadowOf(downloads).getNextStartedActivity();
        AfMusicPlayers player = Robolectric.buildActivity(AfMusicPlayers.class, play).setup().get();
        Player exo = ReflectionHelpers.getField(player, "player");
        // The player's current media item points at the saved file, so playback is local rather
        // than from the server.
        assertEquals(saved, new File(exo.getCurrentMediaItem().localConfiguration.uri.getPath()));
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        // Delete removes the row, leaving the list empty.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    Intent intent(String action, String fileID) {
        return new Intent(app, EhSavingServices.class).setAction(action).putExtra("fileID", fileID);
    }

    @Test
    public void failedAndCancelled() throws Exception {
        // sends half the bytes, then cuts the connection when told
        CountDownLatch cut = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port. The handler promises 20000 bytes,
        // sends 10000, then blocks until the latch is released before closing.
        HttpServer half = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        half.createContext("/", x -> {
            x.sendResponseHeaders(200, 20000);
            x.getResponseBody().write(new byte[10000]);
            x.getResponseBody().flush();
            try { cut.await(); } catch (InterruptedException ignored) {}
            x.close();
        });
        // A cached pool gives each request its own thread, so one blocked handler cannot hold up
        // the other download's request.
        half.setExecutor(Executors.newCachedThreadPool());
        half.start();
        EdSaveDataBase db = new EdSaveDataBase(app);
        String url = "http://localhost:" + half.getAddress().getPort() + "/";
        // Both entries download from the same half server into the save directory.
        db.add("cut", "cut.mp3", url, save.getPath(), "", 0, "", "audio/mpeg");
        db.add("stop", "stop.mp3", url, save.getPath(), "", 0, "", "audio/mpeg");
        EaDownloadMpthree downloads = Robolectric.buildActivity(EaDownloadMpthree.class).setup().get();
        RecyclerView list = downloads.findViewById(R.id.recyclerView);
        ServiceController<EhSavingServices> service = Robolectric.buildService(EhSavingServices.class, intent(EhSavingServices.DOWNLOAD_START, "stop")).create().startCommand(0, 1);
        list.getChildAt(0).findViewById(R.id.cardView).performClick(); // "stop", newest first
        // Waiting for the first bytes makes sure the cancel hits a running download.
        StandIns.until(() -> new File(save, "stop.mp3").length() > 0);
        in(R.id.cancel).performClick();
        // Cancel only queues a service start. Delivering it to the same running service, with
        // start id 2, lets the active download see the stop.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        StandIns.until(() -> !new File(save, "stop.mp3").exists());
        // The cancelled download leaves no file, and its entry is marked as stopped.
        assertEquals(EdSaveDataBase.STATUS_STOP, db.get("stop").get("status"));

        // The same service instance takes the next download, with start id 3.
        service.withIntent(intent(EhSavingServices.DOWNLOAD_START, "cut")).startCommand(0, 3);
        // Row 1 is "cut", the older entry.
        list.getChildAt(1).findViewById(R.id.cardView).performClick();
        // Releasing the latch closes the connection after 10000 of the promised 20000 bytes, so
        // the download fails.
        cut.countDown();
        StandIns.until(() -> status().equals(app.getString(R.string.e_status_failed)));
        assertFalse(new File(save, "cut.mp3").exists());
        // A failed download hides the cancel button, and its partial file is gone.
        assertEquals(View.GONE, in(R.id.cancel).getVisibility());
        half.stop(0);

        // with no download running (e.g. Exit's stops), a stop removes the entry
        Robolectric.buildService(EhSavingServices.class, intent(EhSavingServices.DOWNLOAD_STOP, "cut")).create().startCommand(0, 1);
        // The stop removed the entry itself, rather than only marking it.
        assertFalse(db.exists("cut"));
    }
}
