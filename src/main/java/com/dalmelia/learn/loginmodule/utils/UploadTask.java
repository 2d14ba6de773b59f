/*
 * Sends a user's avatar file as a multipart POST on a background thread and returns the server's
 * reply text to a listener. doInBackground reads the five execute arguments by position, checks
 * that the file exists, and runs the call synchronously on the client shared with MyOkHttpUtils.
 * Every failure becomes RESULT_ERROR, which onPostExecute passes to the listener on the UI thread
 * like any other reply.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads the avatar picture as a multipart form: execute(user_id, url, local file path, device_id,
 * token). The listener gets the reply's text on the main thread, or "error" when the upload failed.
 */
public class UploadTask extends AsyncTask<Object, Void, String> {

    private static final String TAG = "UploadTask";
    public static final String RESULT_ERROR = "error";
    private static final MediaType JPEG = MediaType.parse("image/jpeg");

    private final Context mContext;
    private final OnUploadTaskCompleteListener mListener;

    public UploadTask(Context context, OnUploadTaskCompleteListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        try {
            // String.valueOf turns a null argument into the text "null", which is then sent as
            // that field. Fewer than five arguments throw, and the catch below turns that into
            // RESULT_ERROR.
            String userId = String.valueOf(params[0]);
            String url = String.valueOf(params[1]);
            File file = new File(String.valueOf(params[2]));
            String deviceId = String.valueOf(params[3]);
            String token = String.valueOf(params[4]);
            if (!file.isFile()) {
                Log.e(TAG, "no picture at " + file);
                return RESULT_ERROR;
            }
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", userId)
                    .addFormDataPart("device_id", deviceId)
                    .addFormDataPart("token", token)
                    .addFormDataPart("avatar", file.getName(), RequestBody.create(JPEG, file))
                    .build();
            Request request = new Request.Builder().url(url).post(body).build();
            // execute() blocks, which is acceptable here because doInBackground runs off the main
            // thread.
            Response response = MyOkHttpUtils.getInstance().getClient().newCall(request).execute();
            try {
                // A non-2xx status and a missing body both count as failure; only the body text of
                // a successful reply is handed on.
                if (!response.isSuccessful() || response.body() == null) {
                    return RESULT_ERROR;
                }
                return response.body().string();
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "upload failed: " + e);
            return RESULT_ERROR;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (mListener != null) {
            // The listener is never given null, because a null result is replaced with
            // RESULT_ERROR.
            mListener.onComplete(result == null ? RESULT_ERROR : result);
        }
    }

    public interface OnUploadTaskCompleteListener {
        void onComplete(String strResult);
    }
}
