/*
 * Robolectric tests of playlists: the GaUtamaPlaylist screen with its add, rename and delete
 * dialogs, the FaDilogSelectPlaylis picker opened from AjViewMusic's add-to-playlist button, and
 * FbPlaylist with its tracks, thumbnails and play-all. setUp serves one generated track, so ID
 * names the only file, and signs in. The tests check results both in the views and in
 * GcUtamaPlaylistDatabase and FePlaylistDataBase, where playlist ids in these tests follow
 * creation order starting at 1. The second test covers refusals: empty titles, duplicate titles
 * and adding the same track twice.
 */
package com.dalnetor.download.free.lagu.g;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.StandIns;
import com.dalnetor.download.free.lagu.a.AfMusicPlayers;
import com.dalnetor.download.free.lagu.a.AjViewMusic;
import com.dalnetor.download.free.lagu.d.DiTulisanDraw;
import com.dalnetor.download.free.lagu.f.FaDilogSelectPlaylis;
import com.dalnetor.download.free.lagu.f.FbPlaylist;
import com.dalnetor.download.free.lagu.f.FePlaylistDataBase;
import com.github.clans.fab.FloatingActionButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class GaUtamaPlaylistTest {

    // the stand-in's id of "Track 01.mp3": sha-256 of "f/Track 01.mp3", 12 hex
    private static final String ID = "9f13ca4cf0c4";
    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        servers = StandIns.servers(StandIns.mp3s(1));
        StandIns.signIn();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static AjViewMusic music() {
        // Opens the music page for ID directly, without going through the main list.
        return Robolectric.buildActivity(AjViewMusic.class, new Intent().putExtra("fileID", ID)).setup().get();
    }

    // taps the music page's "add to playlist" until the picker shows (the preview url comes later)
    private static Dialog picker(AjViewMusic music) {
        ViewGroup menu = music.findViewById(R.id.optionMenu);
        StandIns.until(() -> {
            for (int i = 0; i < menu.getChildCount(); i++) {
                View b = menu.getChildAt(i);
                if (b instanceof FloatingActionButton
                        && text(R.string.csg_page_music_add_pls).equals(((FloatingActionButton) b).getLabelText())) b.performClick();
            }
            Dialog d = ShadowDialog.getLatestDialog();
            // Each poll clicks every button with that label. The wait ends only when the latest
            // dialog is a showing picker, so a dialog of any other type doesn't count.
            return d instanceof FaDilogSelectPlaylis && d.isShowing();
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the same dialog so that saves can be chained, as in save(save(pick, ...)).
     */
    private static Dialog save(Dialog dialog, int edit, String title) {
        ((EditText) dialog.findViewById(edit)).setText(title);
        dialog.findViewById(R.id.save).performClick();
        return dialog;
    }

    private static View row(Object list, int i) {
        // Idling the main looper lets posted adapter updates and layout run before the child is
        // read. The result is null when the list has no row i.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) list).getChildAt(i);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void createAddRenameDeleteOpenPlay() {
        ActivityController<GaUtamaPlaylist> screen = Robolectric.buildActivity(GaUtamaPlaylist.class).setup();
        GaUtamaPlaylist lists = screen.get();
        RecyclerView rows = lists.findViewById(R.id.recyclerView);
        lists.findViewById(R.id.add).performClick();
        save(ShadowDialog.getLatestDialog(), R.id.editTextTitle, "B");
        // "B" becomes playlist 1. With no tracks yet, its thumbnail is a DiTulisanDraw drawable.
        assertTrue(((ImageView) row(rows, 0).findViewById(R.id.thumb)).getDrawable() instanceof DiTulisanDraw);

        AjViewMusic music = music();
        Dialog pick = save(picker(music), R.id.editText, "Mix");
        // Typing "Mix" in the picker creates playlist 2 below "B". Clicking row 1 adds the track
        // to "Mix".
        row(pick.findViewById(R.id.recyclerView), 1).performClick();
        assertEquals(text(R.string.t1p_page_music_pls_success), ShadowToast.getTextOfLatestToast());
        GcUtamaPlaylistDatabase db = new GcUtamaPlaylistDatabase(lists);
        // Once the track is added, the playlist's thumbnail is that track's image url on the api
        // server.
        assertEquals(servers.apiUrl() + "/image/" + ID, db.getThumb(2));
        screen.pause().resume(); // back on the playlists screen: "Mix" shows
        assertEquals(2, rows.getAdapter().getItemCount());
        // The track also goes into "B", at row 0, so both playlists now hold it.
        row(picker(music).findViewById(R.id.recyclerView), 0).performClick();

        row(rows, 0).findViewById(R.id.rename).performClick();
        save(ShadowDialog.getLatestDialog(), R.id.editTextTitle, "C");
        assertEquals("C", title(row(rows, 0)));
        row(rows, 0).findViewById(R.id.delete).performClick();
        FePlaylistDataBase tracks = new FePlaylistDataBase(lists);
        // Deleting playlist 1 ("B", renamed "C") also removed its track entry, while playlist 2
        // keeps its own.
        assertEquals(0, tracks.count(1));
        assertEquals(1, tracks.count(2));
        assertEquals("Mix", title(row(rows, 0)));
        assertEquals(1, rows.getAdapter().getItemCount());

        // Opens "Mix", now the only row.
        row(rows, 0).performClick();
        FbPlaylist playlist = Robolectric.buildActivity(FbPlaylist.class,
                shadowOf(lists).getNextStartedActivity()).setup().get();
        Object list = playlist.findViewById(R.id.recyclerView);
        View track = row(list, 0);
        assertEquals("Track 01.mp3", title(track));
        ImageView thumb = track.findViewById(R.id.thumb);
        // The thumbnail loads after the row is shown, so this waits for a bitmap.
        StandIns.until(() -> thumb.getDrawable() instanceof BitmapDrawable);
        track.performClick();
        // A row click opens the music page under the extra "fileID". The thumbnail click below
        // uses "fileId", the key the player start carries.
        assertEquals(ID, shadowOf(playlist).getNextStartedActivity().getStringExtra("fileID"));
        thumb.performClick();
        assertEquals(ID, shadowOf(playlist).getNextStartedActivity().getStringExtra("fileId"));
        // the play-all button (each row holds an R.id.play too)
        ((ViewGroup) ((View) list).getParent()).getChildAt(2).performClick();
        Intent all = shadowOf(playlist).getNextStartedActivity();
        // The play-all Intent carries the playlist id as a string.
        assertEquals("2", all.getStringExtra("playlistId"));
        AfMusicPlayers player = Robolectric.buildActivity(AfMusicPlayers.class, all).setup().get();
        assertEquals("Track 01.mp3", ((TextView) player.findViewById(R.id.nameTrack)).getText().toString());
        // Playlist 3 gets the same track straight through the database, with no screen showing it.
        // This lets the row delete below prove it removes only from the open playlist.
        tracks.add(3, ID, "Track 01.mp3", "");
        track.findViewById(R.id.delete).performClick();
        assertNull(row(list, 0));
        assertEquals(1, tracks.count(3)); // still in the other playlist
    }

    @Test
    public void emptyAndExistingTitlesAndSecondAddRefused() {
        GcUtamaPlaylistDatabase db = new GcUtamaPlaylistDatabase(RuntimeEnvironment.getApplication());
        AjViewMusic music = music();
        // An empty title creates no playlist.
        Dialog pick = save(picker(music), R.id.editText, "");
        assertEquals(0, db.list().size());
        // The first save creates "Mix"; the second, with the same title, is refused with the
        // exists toast.
        save(save(pick, R.id.editText, "Mix"), R.id.editText, "Mix");
        assertEquals(text(R.string.x95_dalog_playlist_exists), ShadowToast.getTextOfLatestToast());
        row(pick.findViewById(R.id.recyclerView), 0).performClick();
        // Adding the track to "Mix" a second time is refused, so it stays there once.
        row(picker(music).findViewById(R.id.recyclerView), 0).performClick();
        assertEquals(text(R.string.vfm_page_music_exists_in_pls), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new FePlaylistDataBase(music).count(1));

        GaUtamaPlaylist lists = Robolectric.setupActivity(GaUtamaPlaylist.class);
        lists.findViewById(R.id.add).performClick();
        Dialog dialog = save(ShadowDialog.getLatestDialog(), R.id.editTextTitle, "Mix");
        // The screen's add dialog refuses the duplicate title too.
        assertEquals(text(R.string.x95_dalog_playlist_exists), ShadowToast.getTextOfLatestToast());
        save(dialog, R.id.editTextTitle, "");
        // An empty title leaves the dialog open and adds nothing.
        assertTrue(dialog.isShowing());
        assertEquals(1, db.list().size());
    }
}
