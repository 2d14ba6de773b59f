/*
 * Stores one avatar address in private shared preferences and reads it back wrapped in a holder
 * object.
 */
package com.dalmelia.learn.loginmodule.userdata;

import android.content.Context;

import com.dalmelia.learn.loginmodule.utils.MyConstant;

/**
 * Remembers which avatar address the stored avatar picture was downloaded from (its hash).
 */
public class LocationPhotoUrl {

    private static final String PREF_NAME = "lm_photo";

    public static OldPhotoUrlData getLocationPhoto(Context context) {
        OldPhotoUrlData data = new OldPhotoUrlData();
        // Null, not "", when nothing has been stored yet, so callers can tell "never downloaded"
        // from an empty value.
        data.locationPhoto = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(MyConstant.PHOTO_URL, null);
        return data;
    }

    public static boolean setLocationPhoto(Context context, String photoUrl) {
        // commit writes synchronously and returns whether the write succeeded, so a true result
        // means the value is on disk.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(MyConstant.PHOTO_URL, photoUrl).commit();
    }

    public static class OldPhotoUrlData {
        public String locationPhoto;
    }
}
