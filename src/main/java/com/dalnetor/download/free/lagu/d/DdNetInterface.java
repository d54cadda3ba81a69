package com.dalnetor.download.free.lagu.d;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit calls. fourApi and image take a full url; the others are relative to the base url.
 */
public interface DdNetInterface {

    @GET
    Call<String> fourApi(@Url String url);

    // API server: answers "PONG"
    @GET("checkServer")
    Call<String> checkServer();

    // config server: signed config JSON
    @GET("appConfig")
    Call<String> appConfig(@Query("sign") String secureKey, @Query("time") String timestamp);

    // config server: JSON array of promoted apps
    @GET("promote")
    Call<String> promote();

    @GET
    Call<ResponseBody> image(@Url String url);

}
