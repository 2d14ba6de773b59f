// Stand-in for the Unity engine's player view (the host engine is not rebuilt here): an empty
// FrameLayout, and UnitySendMessage, which prints each message as object.method(text) on its own line.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String object, String method, String text) {
        System.out.println(object + "." + method + "(" + text + ")");
    }
}
