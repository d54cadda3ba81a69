package com.dalnetor.download.free.lagu.d;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import org.json.JSONObject;

/**
 * The app's settings in SharedPreferences: values kept from the config JSON, the locale, the
 * OAuth token and the download folder.
 */
public class DbAturan {

    private final SharedPreferences aturan;

    public DbAturan(Context context) {
        aturan = context.getSharedPreferences(context.getPackageName() + "_aturan", Context.MODE_PRIVATE);
    }

    // Keeps the client version, ghost flag, consumer key and secret. email and pwd are decrypted
    // by the caller and are not kept.
    public void configuration(JSONObject object) {
        aturan.edit()
                .putString("xclient", object.optString("xclient", ""))
                .putBoolean("ghost", object.optBoolean("ghost", false))
                .putString("key", object.optString("key", ""))
                .putString("vect", object.optString("vect", ""))
                .apply();
    }

    public String getXclient() {
        return aturan.getString("xclient", "");
    }

    public boolean isGhost() {
        return aturan.getBoolean("ghost", false);
    }

    // consumer key and secret (for the oauth header)
    public String getKey() {
        return aturan.getString("key", "");
    }

    public String getVect() {
        return aturan.getString("vect", "");
    }

    public void updateLocal(String local) {
        aturan.edit().putString("local", local).apply();
    }

    public String getLocal() {
        return aturan.getString("local", "en");
    }

    // token and token secret from /oauth/token
    public void updateToken(String token, String secret) {
        aturan.edit().putString("token", token).putString("tokenSecret", secret).apply();
    }

    public String getToken() {
        return aturan.getString("token", "");
    }

    public String getTokenSecret() {
        return aturan.getString("tokenSecret", "");
    }

    // download folder; the public Music folder until one is chosen
    public String getSavePath() {
        String path = aturan.getString("savePath", "");
        if (path.isEmpty())
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
        return path;
    }

    public void setSavePath(String path) {
        aturan.edit().putString("savePath", path).apply();
    }

    // tree uri picked with ACTION_OPEN_DOCUMENT_TREE, "" when none
    public String getTreeUri() {
        return aturan.getString("treeUri", "");
    }

    public void setTreeUri(String treeUri) {
        aturan.edit().putString("treeUri", treeUri).apply();
    }

}
