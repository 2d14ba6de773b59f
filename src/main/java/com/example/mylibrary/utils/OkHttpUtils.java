/*
 * Sends GET and form-encoded POST requests through one lazily created client with 10 s connect and
 * 15 s read/write timeouts, and reports each outcome on the main looper. get and post only build
 * the request, and enqueue runs it asynchronously and reads the whole body. It then picks one of
 * three callbacks: onFailure when no response arrived or the URL was rejected, onError for a
 * non-2xx status, a body read error or a Gson parse error, and onSuccess with the parsed object
 * otherwise. A null callback makes every outcome silent.
 */
package com.example.mylibrary.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * GET and form POST over one shared OkHttpClient. The body of a successful answer is parsed by Gson
 * into the class given; the callback is always called on the main thread.
 */
public class OkHttpUtils {
    private static OkHttpUtils instance;

    private final OkHttpClient client;
    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OkHttpUtils() {
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    /**
     * synchronized, so concurrent first calls still create one instance and one client.
     */
    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    public <T> void get(String url, Class<T> clazz, OkHttpStopCallback<T> callback) {
        Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException for a URL it cannot parse. That
            // is reported as onFailure with a null request rather than thrown to the caller.
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            deliverFailure(null, e, callback);
            return;
        }
        enqueue(request, clazz, callback);
    }

    /** Posts params as an application/x-www-form-urlencoded body; null values are sent empty. */
    public <T> void post(String url, Map<String, String> params, Class<T> clazz, OkHttpStopCallback<T> callback) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null) {
                    form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            }
        }
        Request request;
        try {
            request = new Request.Builder().url(url).post(form.build()).build();
        } catch (IllegalArgumentException e) {
            deliverFailure(null, e, callback);
            return;
        }
        enqueue(request, clazz, callback);
    }

    private <T> void enqueue(final Request request, final Class<T> clazz, final OkHttpStopCallback<T> callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls this on its own thread, so delivery goes through the main handler.
                deliverFailure(request, e, callback);
            }

            @Override
            public void onResponse(Call call, final Response response) {
                String body = null;
                Exception error = null;
                try {
                    ResponseBody responseBody = response.body();
                    // string() reads the whole body into memory. The response is closed in finally
                    // whether or not that read failed, so the Response handed to callbacks has no
                    // readable body left, only its code and headers.
                    body = responseBody == null ? null : responseBody.string();
                } catch (IOException e) {
                    error = e;
                } finally {
                    response.close();
                }
                // A read error wins over a good status. E.g. a 404 with a readable body still goes
                // to onError with code 404 and a null exception.
                if (error != null || !response.isSuccessful()) {
                    deliverError(response, response.code(), error, callback);
                    return;
                }
                final T result;
                try {
                    // Gson returns null for a null or empty body, so such a 2xx answer reaches
                    // onSuccess with a null result.
                    result = gson.fromJson(body, clazz);
                } catch (RuntimeException e) {
                    deliverError(response, response.code(), e, callback);
                    return;
                }
                if (callback == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(response, result);
                    }
                });
            }
        });
    }

    private <T> void deliverFailure(final Request request, final Exception e, final OkHttpStopCallback<T> callback) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(request, e);
            }
        });
    }

    private <T> void deliverError(final Response response, final int code, final Exception e,
                                  final OkHttpStopCallback<T> callback) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(response, code, e);
            }
        });
    }
}
