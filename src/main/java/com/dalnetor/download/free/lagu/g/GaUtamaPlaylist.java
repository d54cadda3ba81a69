package com.dalnetor.download.free.lagu.g;

import android.content.Context;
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
import com.dalnetor.download.free.lagu.f.FdPlaylistDalog;

/**
 * Playlists screen (drawer entry 1). Lists the playlists; the button makes a new one, and each
 * row can be renamed, deleted or opened in FbPlaylist.
 */
public class GaUtamaPlaylist extends AaActiHead {

    private Context context;
    private GbUtamaPlaylistAdapter adapterPlaylist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gutama_playlist);
        context = GaUtamaPlaylist.this;
        Resources resources = getResources();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(resources.getString(R.string.gk1_utama_playlist_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        GcUtamaPlaylistDatabase mainPlayListDB = new GcUtamaPlaylistDatabase(context);

        LinearLayout layout_baner = findViewById(R.id.adView);
        FloatingActionButton add = findViewById(R.id.add);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The playlists are local data, so there is no offline notice here
        adSaktis.smartBanner(layout_baner);
        adSaktis.getInterstitial();

        adapterPlaylist = new GbUtamaPlaylistAdapter(this, adSaktis, mainPlayListDB);
        recyclerView.setAdapter(adapterPlaylist);

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 makes a new playlist; the list reloads once it is stored
                FdPlaylistDalog dalog = new FdPlaylistDalog(context, -1);
                dalog.setDialogListener(new FdPlaylistDalog.DialogListener() {
                    @Override
                    public void onSave() {
                        adapterPlaylist.refresh();
                    }
                });
                dalog.show();
            }
        });
    }

    // a playlist made, or a thumbnail set, from a music page shows on return
    @Override
    protected void onResume() {
        super.onResume();
        adapterPlaylist.refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // Up follows the same rule as back: leave only if no interstitial was shown
        if (!adSaktis.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (!adSaktis.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}
