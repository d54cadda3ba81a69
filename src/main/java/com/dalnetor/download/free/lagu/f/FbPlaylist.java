/*
 * Shows the songs of one playlist, whose id arrives as the string extra "playlistId", and offers a
 * button to play the whole list. When the device is offline, only the connection notice is shown:
 * no adapter is attached and the play button gets no listener. Online, it loads banner and
 * interstitial ads through the inherited adSaktis, reads the title from GcUtamaPlaylistDatabase
 * and lists entries with FcPlaylistAdapters. Play, up and back all pass through showInterstitial
 * first. When that call returns true the tap is used up, so the user must act again to continue.
 */
package com.dalnetor.download.free.lagu.f;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.a.AaActiHead;
import com.dalnetor.download.free.lagu.a.AfMusicPlayers;
import com.dalnetor.download.free.lagu.c.CcNetMod;
import com.dalnetor.download.free.lagu.g.GcUtamaPlaylistDatabase;

public class FbPlaylist extends AaActiHead {

    private Context context;
    private FePlaylistDataBase playlistDB;
    /**
     * Kept as the raw string extra and parsed with Integer.parseInt at each use; a missing or
     * non-numeric extra makes parseInt throw NumberFormatException.
     */
    private String playlistId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qplaylist);
        context = FbPlaylist.this;
        Resources resources = getResources();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(resources.getString(R.string.inr_playlist_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        CcNetMod netMod = new CcNetMod(FbPlaylist.this);
        GcUtamaPlaylistDatabase mainPlayListDB = new GcUtamaPlaylistDatabase(FbPlaylist.this);
        playlistDB = new FePlaylistDataBase(this);

        View connection = findViewById(R.id.connection);
        LinearLayout layout_baner = findViewById(R.id.adView);
        FloatingActionButton play = findViewById(R.id.play);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(FbPlaylist.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Offline: only the notice is made visible, and the title stays the default playlist
        // title.
        if (!netMod.isOnline()) {
            connection.setVisibility(View.VISIBLE);
        } else {
            adSaktis.smartBanner(layout_baner);
            adSaktis.getInterstitial();

            playlistId = getIntent().getStringExtra("playlistId");
            // The string id is parsed to look up the display title, which replaces the default
            // toolbar title.
            String title = mainPlayListDB.getTitle(Integer.parseInt(playlistId));
            toolbar.setTitle(title);

            // The adapter shares this activity's playlist database and ad object, so its own
            // clicks go through the same interstitial gate.
            FcPlaylistAdapters adapterPlaylist = new FcPlaylistAdapters(context, adSaktis, playlistDB, playlistId);
            recyclerView.setAdapter(adapterPlaylist);
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!adSaktis.showInterstitial()) {
                        // An empty playlist makes the play button do nothing, so the player is
                        // never opened with zero tracks.
                        int count = playlistDB.count(Integer.parseInt(playlistId));
                        if (count > 0) {
                            Intent intent = new Intent(context, AfMusicPlayers.class);
                            // Only the playlist id is passed, and the player is started for the
                            // whole list rather than for one track.
                            intent.putExtra("playlistId", playlistId);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    }
                }
            });

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Only the toolbar home button is handled here; other items go to the superclass.
        if (i != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        if (!adSaktis.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
        // Returns true even when an ad was shown and the activity stayed open, so the event counts
        // as handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back either shows an ad or finishes with the
        // reverse slide animation.
        if (!adSaktis.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}
