/*
 * Shows a centered toast built from the lm_toast layout and cancels it after its own delay rather
 * than the system duration. Called from any thread not named main, it prepares a looper, posts the
 * cancel to it and blocks in Looper.loop until that cancel quits the looper.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.R;

/**
 * toast提示信息
 */
public class Utils {

    /**
     * 消息toast
     *
     * @param ctx     上下文对象
     * @param message 显示的toast的消息
     */
    public static void showToast(Context ctx, String message) {
        showToast(ctx, message, Toast.LENGTH_SHORT);
    }

    /**
     * 消息toast
     *
     * @param ctx      上下文对象
     * @param message  显示的toast的消息
     * @param duration 长或者短类型
     */
    public static void showToast(final Context ctx, final String message,
                                 final int duration) {
        String strThreadName = Thread.currentThread().getName();
        // The main thread is recognised only by its name "main". Any other thread gets a looper so
        // the Handler below has one to bind to.
        if (!"main".equals(strThreadName)) {
            Looper.prepare();
        }
        final Handler handler = new Handler();

        LayoutInflater inflater = LayoutInflater.from(ctx);
        View vToast = inflater.inflate(R.layout.lm_toast, null);
        TextView tvMessage = (TextView) vToast.findViewById(R.id.tv_message);
        tvMessage.setText(message);

        final Toast toast = new Toast(ctx);
        toast.setView(vToast);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        // 通过延时取消控制toast显示的时长
        final int timeFlag = 2000;

        // LENGTH_SHORT waits 1000 ms before cancelling, and any other duration waits 2000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
                if (!"main".equals(strThreadName)) {
                    Looper.myLooper().quit();
                }
            }
        }, duration == Toast.LENGTH_SHORT ? timeFlag - 1000 : timeFlag);
        if (!"main".equals(strThreadName)) {
            // Blocks the calling thread until the delayed cancel quits this looper, about one or
            // two seconds later.
            Looper.loop();
        }


    }

}
