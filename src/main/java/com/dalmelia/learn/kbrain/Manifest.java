package com.dalmelia.learn.kbrain;

/** Accessor for field of app manifest.
 */
public final class Manifest {

    // Declare all the permission strings that are used by classes in
    // our module.
    public static final class permission {
        public static final String WRITE_MEDIA_STORAGE = "android.permission.WRITE_MEDIA_STORAGE";
    }

}
