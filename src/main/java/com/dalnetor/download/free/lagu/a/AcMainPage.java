/*
 * Main screen: a navigation drawer plus a list of mp3 files sorted by monthly downloads, loaded
 * from the server in pages of 20. When online, onCreate builds the drawer menu from resource
 * arrays, sets up the ads and the adapter, and loads the first page with getData. Unless
 * preferences.isGhost() is true, it also adds a scroll listener that asks for further pages.
 * getData and the listener share offset, loadmore and onLoading to step through pages without
 * overlapping requests. The search action and the drawer items open other screens, and back
 * toggles the drawer instead of leaving.
 */
package com.dalnetor.download.free.lagu.a;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.b.BeMusicAdapter;
import com.dalnetor.download.free.lagu.c.CbJsonMod;
import com.dalnetor.download.free.lagu.c.CcNetMod;
import com.dalnetor.download.free.lagu.d.DbAturan;
import com.dalnetor.download.free.lagu.d.DcInterceptorNett;
import com.dalnetor.download.free.lagu.d.DdNetInterface;
import com.dalnetor.download.free.lagu.d.DeNyeting;
import com.dalnetor.download.free.lagu.e.EaDownloadMpthree;
import com.dalnetor.download.free.lagu.e.EdSaveDataBase;
import com.dalnetor.download.free.lagu.e.EhSavingServices;
import com.dalnetor.download.free.lagu.g.GaUtamaPlaylist;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AcMainPage extends AaActiHead {

    /**
     * Offset of the next page to request; it grows by 20 only while totalCount reports more items.
     */
    private int offset        = 0;
    private boolean loadmore  = false;
    private boolean onLoading = false;

    private Context context;
    private Resources resources;
    private DrawerLayout drawerLayout;
    private DbAturan preferences;
    private CircularProgressBar progressBar;
    private LinearLayoutManager linearLayoutManager;
    private BeMusicAdapter adapterMusic;
    private EdSaveDataBase downloadDB;
    private CbJsonMod jUtil;
    private CcNetMod netUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mmain_page);

        context = this;
        resources = getResources();
        netUtils = new CcNetMod(this);
        jUtil = new CbJsonMod();
        preferences = new DbAturan(this);
        downloadDB = new EdSaveDataBase(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.s6_app_title));
        setSupportActionBar(toolbar);

        View connection = findViewById(R.id.connection);
        LinearLayout adview = findViewById(R.id.adview);
        drawerLayout = findViewById(R.id.drawerLayout);
        progressBar = findViewById(R.id.progressBar);
        NavigationView navigation = findViewById(R.id.navigationView);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // When offline, only the connection view is shown. No menu items, adapter or data load are
        // set up.
        if (!netUtils.isOnline()){

            connection.setVisibility(View.VISIBLE);

        } else {

            adSaktis.smartBanner(adview);
            adSaktis.getInterstitial();

            Menu menu = navigation.getMenu();
            String[] item = resources.getStringArray(R.array.a_menu_title);
            TypedArray icon = resources.obtainTypedArray(R.array.b_menu_icon);
            // Each item gets an id and an order equal to its index. The switch below maps ids 0 to
            // 4 to screens, so the titles array order must match it. A missing icon entry yields
            // -1.
            for (int i = 0; i < item.length; i++) {
                menu.add(Menu.NONE, i, i, item[i]).setIcon(icon.getResourceId(i,-1));
            }
            // A TypedArray must be recycled once its values have been read.
            icon.recycle();

            // Navigation drawer toggle
            ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.rc1_buka_drawer, R.string.w3c_tutup_drawer){
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }
            };
            // syncState makes the toolbar's drawer indicator match the drawer's current open or
            // closed state.
            actionBarDrawerToggle.syncState();

            navigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    Intent intent = null;

                    switch (item.getItemId()){

                        // Downloads
                        case 0: intent = new Intent(context, EaDownloadMpthree.class); break;

                        // Playlists
                        case 1: intent = new Intent(context, GaUtamaPlaylist.class); break;

                        // Settings
                        case 2: intent = new Intent(context, DeNyeting.class); break;

                        // Promote
                        case 3: intent = new Intent(context, AgPromote.class); break;

                        // Exit
                        case 4:
                            // Exit runs only when no interstitial is shown; otherwise the tap just
                            // closes the drawer.
                            if (!adSaktis.showInterstitial()){
                                // stop saving service
                                if (downloadDB.count()>0){
                                    // Each listed file ID gets its own DOWNLOAD_STOP start command
                                    // to the saving service before the app exits.
                                    for (String fileID : downloadDB.stopList()) {
                                        Intent serviceIntent = new Intent(context, EhSavingServices.class);
                                        serviceIntent.setAction(EhSavingServices.DOWNLOAD_STOP);
                                        serviceIntent.putExtra("fileID", fileID);
                                        context.startService(serviceIntent);
                                    }
                                }
                                // exit
                                exit();
                            }
                            break;

                    }

                    // A chosen screen opens only when showInterstitial returns false; if an ad is
                    // shown, that tap does not open the screen.
                    if (intent!=null){
                        if (!adSaktis.showInterstitial()){
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    }

                    // The drawer closes for every item, including Exit and ids the switch does not
                    // handle.
                    drawerLayout.closeDrawers();
                    return true;
                }
            });

            adapterMusic = new BeMusicAdapter(this, adSaktis);
            recyclerView.setAdapter(adapterMusic);
            getData();

            // In ghost mode no scroll listener is added, so only the first page is ever loaded.
            if (!preferences.isGhost()) {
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
                            // Same end test as the folder screen. For example, first item 15 with
                            // 5 visible and 20 in total gives 21 >= 20, which requests the next
                            // page.
                            if ((firstItem+visibleCount+1)>=totalCount){
                                if (loadmore && !onLoading){
                                    getData();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Requests one page of files at the current offset. Unlike the folder screen, it sends a
     * User-Agent header and no OAuth signature.
     */
    private void getData(){
        progressBar.setVisibility(View.VISIBLE);
        onLoading = true;

        // Ghost mode appends a fixed query from resources; otherwise no query is sent.
        String keyword = (preferences.isGhost()) ? "&query="+resources.getString(R.string.kf_query_admin) : "";
        String theApi  = netUtils.serverUrl()+"/web/rest/v1_2/files?category=1&sort=downloads_monthly,desc&view=web&limit=20&type=mp3&offset="+offset+"&locale="+preferences.getLocal()+keyword;
        TreeMap<String, String> param = netUtils.params();
        param.put("User-Agent", netUtils.ua());
        OkHttpClient.Builder client = netUtils.builder();
        client.addInterceptor(new DcInterceptorNett(param));
        DdNetInterface rest = netUtils.retrofit(netUtils.serverUrl(), client).create(DdNetInterface.class);
        rest.fourApi(theApi).enqueue(new Callback<String>() {

            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                // Both flags are cleared first. Paging resumes only if the items list is non-empty
                // and totalCount exceeds the items had so far.
                onLoading = false;loadmore = false;
                try {
                    String content = netUtils.getBody(response);
                    if (content!=null && !content.isEmpty()) {
                        JSONObject jsonObject = new JSONObject(content.trim());
                        if (jUtil.has(jsonObject, "items")) {

                            JSONArray jsonArray = jsonObject.getJSONArray("items");
                            if (jsonArray.length()>0){

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject item = jsonArray.getJSONObject(i);
                                    // Items without "fileId" are skipped but still count toward
                                    // offset + length in the totalCount check.
                                    if (jUtil.has(item, "fileId")){
                                        adapterMusic.add(item, item.getString("fileId"));
                                    }
                                }

                                // Load more ?
                                if (jUtil.has(jsonObject, "totalCount")){
                                    // The check uses the items had so far. With totalCount 40,
                                    // pages are requested at 0 and 20 only.
                                    if (jsonObject.getInt("totalCount")>offset+jsonArray.length()){
                                        loadmore = true;
                                        offset+=20;
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                // loadmore is left as it was. After a failed later page, the next idle scroll near
                // the end retries the same offset.
                onLoading = false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search action starts AiSearch with the typed "query".
        getMenuInflater().inflate(R.menu.bmenu_search, menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Returning true marks the submit as handled here.
            @Override public boolean onQueryTextSubmit(String query) { startActivity(new Intent(context, AiSearch.class).putExtra("query", query)); return true; }
            @Override public boolean onQueryTextChange(String newText) { return false; }
        });
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back never finishes this screen; it only opens or closes the drawer, so the drawer's
        // Exit item is the way out.
        if (drawerLayout.isDrawerOpen(Gravity.START)){
            drawerLayout.closeDrawers();
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }


}
