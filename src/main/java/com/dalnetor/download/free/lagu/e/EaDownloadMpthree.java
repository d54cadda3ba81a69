/*
 * Shows every download stored in EdSaveDataBase through EcDownloadAdapter and keeps the list
 * current while the screen is visible. The receiver is registered in onResume and unregistered in
 * onPause, so broadcasts that arrive while the screen is in the background are missed. The refresh
 * in onResume reads the table again to catch up. Back and up close the screen only when no
 * interstitial is shown.
 */
package com.dalnetor.download.free.lagu.e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.a.AaActiHead;

/**
 * Downloads screen, drawer entry 0. Works offline too: the list comes from EdSaveDataBase.
 */
public class EaDownloadMpthree extends AaActiHead {

    /**
     * Created in onCreate, before onResume first uses it; both the receiver and onResume call its
     * refresh.
     */
    private EcDownloadAdapter adapterDownload;

    // A download that starts, finishes or fails changes its row's status, so the list is read
    // again. Progress updates leave the rows as they are.
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapterDownload.refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edownload_mpthree);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.e_download_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        LinearLayout adView = findViewById(R.id.adView);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adSaktis.smartBanner(adView);

        adapterDownload = new EcDownloadAdapter(this, adSaktis, new EdSaveDataBase(this));
        recyclerView.setAdapter(adapterDownload);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        // Only these three actions are listened for; DOWNLOAD_UPDATE and DOWNLOAD_INITIALING are
        // left out of the filter.
        filter.addAction(EhSavingServices.DOWNLOAD_RUNNING);
        filter.addAction(EhSavingServices.DOWNLOAD_FINISH);
        filter.addAction(EhSavingServices.DOWNLOAD_FAILED);
        registerReceiver(receiver, filter);
        // Reloads the rows that changed while the receiver was not registered.
        adapterDownload.refresh();
    }

    @Override
    protected void onPause() {
        // Each registration in onResume is matched by exactly one unregistration here, since
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up and back share one rule: finish with the reverse slide only when showInterstitial
            // returns false.
            if (!adSaktis.showInterstitial()) {
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!adSaktis.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}
