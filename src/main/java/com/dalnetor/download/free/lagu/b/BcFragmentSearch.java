package com.dalnetor.download.free.lagu.b;

import com.dalnetor.download.free.lagu.d.DaAdmobAd;

import java.util.TreeMap;

/**
 * AiSearch's music tab: the signed music search for the "query" argument, 20 per request, listed
 * with BaFolderAdapter; paging as in BbFragmentGSearch.
 */
public class BcFragmentSearch extends BbFragmentGSearch {

    public BcFragmentSearch() {
        listKey = "files";
        idKey = "id";
    }

    @Override
    protected BeMusicAdapter adapter(DaAdmobAd adSakti) {
        return new BaFolderAdapter(getActivity(), adSakti);
    }

    @Override
    protected String api(int offset) {
        return netUtils.serverUrl()+"/v1_2/files?query="+keyword+"&category=music&offset="+offset+"&limit=20&locale=en-US";
    }

    @Override
    protected TreeMap<String, String> headers(String theApi) {
        TreeMap<String, String> param = netUtils.params();
        param.put("X-Client-Version",preferences.getXclient());
        param.put("Authorization", netUtils.oauth(theApi));
        return param;
    }
}
