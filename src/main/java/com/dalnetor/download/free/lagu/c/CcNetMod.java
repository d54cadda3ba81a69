package com.dalnetor.download.free.lagu.c;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.a.AdMainSecures;
import com.dalnetor.download.free.lagu.d.DbAturan;

import java.io.IOException;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Network helpers shared by the screens: connectivity, server urls (from settings.xml), OkHttp and
 * Retrofit set-up, and the OAuth header built with the stored token.
 */
public class CcNetMod {

    private final Context context;
    private final DbAturan aturan;

    public CcNetMod(Context context) {
        this.context = context;
        this.aturan = new DbAturan(context);
    }

    public boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // API server, no trailing slash: callers add "/v1_1/..."
    public String serverUrl() {
        return context.getString(R.string.server_url);
    }

    // config server, used as a Retrofit base url
    public String configUrl() {
        return context.getString(R.string.config_url);
    }

    // a new, empty map of request headers
    public TreeMap<String, String> params() {
        return new TreeMap<>();
    }

    public String ua() {
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ") AppleWebKit/537.36"
                + " (KHTML, like Gecko) Chrome/70.0.3538.110 Mobile Safari/537.36";
    }

    public OkHttpClient.Builder builder() {
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);
    }

    public Retrofit retrofit(String baseUrl, OkHttpClient.Builder builder) {
        // Retrofit wants a base url ending with "/"
        if (!baseUrl.endsWith("/")) baseUrl += "/";
        // callbacks run on the main thread, as Retrofit does on a device (the callers touch views)
        final Handler handler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(builder.build())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }

    // The body when successful, else the error body (callers read "message" and "code" from it).
    // null when there is no body or it can't be read.
    public String getBody(Response<String> response) {
        try {
            if (response.isSuccessful()) return response.body();
            ResponseBody error = response.errorBody();
            return error != null ? error.string() : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Authorization header value for a GET of url, signed with the config's consumer key and
    // secret and the token from /oauth/token ("" before sign-in)
    public String oauth(String url) {
        String refresh = String.valueOf(System.currentTimeMillis() / 1000L);
        return new AdMainSecures(context).oauth("GET", url, aturan.getKey(), aturan.getVect(),
                aturan.getToken(), aturan.getTokenSecret(), refresh);
    }

}
