/*
 * Builds form POST and GET requests, runs them on one shared OkHttpClient's dispatcher, and parses
 * each reply body as JSON into the caller's class. postByQueue and getByEnqueue only build the
 * Request and hand it to enqueue, which reads the reply. Every outcome reaches the caller through
 * postFail or a getText posted to the main looper's Handler, so callbacks may touch views. The
 * singleton is created lazily under the class lock, and UploadTask reuses its client through
 * getClient.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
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
 * The account screens' HTTP helper: form POSTs and GETs on okhttp's queue, the JSON reply read by
 * Gson into the class given, the answer handed back on the main thread (fail() on a network error, an
 * HTTP error or a reply that is no such JSON).
 */
public class MyOkHttpUtils {

    private static final String TAG = "MyOkHttpUtils";
    /**
     * Created lazily by getInstance, which is synchronized so that two threads cannot build two
     * clients.
     */
    private static MyOkHttpUtils sInstance;

    private final OkHttpClient mClient;
    private final Handler mMainHandler;
    private final Gson mGson = new Gson();

    private MyOkHttpUtils() {
        mClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
        // Bound to the main looper, so callbacks run on the UI thread even though okhttp calls
        // onFailure and onResponse on its own threads.
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized MyOkHttpUtils getInstance() {
        if (sInstance == null) {
            sInstance = new MyOkHttpUtils();
        }
        return sInstance;
    }

    public OkHttpClient getClient() {
        return mClient;
    }

    /**
     * Posts the params as a form to url; the reply is read into clazz.
     */
    public <T> void postByQueue(Context context, String url, HashMap<String, String> params, Class<T> clazz,
                                GetTextCallback<T> callback) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Entries with a null key are dropped and a null value is sent as an empty field,
                // since FormBody.Builder.add takes no nulls.
                if (e.getKey() != null) {
                    form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
                }
            }
        }
        Request request;
        try {
            request = new Request.Builder().url(url).post(form.build()).build();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "bad url " + url, e);
            postFail(callback);
            return;
        }
        enqueue(request, clazz, callback);
    }

    /**
     * GETs url; the reply is read into clazz.
     */
    public <T> void getByEnqueue(Context context, String url, Class<T> clazz, GetTextCallback<T> callback) {
        Request request;
        try {
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "bad url " + url, e);
            postFail(callback);
            return;
        }
        enqueue(request, clazz, callback);
    }

    private <T> void enqueue(final Request request, final Class<T> clazz, final GetTextCallback<T> callback) {
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, request.url() + " failed: " + e);
                postFail(callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // result stays null after an HTTP error status, an unreadable body or a parse
                // error, and each of these ends in fail(). Gson also returns null for an empty
                // body, so an empty 200 reply counts as a failure too.
                T result = null;
                try {
                    ResponseBody body = response.body();
                    String text = body == null ? "" : body.string();
                    if (response.isSuccessful()) {
                        result = mGson.fromJson(text, clazz);
                    } else {
                        Log.e(TAG, request.url() + " answered HTTP " + response.code());
                    }
                } catch (Exception e) {
                    Log.e(TAG, request.url() + " reply unreadable: " + e);
                } finally {
                    // Closing in finally frees the connection even when string() or Gson throws.
                    response.close();
                }
                if (result == null) {
                    postFail(callback);
                } else {
                    final T value = result;
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // callback may be null; the request still runs and only the answer is
                            // dropped.
                            if (callback != null) {
                                callback.getText(value);
                            }
                        }
                    });
                }
            }
        });
    }

    private <T> void postFail(final GetTextCallback<T> callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.fail();
                }
            }
        });
    }

    /**
     * When the callback is not null, exactly one of getText and fail is called per request, always
     * on the main thread.
     */
    public interface GetTextCallback<T> {
        void getText(T result);

        void fail();
    }
}
