// Stand-in for the Unity engine, which hosts this plug-in and is not rebuilt here. It holds only
// what MonsterAdManager uses: the activity Unity runs in, and the message call to the game, which
// writes what reached the game to the Android log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.d("Unity", "UnitySendMessage: " + gameObject + "." + methodName + "(" + message + ")");
    }
}
