package com.dalnetor.download.free.lagu.d;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp interceptor that puts each entry of the map on the request as a header.
 */
public class DcInterceptorNett implements Interceptor {

    private final TreeMap<String, String> params;

    public DcInterceptorNett(TreeMap<String, String> params) {
        this.params = params;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet())
            builder.header(entry.getKey(), entry.getValue());
        return chain.proceed(builder.build());
    }

}
