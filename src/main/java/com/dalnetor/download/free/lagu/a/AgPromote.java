/*
 * Shows a list of promoted items that are fetched as a JSON array from the configuration server,
 * with a banner and an interstitial handled through the inherited adSaktis. onCreate sets up the
 * toolbar and list, then either shows the offline view or starts the ads and getPromote, whose
 * callback fills the RecyclerView through BgPromoteAdapter. Leaving through the up button or back
 * goes through the same interstitial check before finishing.
 */
package com.dalnetor.download.free.lagu.a;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.b.BgPromoteAdapter;
import com.dalnetor.download.free.lagu.c.CcNetMod;
import com.dalnetor.download.free.lagu.d.DcInterceptorNett;
import com.dalnetor.download.free.lagu.d.DdNetInterface;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AgPromote extends AaActiHead {

    /**
     * Kept as a field because inside the Callback `this` is the anonymous class, and the adapter
     * needs the activity.
     */
    private Context context;
    private CircularProgressBar progressBar;
    private CcNetMod netUtils;
    private RecyclerView recyclerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spromote);

        context = this;
        Resources res = getResources();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.i8l_iklan_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        View conView = findViewById(R.id.connection);
        LinearLayout adContainer = findViewById(R.id.adView);
        recyclerView = findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        progressBar = findViewById(R.id.progressBar);

        netUtils = new CcNetMod(this);
        // When offline, only the connection view appears: no ads load, no request is sent, and the
        // list stays empty.
        if (!netUtils.isOnline()) conView.setVisibility(View.VISIBLE);
        else{
            adSaktis.smartBanner(adContainer);
            adSaktis.getInterstitial();

            getPromote();
        }
    }

    /**
     * Sends User-Agent and the package name as X-Client-Name through the interceptor. The progress
     * bar is hidden on every outcome, but a null body, a body that is not a JSON array, or a
     * network failure leaves the list without an adapter and shows no message.
     */
    private void getPromote() {
        progressBar.setVisibility(View.VISIBLE);
        final TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        params.put("X-Client-Name", this.getPackageName());

        OkHttpClient.Builder builder = netUtils.builder();
        builder.addInterceptor(new DcInterceptorNett(params));

        DdNetInterface service = netUtils.retrofit(netUtils.configUrl(), builder)
                .create(DdNetInterface.class);
        Call<String> call = service.promote();

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);

                try {
                    String content = netUtils.getBody(response);
                    if (content != null){
                        JSONArray jsonArray = new JSONArray(content);
                        BgPromoteAdapter adapter = new BgPromoteAdapter(context, jsonArray);
                        recyclerView.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // When showInterstitial returns true, the activity is not finished here; it finishes
            // at once only when that call returns false.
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
        // Uses the same exit path as the up button, so back also goes through the interstitial
        // check first.
        if (!adSaktis.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }


}
