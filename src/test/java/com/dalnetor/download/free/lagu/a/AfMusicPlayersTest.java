/*
 * Robolectric tests for the player screen AfMusicPlayers, fed by StubServers with one 62.7 s track
 * and three 5.2 s tracks. Choreographer frames are paused, and time advances only through play,
 * which idles the main looper 100 ms per step until a condition holds. Playback positions and
 * labels are therefore read on the test's clock. Helpers read the player notification's actions,
 * press them by replaying their saved intent into DhServiceMpthree, and build intents from a file
 * ID and preview URL. row, text, id, app and signIn come from AjViewMusicTest.
 */
package com.dalnetor.download.free.lagu.a;

import static com.dalnetor.download.free.lagu.a.AjViewMusicTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;

import com.google.android.exoplayer2.Player;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.StandIns;
import com.dalnetor.download.free.lagu.d.DhServiceMpthree;
import com.dalnetor.download.free.lagu.e.EdSaveDataBase;
import com.dalnetor.download.free.lagu.f.FePlaylistDataBase;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AfMusicPlayersTest {

    StubServers servers;

    @Before
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("p").toFile();
        StandIns.mp3(new File(dir, "Long.mp3"), "Long", 2400); // 62.7 s
        for (int i = 1; i <= 3; i++) StandIns.mp3(new File(dir, "T" + i + ".mp3"), "T" + i, 200); // 5.2 s
        servers = StandIns.servers(dir);
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    public static AfMusicPlayers open(Intent intent) {
        return started(intent).get();
    }

    /** Frames only on the test's clock: the cover's endless turn would move it 10 s at once. */
    static ActivityController<AfMusicPlayers> started(Intent intent) {
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(AfMusicPlayers.class, intent).create().start().resume();
    }

    /** Runs the clock, 100 ms a step, until the condition holds. */
    static void play(Callable<Boolean> c) {
        StandIns.until(() -> {
            // Idling 100 ms runs the looper tasks that fall due in that time, then the condition
            // is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return c.call();
        });
    }

    static Notification.Action action(int i) {
        // Action i of the notification with ID 9595; these tests use action 1 as play or pause and
        // action 2 as next.
        return shadowOf((NotificationManager) app().getSystemService("notification")).getNotification(9595).actions[i];
    }

    /** A notification button, via DhServiceMpthree. */
    static void press(int i) {
        // The action's PendingIntent is not sent; its saved intent goes to a new service's
        // onStartCommand, and the looper is idled so that posted work runs.
        Robolectric.buildService(DhServiceMpthree.class, shadowOf(action(i).actionIntent).getSavedIntent()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent file(String id, String url) {
        return new Intent(app(), AfMusicPlayers.class).putExtra("fileId", id).putExtra("previewUrl", url);
    }

    static String url(int i) throws Exception {
        // id(i) is file i's ID from AjViewMusicTest; i = 0 is the 62.7 s track, since url(0) plays
        // for 01:02.
        return app().getString(R.string.server_url) + "/download/" + id(i);
    }

    /** The track's length. */
    public static String end(AfMusicPlayers p) {
        // The length label reads 00:00 until the track is prepared, so the test waits for it to
        // change.
        play(() -> !text(p, R.id.time).equals("00:00"));
        return text(p, R.id.time);
    }

    static int sec(AfMusicPlayers p) {
        // Parses mm:ss into seconds, for example 01:02 gives 62.
        String[] t = text(p, R.id.time_current).split(":");
        return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
    }

    static void at(AfMusicPlayers p, String title, boolean prev, boolean next) {
        // The title and both button states must match in the same check.
        play(() -> text(p, R.id.nameTrack).equals(title) && p.findViewById(R.id.prev).isEnabled() == prev
                && p.findViewById(R.id.next).isEnabled() == next);
    }

    @Test
    public void rowPlaysFileToTheEnd() throws Exception {
        row(1).findViewById(R.id.play).performClick();
        // The row's intent is taken from the application's queue of started activities.
        AfMusicPlayers p = open(shadowOf(app()).getNextStartedActivity());
        assertEquals("T1.mp3", text(p, R.id.nameTrack));
        // T1 lasts 5.2 s, so its length reads 00:05, and the screen finishes when playback ends.
        play(() -> text(p, R.id.time).equals("00:05"));
        play(p::isFinishing);
    }

    @Test
    public void destroyedBySystemReleasesThePlayer() throws Exception {
        ActivityController<AfMusicPlayers> c = started(file("x", url(0)));
        play(() -> sec(c.get()) >= 1);
        c.pause().stop().destroy(); // as on rotation: not through finishPlaying
        // The private field player is read by reflection and must be idle after destroy.
        assertEquals(Player.STATE_IDLE, ((Player) ReflectionHelpers.getField(c.get(), "player")).getPlaybackState());
    }

    @Test
    public void downloadedCopyThenPreviewUrlThenServerElseMessage() throws Exception {
        signIn();
        File copy = new File(Files.createTempDirectory("c").toFile(), "c.mp3");
        StandIns.mp3(copy, "c", 120); // 3.1 s
        EdSaveDataBase db = new EdSaveDataBase(app());
        // File 1 is recorded as finished with a 3.1 s local copy, so the player plays the copy
        // (00:03) though url(0) is also given.
        db.add(id(1), "c.mp3", "", "", "", 0, "", "audio/mpeg");
        db.updateStatus(id(1), EdSaveDataBase.STATUS_FINISH);
        db.updatePath(id(1), Uri.fromFile(copy).toString());
        assertEquals("00:03", end(open(file(id(1), url(0)))));
        // An ID with no download record falls back to the preview URL, the 62.7 s track: 01:02.
        assertEquals("01:02", end(open(file("nosuch", url(0)))));
        // With no preview URL, id(0) still plays the 62.7 s track.
        AfMusicPlayers p = open(file(id(0), null));
        assertEquals("01:02", end(p));
        p.findViewById(R.id.shuffle).performClick();
        assertEquals("Shuffle works only when playing a playlist.", ShadowToast.getTextOfLatestToast());
        // An unknown ID with no URL makes the screen close with a toast.
        p = open(file("nosuch", null));
        play(p::isFinishing);
        assertEquals("Could not get the music stream.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlsAndNotificationMoveThePlayer() throws Exception {
        AfMusicPlayers p = open(file("x", url(0)));
        // Waits until two seconds have played and action 1 shows the pause icon.
        play(() -> sec(p) >= 2 && "ic_pause".equals(action(1).title));
        press(1); // pause
        assertEquals("ic_play", action(1).title);
        // the pause reaches the player's own thread in real time: wait till the label stays put
        int[] seen = {-1, 0};
        play(() -> {
            Thread.sleep(20);
            // seen[0] holds the last label and seen[1] counts how many checks in a row it has
            // stayed the same; 30 steady reads end the wait.
            seen[1] = sec(p) == seen[0] ? seen[1] + 1 : 0;
            seen[0] = sec(p);
            return seen[1] == 30;
        });
        int s = seen[0];
        p.findViewById(R.id.ffwd).performClick();
        // Fast forward adds 15 s and rewind takes 5 s, for example paused at 3 s it goes to 18 s,
        // then 13 s.
        assertEquals(s + 15, sec(p));
        p.findViewById(R.id.rew).performClick();
        assertEquals(s + 10, sec(p));
        SeekBar bar = p.findViewById(R.id.mediacontroller_progress);
        // The listener is called with fromUser set to true, as a drag would; progress 500 lands at
        // 00:31 on the 62.7 s track.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        assertEquals("00:31", text(p, R.id.time_current));
        p.findViewById(R.id.pause).performClick(); // play
        assertEquals("ic_pause", action(1).title);
        play(() -> sec(p) > 32);
        p.onBackPressed(); // stops (the notification's button shows play until onDestroy removes it)
        assertTrue(p.isFinishing());
        assertEquals("ic_play", action(1).title);
    }

    @Test
    public void playlistInOrderAndShuffled() throws Exception {
        signIn();
        FePlaylistDataBase db = new FePlaylistDataBase(app());
        // T1 to T3 form playlist 1 in this order, so T1 has no previous track and T3 no next one.
        for (int i = 1; i <= 3; i++) db.add(1, id(i), "T" + i, "");
        Intent list = new Intent(app(), AfMusicPlayers.class).putExtra("playlistId", "1");
        AfMusicPlayers p = open(list);
        at(p, "T1", false, true);
        at(p, "T2", true, true); // T1 ended
        press(2); // next
        at(p, "T3", true, false);
        p.findViewById(R.id.prev).performClick();
        at(p, "T2", true, true);
        play(p::isFinishing); // T2 and T3 end
        AfMusicPlayers q = open(list);
        // Waits for the first track to load before shuffle is switched on.
        end(q);
        q.findViewById(R.id.shuffle).performClick();
        Set<String> seen = new TreeSet<>();
        // Each title seen until the screen finishes goes into a sorted set, so all three must have
        // played, in any order.
        play(() -> {
            seen.add(text(q, R.id.nameTrack));
            return q.isFinishing();
        });
        assertEquals("[T1, T2, T3]", seen.toString());
    }
}
