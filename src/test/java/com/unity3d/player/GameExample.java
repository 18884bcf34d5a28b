package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the Unity host's part under Robolectric: starts the activity that Unity would run in, then
 * calls the plug-in as the game's scripts do, and prints the Android log.
 * Run it with: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void playTheGame() {
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        MonsterAdManager.InitAds();
        shadowOf(Looper.getMainLooper()).idle();

        MonsterAdManager.ShowRewardVideoAds();
        MonsterAdManager.ShowInterstitialAds();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
