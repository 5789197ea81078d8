package com.zenravex.core;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The one HTTP client of the SDK. When ZenraVex.settings.serverUrl is set, every request goes to
 * that base instead, keeping its path.
 */
public final class HttpClients {

    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    public static final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
        final Request request = chain.request();
        if (ZenraVex.settings.serverUrl == null) {
            return chain.proceed(request);
        }
        final HttpUrl base = HttpUrl.get(ZenraVex.settings.serverUrl);
        final HttpUrl url = request.url().newBuilder()
                .scheme(base.scheme()).host(base.host()).port(base.port()).build();
        return chain.proceed(request.newBuilder().url(url).build());
    }).build();

    // Gives "name":"value", with a trailing comma when comma is true.
    public static String jsonField(final String name, final String value, final boolean comma) {
        return "\"" + name + "\":\"" + value + "\"" + (comma ? "," : "");
    }
}
