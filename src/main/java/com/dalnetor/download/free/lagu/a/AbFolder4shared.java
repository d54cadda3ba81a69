/*
 * Shows the files of one remote folder whose ID comes in the "folderID" intent extra, loading them
 * page by page. When the device is online, onCreate sets up the ads and the list, then calls
 * getFolderInfo. getFolderInfo requests the folder's details, sets the toolbar title from its name
 * and calls getData for the first page only when numFiles is above zero. Later pages come from
 * getData when the list comes to rest near its end, controlled by the shared loadmore and
 * onLoading flags. Both requests sign their URL with netUtils.oauth and send their headers through
 * a DcInterceptorNett.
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
import android.widget.Toast;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.b.BaFolderAdapter;
import com.dalnetor.download.free.lagu.c.CbJsonMod;
import com.dalnetor.download.free.lagu.c.CcNetMod;
import com.dalnetor.download.free.lagu.d.DbAturan;
import com.dalnetor.download.free.lagu.d.DcInterceptorNett;
import com.dalnetor.download.free.lagu.d.DdNetInterface;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AbFolder4shared extends AaActiHead {

    /**
     * Offset of the next file page to request; it grows by 20 after each non-empty page.
     */
    private int offset = 0;
    private String folderID;
    /**
     * loadmore says another page may exist. onLoading is true while a getData request is running,
     * so scrolling cannot start a second one.
     */
    private boolean loadmore=false, onLoading=false;
    private CcNetMod netUtils;
    private DbAturan preference;
    private CbJsonMod jUtil;

    private Toolbar toolbar;
    private CircularProgressBar progressBar;
    private BaFolderAdapter adapterFolder;
    private LinearLayoutManager linearLayoutManager;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lfolder);

        context = this;
        Resources resources = getResources();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(resources.getString(R.string.zed_titel_folder));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        View connectionView = findViewById(R.id.connection);
        LinearLayout adViewLayout = findViewById(R.id.adView);
        progressBar = findViewById(R.id.progressBar);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        netUtils = new CcNetMod(this);
        preference = new DbAturan(this);
        jUtil = new CbJsonMod();

        // When offline, only the connection view is shown. The adapter, folder ID and scroll
        // listener are never set up, so nothing is loaded.
        if (!netUtils.isOnline()){
            connectionView.setVisibility(View.VISIBLE);
        } else {

            adSaktis.smartBanner(adViewLayout);
            adSaktis.getInterstitial();
            adapterFolder = new BaFolderAdapter(this, adSaktis);
            recyclerView.setAdapter(adapterFolder);

            folderID = getIntent().getStringExtra("folderID");
            //noinspection ConstantConditions
            getFolderInfo();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState==RecyclerView.SCROLL_STATE_IDLE){
                        int visibleCount = linearLayoutManager.getChildCount();
                        int totalCount = linearLayoutManager.getItemCount();
                        int firstItem = linearLayoutManager.findFirstVisibleItemPosition();
                        // Fires when the last visible row is within one row of the end. For
                        // example, first item 12 with 8 visible and 20 in total gives 21 >= 20.
                        if ((firstItem+visibleCount+1)>=totalCount){
                            // loadmore starts false and only a successful getData sets it, so idle
                            // scrolls before the first page arrives do nothing.
                            if (loadmore && !onLoading){
                                getData();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Requests the folder's details. It does not touch onLoading or offset, but it decides whether
     * getData runs at all.
     */
    private void getFolderInfo(){
        progressBar.setVisibility(View.VISIBLE);
        //noinspection ConstantConditions
        String theApi = netUtils.serverUrl()+"/v1_2/folders/"+folderID+"?locale=en-US";
        String oAuth = netUtils.oauth(theApi);
        TreeMap<String, String> param = netUtils.params();
        param.put("X-Client-Version",preference.getXclient());
        param.put("Authorization", oAuth);
        OkHttpClient.Builder client = netUtils.builder();
        client.addInterceptor(new DcInterceptorNett(param));
        // Redirects are not followed for this request, so a redirect reply comes back to
        // onResponse as it is.
        client.followRedirects(false);
        DdNetInterface rest = netUtils.retrofit(netUtils.serverUrl(), client).create(DdNetInterface.class);
        rest.fourApi(theApi).enqueue(new Callback<String>() {
            @Override public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                boolean error = false;
                String message = "";
                try {
                    String content = netUtils.getBody(response);
                    if (content!=null && !content.isEmpty()){
                        JSONObject jsonObject = new JSONObject(content);
                        // A body with "id" is taken as the folder; any other JSON body is treated
                        // as an error reply.
                        if (jUtil.has(jsonObject, "id")){
                            // a failure while reading the folder details is only logged
                            try {
                                if (jUtil.has(jsonObject,"name")){ toolbar.setTitle(jsonObject.getString("name")); }
                                // If numFiles is missing, no page is requested and loadmore stays
                                // false, so the list stays empty.
                                if (jUtil.has(jsonObject,"numFiles")){
                                    if (jsonObject.getInt("numFiles")>0)
                                        getData();
                                    else loadmore=false;
                                }
                            } catch (JSONException e){
                                e.printStackTrace();
                            }
                        } else {
                            error = true;
                            // If the body lacks either message or code, the toast below is shown
                            // with empty text.
                            if (jUtil.has(jsonObject,"message") && jUtil.has(jsonObject,"code")){
                                message = jsonObject.getString("message")+"\nCode : "+jsonObject.getString("code");
                            }
                        }
                    } else error = true;
                } catch (JSONException e){
                    e.printStackTrace();
                    error = true;
                }
                // This is also reached for a null or empty body, again with an empty message.
                if (error) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
            @Override public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Loads one page of up to 20 files at the current offset and appends them to the adapter.
     */
    private void getData(){
        progressBar.setVisibility(View.VISIBLE);
        onLoading = true;
        //noinspection ConstantConditions
        String theApi = netUtils.serverUrl()+"/v1_1/folders/"+folderID+"/files?addFields=exif,id3&offset="+offset+"&limit=20&locale=en-US";
        String oAuth = netUtils.oauth(theApi);
        TreeMap<String, String> param = netUtils.params();
        param.put("X-Client-Version",preference.getXclient());
        param.put("Authorization", oAuth);
        OkHttpClient.Builder client = netUtils.builder();
        client.addInterceptor(new DcInterceptorNett(param));
        DdNetInterface rest = netUtils.retrofit(netUtils.serverUrl(), client).create(DdNetInterface.class);
        rest.fourApi(theApi).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                onLoading = false;
                // Both flags are cleared first, so an empty or unreadable reply ends paging.
                loadmore = false;
                boolean anError = true;
                try {
                    String content = netUtils.getBody(response);
                    if (content!=null && !content.isEmpty()){
                        JSONObject jsonObject = new JSONObject(content.trim());
                        if (jUtil.has(jsonObject, "files")){
                            JSONArray jsonArray = jsonObject.getJSONArray("files");
                            if (jsonArray.length()>0){
                                anError = false;
                                // Any non-empty page allows another request, even a short page;
                                // the next request then returns no files and paging stops. A
                                // folder of 25 files is fetched at offsets 0, 20 and 40, and the
                                // last reply comes back empty.
                                offset+=20;loadmore = true;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject item = jsonArray.getJSONObject(i);
                                    // Entries without "id" are skipped, but offset has already
                                    // moved past them.
                                    if (jUtil.has(item, "id")){
                                        adapterFolder.add(item, item.getString("id"));
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e){ e.printStackTrace(); }
                if (anError) loadmore = false;
            }
            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // A failed request ends paging for this screen; no retry is scheduled.
                progressBar.setVisibility(View.GONE);
                onLoading = false;
                loadmore = false;
            }
        });
    }

    /**
     * My Option Item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        //noinspection SimplifiableIfStatement
        switch (menuItem.getItemId()){
            // The activity finishes here only when showInterstitial returns false; otherwise it
            // stays open.
            case android.R.id.home: if (!adSaktis.showInterstitial()){finish();overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);} return true;
            default: return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * On Back Pressed
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back closes the screen only when no interstitial
        // is shown.
        if (!adSaktis.showInterstitial()){finish();overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);}
    }

}
