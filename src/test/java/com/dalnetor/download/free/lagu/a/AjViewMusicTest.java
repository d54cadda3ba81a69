/*
 * Robolectric tests of the AjViewMusic page, run against StubServers that serve a folder of two
 * generated mp3 files. setUp edits the second file so that its year tag reads "99", and tearDown
 * stops the servers after each test. Static helpers sign in, read a file id from the server's file
 * listing, build and wait for the page, and flatten its tables and menu into "key=value;" strings
 * that the tests compare whole. The tests cover opening from the main list, the ghost
 * configuration that drops the short year, closing with a toast on unknown or non-mpeg files, and
 * how many pages it takes before the rating dialog shows.
 */
package com.dalnetor.download.free.lagu.a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.StandIns;
import com.dalnetor.download.free.lagu.d.DbAturan;
import com.github.clans.fab.FloatingActionButton;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.*;
import java.nio.file.*;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AjViewMusicTest {

    StubServers servers;

    @Before
    public void setUp() throws Exception {
        File dir = StandIns.mp3s(2);
        Path two = new File(dir, "Track 02.mp3").toPath(); // its year: "99"
        // Decoding as ISO-8859-1 maps each byte to one char and back unchanged, so the rest of the
        // file survives. "2019" becomes "99" plus two NUL chars, which keeps the length at four
        // bytes so no later tag offsets move.
        Files.write(two, new String(Files.readAllBytes(two), "ISO-8859-1").replace("2019", "99\0\0").getBytes("ISO-8859-1"));
        servers = StandIns.servers(dir);
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /** Signs in, opens the main list and returns its row i once the list has loaded. */
    static View row(int i) throws Exception {
        // The list fills only after loading, so this waits until more than i children are attached
        // before it reads row i.
        RecyclerView list = Robolectric.buildActivity(AcMainPage.class, signIn()).setup().get().findViewById(R.id.recyclerView);
        StandIns.until(() -> list.getChildCount() > i);
        return list.getChildAt(i);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in; returns the Intent that opens the main list. */
    static Intent signIn() throws Exception {
        StandIns.signIn();
        // peek only looks at the queued start. The get on the next line pops it, which also keeps
        // it from showing up in later getNextStartedActivity checks.
        StandIns.until(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The id of the stand-in's i-th file (by name). */
    static String id(int i) throws Exception {
        // This makes a real HTTP GET to the running servers, so the servers from setUp must be up.
        // In the tests, index 1 is the edited "Track 02.mp3".
        return new JSONObject(IOUtils.toString(new URL(app().getString(R.string.server_url) + "/web/rest/v1_2/files"), "UTF-8"))
                .getJSONArray("items").getJSONObject(i).getString("fileId");
    }

    static Intent music(String id) {
        return new Intent(app(), AjViewMusic.class).putExtra("fileID", id);
    }

    static AjViewMusic page(Intent intent) {
        AjViewMusic a = Robolectric.buildActivity(AjViewMusic.class, intent).setup().get();
        // The wait ends on either outcome: the activity finishing, which is the error path, or the
        // option menu becoming visible once loaded. This lets both success and failure tests share
        // the helper.
        StandIns.until(() -> a.isFinishing() || a.findViewById(R.id.optionMenu).getVisibility() == View.VISIBLE);
        return a;
    }

    /** "key=value;" of each table row, "label;" of each menu button. */
    static String rows(Activity a, int id) {
        ViewGroup t = a.findViewById(id);
        String s = "";
        for (int i = 0; i < t.getChildCount(); i++) {
            View r = t.getChildAt(i);
            // String concatenation turns a null label into "null;", which is why the expected menu
            // strings end that way.
            if (r instanceof FloatingActionButton) s += ((FloatingActionButton) r).getLabelText() + ";";
            if (r instanceof TableRow) s += text(r, R.id.tabKey) + "=" + text(r, R.id.tabValue) + ";";
        }
        return s;
    }

    /** The text of view id in an Activity or a View. */
    static String text(Object in, int id) {
        // Only an Activity or a View works here; any other object fails the cast.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    @Test
    public void rowOpensMusicPage() throws Exception {
        row(0).findViewById(R.id.cardView).performClick();
        AjViewMusic a = page(shadowOf(app()).getNextStartedActivity());
        assertEquals("Track 01.mp3", text(a, R.id.txtTitle));
        // The date depends on the file's time, so only its leading digit is pinned.
        assertTrue(rows(a, R.id.tableLayout).matches("Name=Track 01.mp3;Date=\\d.+;Type=audio/mpeg;"));
        assertEquals("Title=Track 1;Artist=Band;Year=2019;Bitrate=128 kbps;Sample Rate=44100;Length=00:01;",
                rows(a, R.id.tableLayoutid3));
        // The normal page shows four buttons, including Download. The ghost test below expects
        // three, without Download.
        assertEquals("Add to playlist;Play;Download;null;", rows(a, R.id.optionMenu));
        StandIns.until(() -> ((ImageView) a.findViewById(R.id.imageThumb)).getDrawable() != null);
    }

    @Test
    public void ghostPageDropsShortYearAndPlays() throws Exception {
        signIn();
        // Turns ghost mode on, using the servers' consumer key and secret under "key" and "vect".
        // The page then opens for the edited second file: its id3 table lacks Year and its menu
        // lacks Download.
        new DbAturan(app()).configuration(new JSONObject().put("ghost", true).put("key", servers.consumerKey()).put("vect", servers.consumerSecret()));
        AjViewMusic a = page(music(id(1)));
        assertEquals("Title=Track 2;Artist=Band;Bitrate=128 kbps;Sample Rate=44100;Length=00:01;", rows(a, R.id.tableLayoutid3));
        assertEquals("Add to playlist;Play;null;", rows(a, R.id.optionMenu));
        // Play works once the preview link has come
        StandIns.until(() -> {
            ((ViewGroup) a.findViewById(R.id.optionMenu)).getChildAt(1).performClick();
            // Play (child 1) is clicked again on every poll, because a click before the preview
            // link arrives starts nothing.
            return shadowOf(app()).peekNextStartedActivity() != null;
        });
        Intent p = shadowOf(app()).getNextStartedActivity();
        // Joining the class name and the fileId and title extras into one string lets a single
        // assertEquals check all three.
        assertEquals(AfMusicPlayers.class.getName() + id(1) + "Track 02.mp3",
                p.getComponent().getClassName() + p.getStringExtra("fileId") + p.getStringExtra("title"));
    }

    @Test
    public void unknownOrNotMpegClosesWithMessage() throws Exception {
        signIn();
        // "nosuch" matches no file on the server, so the toast carries the 404.
        AjViewMusic a = page(music("nosuch"));
        assertTrue(a.isFinishing());
        assertEquals("This file can't be shown. File not found\nCode : 404", ShadowToast.getTextOfLatestToast());
        servers.stop();
        // After the servers stop, a bare HttpServer takes over the same api port. It answers every
        // path with a video/mp4 item, so the page sees a non-mpeg type. A length of 0 in
        // sendResponseHeaders means the body is chunked.
        HttpServer h = HttpServer.create(new InetSocketAddress("localhost", servers.apiPort()), 0);
        h.createContext("/", x -> {
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("{\"id\":\"v\",\"mimeType\":\"video/mp4\"}".getBytes());
            x.close();
        });
        h.start();
        assertTrue(page(music("v")).isFinishing());
        h.stop(0);
        assertEquals("This file can't be shown. video/mp4", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratingAfterFivePagesUntilAnswered() throws Exception {
        signIn();
        Intent i = music(id(0));
        AjViewMusic a = null;
        // Dialogs shown before the loop are counted, so the later assertions count only new ones.
        int d = ShadowDialog.getShownDialogs().size();
        for (int n = 1; n <= 5; n++) {
            a = page(i);
            // Integer division gives 0 for n = 1 to 4 and 1 for n = 5, so exactly one dialog must
            // appear, and only on the fifth page.
            assertEquals(n / 5, ShadowDialog.getShownDialogs().size() - d);
        }
        ask(AlertDialog.BUTTON_NEUTRAL); // later: again 5 pages on
        // After "later", five direct AhRatings constructions bring the dialog back; "rate" then
        // answers it.
        for (int n = 0; n < 5; n++) new AhRatings(a);
        ask(AlertDialog.BUTTON_POSITIVE); // rate: the store page
        assertEquals("market://details?id=com.dalnetor.download.free", shadowOf(app()).getNextStartedActivity().getDataString());
        // Once rated, ten more constructions show nothing new, so the total stays at two dialogs.
        for (int n = 0; n < 10; n++) new AhRatings(a);
        assertEquals(2, ShadowDialog.getShownDialogs().size() - d);
    }

    static void ask(int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(button).performClick();
        // Idling the main looper runs the work the click posted before isShowing is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
    }
}
