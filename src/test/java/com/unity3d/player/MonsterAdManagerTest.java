/*
 * Tests MonsterAdManager under Robolectric against the ad SDK stubs, whose loads answer only when
 * the main looper runs and fail while the device has no active network. Each test resets the
 * manager's static state and gives it a new activity through UnityPlayer.currentActivity, then
 * calls the manager as the game would. Results are read from the Android log: messages sent to the
 * game appear under "Unity", and the manager's callback logs appear under "TAG". Private ad fields
 * are read by reflection to check readiness and views.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MonsterAdManagerTest {
    private Activity activity;

    /** The static fields last for the whole run; start each test as a fresh game process would. */
    @Before
    public void freshProcess() throws Exception {
        // Resets every non-final int field to 0 and every boolean field to false. Object fields,
        // such as the ad objects, keep their values from earlier tests.
        for (Field field : MonsterAdManager.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.getType() == int.class && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                field.setInt(null, 0);
            } else if (field.getType() == boolean.class) {
                field.setBoolean(null, false);
            }
        }
        // Cleared so that tests which skip InitAds must set the activity themselves, as the reward
        // and retry tests do.
        MonsterAdManager.m_unityPlayerActivity = null;
        // The manager takes this activity from UnityPlayer.currentActivity when InitAds runs, as
        // the first test asserts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    private static void idle() {
        // Runs only tasks due at the current looper time, so it delivers stub load answers but not
        // the six-second retries, which need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void goOffline() {
        // With no active network, every later stub load reports failure.
        shadowOf(UnityPlayer.currentActivity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private static long count(String tag, String text) {
        // Counts log entries under the tag whose message contains the text, so the "Unity" tag
        // counts the UnitySendMessage calls.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    private static Object ad(String name) throws Exception {
        Field field = MonsterAdManager.class.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver works because the fields are static.
        return field.get(null);
    }

    private static boolean ready(String name) throws Exception {
        Object ad = ad(name);
        // Called by reflection so one helper serves both the reward video and the interstitial
        // without a cast.
        return (boolean) ad.getClass().getMethod("isAdReady").invoke(ad);
    }

    @Test
    public void initAdsTakesUnityActivityAndLoadsAllThreeAds() throws Exception {
        MonsterAdManager.InitAds();
        idle();

        assertSame(activity, MonsterAdManager.m_unityPlayerActivity);
        assertTrue(ready("rewardVideoAd"));
        assertTrue(ready("mInterstitialAd"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The holder is taken as the last child added to the content view.
        FrameLayout holder = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.getLayoutParams();
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertSame(ad("mBannerViewAd"), holder.getChildAt(0));
    }

    @Test
    @Config(qualifiers = "440dpi")
    public void dip2pxRoundsToNearestPixel() {
        MonsterAdManager.m_unityPlayerActivity = activity;
        // 440dpi gives a density of 440/160 = 2.75, and 366 × 2.75 = 1006.5. Rounding gives 1007,
        // while truncation would give 1006.
        assertEquals(1007, MonsterAdManager.dip2px(366));
    }

    @Test
    public void rewardVideoRewardsOncePerAdAndLoadsTheNext() throws Exception {
        MonsterAdManager.InitAds();
        idle();

        MonsterAdManager.ShowRewardVideoAds();
        // The stub plays the ad synchronously, so the reward message has already been sent. The
        // reload is only posted, so the ad is not ready until idle runs it.
        assertEquals(1, count("Unity", "MonsterAdManager.OnRewardAdsCompleted"));
        assertFalse(ready("rewardVideoAd"));
        idle();
        assertTrue(ready("rewardVideoAd"));
        MonsterAdManager.ShowRewardVideoAds();
        assertEquals(2, count("Unity", "MonsterAdManager.OnRewardAdsCompleted"));
    }

    @Test
    public void rewardIsSentWithoutAdBeforeAnyLoad() {
        MonsterAdManager.m_unityPlayerActivity = activity;
        MonsterAdManager.ShowRewardVideoAds();
        assertEquals(1, count("Unity", "MonsterAdManager.OnRewardAdsCompleted"));
        // The reward is sent even though no ad played, because no playback callback was logged.
        assertEquals(0, count("TAG", "onRewardedVideoAdPlayStart"));
    }

    @Test
    public void failedRewardLoadIsRetriedAfterSixSecondsAtMostFiveTimes() {
        goOffline();
        MonsterAdManager.m_unityPlayerActivity = activity;
        MonsterAdManager.LoadRewardVideoAds();
        idle();
        // The first failure arrives as soon as the posted load runs.
        assertEquals(1, count("TAG", "onRewardedVideoAdFailed"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5999));
        // One millisecond short of the delay, so no retry has run yet.
        assertEquals(1, count("TAG", "onRewardedVideoAdFailed"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, count("TAG", "onRewardedVideoAdFailed"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // Six failures in total: the first load plus five retries, and none after that however
        // long the looper runs.
        assertEquals(6, count("TAG", "onRewardedVideoAdFailed"));
    }

    @Test
    public void interstitialClosesWithMessageAndLoadsTheNext() throws Exception {
        MonsterAdManager.InitAds();
        idle();

        MonsterAdManager.ShowInterstitialAds();
        assertEquals(1, count("Unity", "MonsterAdManager.OnInterstitialAdClosed"));
        idle();
        assertTrue(ready("mInterstitialAd"));
    }

    @Test
    public void failedInterstitialLoadAnswersOnlyAWaitingShowAndIsRetried() {
        MonsterAdManager.InitAds();
        idle();
        MonsterAdManager.ShowInterstitialAds();
        goOffline();
        // The show's reload fails, but no show is waiting, so no close message is added.
        idle();  // the reload started by the show fails with nothing waiting
        assertEquals(1, count("Unity", "MonsterAdManager.OnInterstitialAdClosed"));

        MonsterAdManager.ShowInterstitialAds();
        // This show finds no ready ad. The retry that fails six seconds later answers it with the
        // second close message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(2, count("Unity", "MonsterAdManager.OnInterstitialAdClosed"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // A third failure six seconds later adds no close message, because nothing is waiting any
        // more.
        assertEquals(3, count("TAG", "onInterstitialAdLoadFail"));
        assertEquals(2, count("Unity", "MonsterAdManager.OnInterstitialAdClosed"));
    }

    @Test
    public void showWhenAdIsNotReadyToastsAndRetries() throws Exception {
        MonsterAdManager.InitAds();
        idle();
        MonsterAdManager.ShowRewardVideoAds();
        // The reload from the first show is still posted, so this show finds no ready ad.
        MonsterAdManager.ShowRewardVideoAds();
        assertEquals("The AD is not ready, please wait...", ShadowToast.getTextOfLatestToast());

        MonsterAdManager.ShowInterstitialAds();
        // Both toasts have the same text. The reset makes sure the toast checked next comes from
        // the interstitial show.
        ShadowToast.reset();
        MonsterAdManager.ShowInterstitialAds();
        assertEquals("The AD is not ready, please wait...", ShadowToast.getTextOfLatestToast());

        // The load started by each show, then the retry six seconds later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(3, count("TAG", "onRewardedVideoAdLoaded"));
        assertEquals(3, count("TAG", "onInterstitialAdLoaded"));
    }

    @Test
    public void bannerCloseRemovesBannerAndKeepsHolder() throws Exception {
        MonsterAdManager.InitAds();
        idle();
        ViewGroup banner = (ViewGroup) ad("mBannerViewAd");
        ViewGroup holder = (ViewGroup) banner.getParent();
        // The banner's width is the full screen width in pixels.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, banner.getLayoutParams().width);

        // The stub banner's only child is its Close button, and clicking it fires onBannerClose.
        banner.getChildAt(0).performClick();

        assertNull(banner.getParent());
        assertEquals(0, holder.getChildCount());
        assertSame(activity.findViewById(android.R.id.content), holder.getParent());
    }
}
