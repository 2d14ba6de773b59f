package com.example.mylibrary.utils;

import android.util.Log;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Result of an {@link OkHttpUtils} request, called on the main thread.
 * onSuccess gets the body parsed into the class asked for; onFailure means no answer came
 * (network); onError means the server answered with an error status or a body that does not parse.
 */
public abstract class OkHttpStopCallback<T> {
    private static final String TAG = "OkHttpUtils";

    public abstract void onSuccess(Response response, T t);

    public void onFailure(Request request, Exception e) {
        Log.w(TAG, "request failed: " + (request == null ? "" : request.url()) + " " + e);
    }

    public void onError(Response response, int code, Exception e) {
        Log.w(TAG, "request error " + code + ": " + (response == null ? "" : response.request().url())
                + (e == null ? "" : " " + e));
    }
}
