/*
 * Robolectric tests for the main screen, AcMainPage, against StubServers started on 45 generated
 * mp3s before each test and stopped after it. The static helpers are shared with the folder,
 * search and promote tests. main signs in and builds the activity that the splash screen starts.
 * pages waits for each row count in turn, and scroll forces a layout and an idle scroll-state
 * event so that the list's scroll listeners run. The tests cover paging, most-downloaded order,
 * the drawer and its menu, stopping unfinished downloads on exit, retrying a failed page, and the
 * offline view.
 */
package com.dalnetor.download.free.lagu.a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.StandIns;
import com.dalnetor.download.free.lagu.d.DbAturan;
import com.dalnetor.download.free.lagu.d.DeNyeting;
import com.dalnetor.download.free.lagu.e.EaDownloadMpthree;
import com.dalnetor.download.free.lagu.e.EbManagerSaverTest;
import com.dalnetor.download.free.lagu.e.EdSaveDataBase;
import com.dalnetor.download.free.lagu.e.EhSavingServices;
import com.dalnetor.download.free.lagu.g.GaUtamaPlaylist;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AcMainPageTest {

    /**
     * Kept so the ghost-mode test can add files to it and start the servers on it again.
     */
    private File folder;
    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        servers = StandIns.servers(folder = StandIns.mp3s(45));
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    // the main screen as the splash screen opens it after signing in
    static AcMainPage main() throws Exception {
        AeMainSplashScreen splash = StandIns.signIn();
        // A one-slot array, because the lambda cannot assign a local variable; it captures the
        // intent the splash screen starts.
        Intent[] next = {null};
        StandIns.until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(AcMainPage.class, next[0]).setup().get();
    }

    // waits for each count of rows in turn, scrolling to the end after each
    static void pages(RecyclerView list, int... counts) throws Exception {
        for (int n : counts) {
            StandIns.until(() -> list.getAdapter().getItemCount() == n);
            // Scrolling to the end after count n is what asks for the next page, so the counts
            // must be given in the order the pages arrive.
            scroll(list);
        }
    }

    // scrolls to the last row and tells the scroll listeners that the list came to rest
    static void scroll(RecyclerView list) throws Exception {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Under Robolectric the list has no real size, so it is measured and laid out at 800 by
        // 800 pixels to bind the rows around the scrolled-to position.
        int size = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 800, 800);
        // dispatchOnScrollStateChanged is not public, so it is called by reflection;
        // SCROLL_STATE_IDLE is the state the listeners get when scrolling stops.
        Method idle = RecyclerView.class.getDeclaredMethod("dispatchOnScrollStateChanged", int.class);
        idle.setAccessible(true);
        idle.invoke(list, RecyclerView.SCROLL_STATE_IDLE);
    }

    static TextView row(RecyclerView list, int position, int id) {
        // The row must be laid out, else findViewHolderForAdapterPosition returns null and this
        // throws.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void listsMp3sPageByPageToTheLastItem() throws Exception {
        AcMainPage main = main();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // 45 files arrive as pages of 20, 20 and 5.
        pages(list, 20, 40, 45);
        // the last scroll starts no request: getData would show the progress at once
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        assertEquals("Track 45.mp3", row(list, 44, R.id.title).getText().toString());
        // the list is the month's most downloaded: a file fetched once comes first on the next load
        IOUtils.toByteArray(new URL(servers.apiUrl() + "/download/" + EbManagerSaverTest.id("Track 45.mp3")));
        RecyclerView again = Robolectric.buildActivity(AcMainPage.class).setup().get().findViewById(R.id.recyclerView);
        // The new screen loads again from the server; two laid-out children mean that both top
        // rows can be read.
        StandIns.until(() -> again.getChildCount() > 1);
        assertEquals("Track 45.mp3;Track 01.mp3", row(again, 0, R.id.title).getText() + ";" + row(again, 1, R.id.title).getText());
    }

    @Test
    public void drawerOpensScreensBackTogglesExitStopsDownloads() {
        AcMainPage main = Robolectric.buildActivity(AcMainPage.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        // The first back press opens the drawer and the second closes it. The clock runs a second
        // and computeScroll is called so the drawer's slide finishes before its state is read.
        for (boolean open : new boolean[]{true, false}) {
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(open, drawer.isDrawerOpen(Gravity.START));
        }
        Menu menu = ((NavigationView) main.findViewById(R.id.navigationView)).getMenu();
        Class<?>[] screens = {EaDownloadMpthree.class, GaUtamaPlaylist.class, DeNyeting.class, AgPromote.class};
        for (int i = 0; i < screens.length; i++) {
            // Menu item IDs 0 to 3 start the four screens in this order; each is taken from the
            // activity's queue of started intents.
            menu.performIdentifierAction(i, 0);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        EdSaveDataBase db = new EdSaveDataBase(main);
        // Three downloads are stored and b is then marked finished, so exit (item 4) must send
        // DOWNLOAD_STOP for a and c only, in that order.
        for (String id : new String[]{"a", "b", "c"}) db.add(id, id, "u", "p", "", 1, "", "");
        db.updateStatus("b", EdSaveDataBase.STATUS_FINISH);
        db.close();
        menu.performIdentifierAction(4, 0);
        for (String id : new String[]{"a", "c"}) {
            Intent stop = shadowOf(main).getNextStartedService();
            assertEquals(EhSavingServices.DOWNLOAD_STOP, stop.getAction());
            assertEquals(id, stop.getStringExtra("fileID"));
        }
        // No third stop intent: the finished download b is skipped.
        assertNull(shadowOf(main).getNextStartedService());
        assertTrue(main.isFinishing());
    }

    @Test
    public void ghostAsksOnceFailedPageIsRetriedOfflineShowsConnectionOnly() throws Exception {
        // ghost mode: the first page of the fixed query only, though 21 files match it
        servers.stop();
        // The 21 Zmusic files are added while the servers are down; servers(folder, true) then
        // starts them in ghost mode.
        for (int i = 0; i < 21; i++) StandIns.mp3(new File(folder, "Zmusic" + i + ".mp3"), "z", 1);
        servers = StandIns.servers(folder, true);
        AcMainPage main = main();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        pages(list, 20);
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        // Row 19 is a Zmusic file, so the list came from the fixed query.
        assertTrue(row(list, 19, R.id.title).getText().toString().startsWith("Zmusic"));

        // a page that fails is asked again, at the same offset, on the next scroll
        new DbAturan(main).configuration(new JSONObject());
        main = Robolectric.buildActivity(AcMainPage.class).setup().get();
        View progress = main.findViewById(R.id.progressBar);
        RecyclerView all = main.findViewById(R.id.recyclerView);
        StandIns.until(() -> all.getAdapter().getItemCount() == 20);
        servers.stop();
        // the port stays taken, and each connection is dropped, till the page has failed
        ServerSocket port = new ServerSocket(servers.apiPort());
        new Thread(() -> { try { while (true) port.accept().close(); } catch (IOException e) { } }).start();
        // This scroll asks for rows from offset 20; the progress bar hiding marks that request as
        // failed.
        scroll(all);
        StandIns.until(() -> progress.getVisibility() == View.GONE);
        port.close();
        // With the servers back on the same ports, the next scroll must bring 40 rows, so the
        // failed page is asked for again.
        servers = StandIns.servers(folder);
        pages(all, 20, 40);
        assertEquals("Track 40.mp3", row(all, 39, R.id.title).getText().toString());

        // offline: the connection view only
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        main = Robolectric.buildActivity(AcMainPage.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.connection).getVisibility());
        // Offline, no adapter is set and the drawer menu stays empty.
        assertNull(((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter());
        assertEquals(0, ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().size());
    }
}
