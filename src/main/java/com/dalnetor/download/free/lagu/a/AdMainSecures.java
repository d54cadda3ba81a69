/*
 * Thin wrapper over native methods. It loads the bundled native library when the class is first
 * initialised and forwards each call with the stored Context and the api_key string resource.
 */
package com.dalnetor.download.free.lagu.a;

import android.content.Context;

import com.dalnetor.download.free.R;

public class AdMainSecures {

    static { System.loadLibrary("4shared"); }
    /**
     * Read once in the constructor and passed to every native call except ads.
     */
    private final String keysakti;
    private final Context context;

    public AdMainSecures(Context context) {
        this.context   = context;
        this.keysakti = context.getResources().getString(R.string.api_key);
    }

    public String ads(String json){
        return ads(context, json);
    }

    public boolean devSakti(){
        return devSakti(context, keysakti);
    }

    public String decrypt(String hash){
        return decrypt(context, keysakti, hash);
    }

    public String sign(String url){
        return sign(context, url, keysakti);
    }

    /**
     * Arguments are passed through in order after the context and key.
     */
    public String oauth(String method, String url, String key, String vect, String oauth, String open, String refresh){
        return oauth(context, keysakti, method, url, key, vect, oauth, open, refresh);
    }

    private native String ads(Context context, String json);
    private native boolean devSakti(Context context, String apiKey);
    private native String oauth(Context ctx, String apiKey, String method, String url, String key, String vect, String oauth, String open, String refresh);
    private native String decrypt(Context context, String apiKey, String hash);
    /**
     * Unlike the other native methods, sign takes the key last.
     */
    private native String sign(Context ctx, String url, String apiKey);

}
