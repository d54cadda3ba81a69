package com.dalnetor.download.free.lagu.b;

import android.app.Activity;

import com.dalnetor.download.free.lagu.d.DaAdmobAd;

import org.json.JSONObject;

/**
 * Lists API file objects (AbFolder4shared, the music tab of AiSearch): the rows of BeMusicAdapter
 * without the folder button. File objects carry no previewUrl, so the player asks the server's
 * preview.
 */
public class BaFolderAdapter extends BeMusicAdapter {

    public BaFolderAdapter(Activity activity, DaAdmobAd adSakti) {
        super(activity, adSakti);
    }

    @Override
    public void add(JSONObject item, String id) {
        tambah(item, id, "");
    }
}
