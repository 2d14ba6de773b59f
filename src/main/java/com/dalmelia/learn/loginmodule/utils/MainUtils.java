/*
 * Small UI helpers for the login screens. They check whether a file exists, switch a password
 * field between masked and plain text along with its eye icon, and enable a button only when every
 * given input string is non-empty.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalmelia.learn.loginmodule.R;

import java.io.File;

public class MainUtils {

    public static boolean testPhotoExist(String path){
        File file=new File(path);
        return file.exists();
    }
    public  static void setEdittextShowHide(EditText editText, ImageView imShowHide, boolean state) {
        // true shows the text in plain form with the open-eye icon; false masks it and shows the
        // closed-eye icon.
        if (state) {
            editText.setTransformationMethod(HideReturnsTransformationMethod
                    .getInstance());
            imShowHide.setImageResource(R.drawable.lm_eye_open);
        } else {
            editText.setTransformationMethod(PasswordTransformationMethod
                    .getInstance());
            imShowHide.setImageResource(R.drawable.lm_eye_close);
        }
    }

    public static void testBtnsSatetwo(String str1, String str2,
                                        Button btn) {
        // Each argument must be non-null, since equals is called on it. For example, "abc" and ""
        // disable the button, while "abc" and "1" enable it.
        if (str1.equals("") || str2.equals("")) {
            btn.setEnabled(false);
        } else {
            btn.setEnabled(true);
        }
    }
    public static void testBtnsSatethree(String str1, String str2, String str3,
                                          Button btn) {
        if (str1.equals("") || str2.equals("") || str3.equals("")) {
            btn.setEnabled(false);
        } else {
            btn.setEnabled(true);
        }
    }
    public static void testBtnsSateFour(String str1, String str2,
                                       String str3, String str4, Button btn) {
        if (str1.equals("") || str2.equals("") || str3.equals("")
                || str4.equals("")) {
            btn.setEnabled(false);

        } else {
            btn.setEnabled(true);
        }
    }
}
