/*
 * Loads search results page by page into a RecyclerView adapter. onCreateView encodes the query,
 * builds the adapter through adapter() and requests the first page with getData(). A scroll
 * listener calls getData() again once the list is scrolled near its end. getData() builds the url
 * with api(offset) and the headers with headers(url), then sends the request through Retrofit. On
 * the main thread it adds each item that holds idKey, and it advances offset and loadmore only
 * while totalCount shows that more items remain. Subclasses change listKey, idKey, adapter(),
 * api() and headers() to serve another endpoint with the same paging.
 */
package com.dalnetor.download.free.lagu.b;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.a.AaActiHead;
import com.dalnetor.download.free.lagu.c.CbJsonMod;
import com.dalnetor.download.free.lagu.c.CcNetMod;
import com.dalnetor.download.free.lagu.d.DaAdmobAd;
import com.dalnetor.download.free.lagu.d.DbAturan;
import com.dalnetor.download.free.lagu.d.DcInterceptorNett;
import com.dalnetor.download.free.lagu.d.DdNetInterface;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * AiSearch's relevance tab: the web-REST file search for the "query" argument, 20 per request,
 * listed with BeMusicAdapter.
 */
public class BbFragmentGSearch extends Fragment {

    /**
     * Offset of the next page to ask for; it grows by 20 after each page that leaves more items.
     */
    private int offset        = 0;
    /**
     * True only after a page showed that more items remain; while it is false the scroll listener
     * loads nothing.
     */
    private boolean loadmore  = false;
    /**
     * True while a request is in flight, so a second idle scroll event can't request the same page
     * twice.
     */
    private boolean onLoading = false;

    protected String keyword;
    private DaAdmobAd adSakti;
    protected DbAturan preferences;
    private CbJsonMod jUtil;
    protected CcNetMod netUtils;
    private CircularProgressBar progressBar;
    private LinearLayoutManager linearLayoutManager;
    private BeMusicAdapter adapterMusic;
    // the list's key in the answer and the id's key in each item
    protected String listKey = "items", idKey = "fileId";

    /**
     * Sets the ad helper the adapter will use; when this is not called, onCreateView falls back to
     * the hosting activity's helper, so the host must be an AaActiHead.
     */
    public void setData(DaAdmobAd adSakti) {
        this.adSakti = adSakti;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bfragment_search, container, false);

        netUtils = new CcNetMod(getActivity());
        jUtil = new CbJsonMod();
        preferences = new DbAturan(getActivity());

        // The keyword goes into the url; a space becomes %20.
        try {
            // getArguments() must hold a bundle; a missing "query" gives an empty keyword. For
            // example "rock & roll" encodes to "rock+%26+roll" and then becomes
            // "rock%20%26%20roll", while a literal "+" in the query is already "%2B" and is left
            // alone.
            keyword = URLEncoder.encode(getArguments().getString("query", ""), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        progressBar = view.findViewById(R.id.progressBar);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // a tab the fragment manager restored has not had setData: it takes its screen's ads
        if (adSakti == null) adSakti = ((AaActiHead) getActivity()).adSaktis;
        // adapter() is called only after netUtils, preferences and adSakti are set, so an override
        // can use them.
        adapterMusic = adapter(adSakti);
        recyclerView.setAdapter(adapterMusic);
        // The first page (offset 0) is requested at once; later pages come only from the scroll
        // listener.
        getData();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState==RecyclerView.SCROLL_STATE_IDLE){
                    int visibleCount = linearLayoutManager.getChildCount();
                    int totalCount = linearLayoutManager.getItemCount();
                    int firstItem = linearLayoutManager.findFirstVisibleItemPosition();
                    // Fires when the last item is at most one row past the visible ones: with 20
                    // items, first visible 12 and 7 on screen, 12+7+1=20 ≥ 20, so the next page
                    // loads.
                    if ((firstItem+visibleCount+1)>=totalCount){
                        if (loadmore && !onLoading){
                            getData();
                        }
                    }
                }
            }
        });
        return view;
    }

    protected BeMusicAdapter adapter(DaAdmobAd adSakti) {
        return new BeMusicAdapter(getActivity(), adSakti);
    }

    /**
     * The keyword arrives already encoded; the locale is the stored setting, "en" by default.
     */
    protected String api(int offset) {
        return netUtils.serverUrl()+"/web/rest/v1_2/files?query="+keyword+"&view=web&limit=20&type=mp3&offset="+offset+"&locale="+preferences.getLocal();
    }

    /**
     * Takes the url so that an override can sign it (BcFragmentSearch builds its Authorization
     * value from it); this version only sends a browser User-Agent.
     */
    protected TreeMap<String, String> headers(String theApi) {
        TreeMap<String, String> param = netUtils.params();
        param.put("User-Agent", netUtils.ua());
        return param;
    }

    private void getData(){
        progressBar.setVisibility(View.VISIBLE);
        onLoading = true;

        String theApi = api(offset);
        TreeMap<String, String> param = headers(theApi);
        OkHttpClient.Builder client = netUtils.builder();
        // A fresh client is built for each request and carries this request's header map through
        // DcInterceptorNett.
        client.addInterceptor(new DcInterceptorNett(param));
        // The base url is the server, and fourApi receives the full url built by api().
        DdNetInterface rest = netUtils.retrofit(netUtils.serverUrl(), client).create(DdNetInterface.class);
        rest.fourApi(theApi).enqueue(new Callback<String>() {

            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                // loadmore is cleared before parsing, so a page that fails to parse, is empty or
                // lacks totalCount ends paging.
                onLoading = false;loadmore = false;
                try {
                    // getBody may return an error body; when that has no listKey, nothing is
                    // added.
                    String content = netUtils.getBody(response);
                    if (content!=null && !content.isEmpty()) {
                        JSONObject jsonObject = new JSONObject(content.trim());
                        if (jUtil.has(jsonObject, listKey)) {

                            JSONArray jsonArray = jsonObject.getJSONArray(listKey);
                            if (jsonArray.length()>0){

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject item = jsonArray.getJSONObject(i);
                                    if (jUtil.has(item, idKey)){
                                        // Items without idKey are skipped, and items are not
                                        // checked for duplicates across pages.
                                        adapterMusic.add(item, item.getString(idKey));
                                    }
                                }

                                // Load more ? only while totalCount is larger than the items had
                                // so far (this page's offset plus its length).
                                if (jUtil.has(jsonObject, "totalCount")){
                                    // With totalCount 45: after offset 0 brings 20 items, 45>20,
                                    // so offset becomes 20; after the next 20, 45>40, so offset
                                    // becomes 40; the last 5 give 45>45, which is false, so paging
                                    // stops.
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
                // loadmore and offset keep their values, so when more pages were expected, the
                // next idle scroll at the end retries the same offset.
                onLoading = false;
            }
        });
    }
}
