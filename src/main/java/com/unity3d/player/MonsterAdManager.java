/*
 * Connects a Unity game to the AnyThink ad SDK for rewarded video, interstitial and banner ads,
 * keeping every ad object and flag in static fields shared by all callers. InitAds must run first,
 * because every other method uses m_unityPlayerActivity without a null check. Ads are created and
 * loaded on the UI thread, listeners start loading the next ad as soon as one begins showing, and
 * failed loads are retried after six seconds up to five times. Results go back to Unity through
 * UnitySendMessage to a game object named MonsterAdManager.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;

import java.util.HashMap;
import java.util.Map;

public class MonsterAdManager {
    // Ads
    private static ATInterstitial mInterstitialAd;
    private static ATBannerView mBannerViewAd;

    /**
     * Public so Unity-side code can set it; InitAds only fills it from UnityPlayer.currentActivity
     * when it is still null.
     */
    public static Activity m_unityPlayerActivity;

    /**
     * Assigned inside a posted UI-thread task, so it stays null until LoadRewardVideoAds has
     * actually run; ShowRewardVideoAds and the retry task dereference it directly.
     */
    private static ATRewardVideoAd rewardVideoAd;
    private static String rewardVideoId = "n67e9f601db8e9";
    private static String interstitialId = "n67e9f6019f658";
    private static String bannerViewId = "n67e9f6021c981";

    /**
     * True from the moment a retry is scheduled until the delayed load call runs, so
     * ShowRewardVideoAds does not queue a second retry or show another toast in that window.
     */
    private static boolean isLoadingRewardVideoAd = false;
    private static boolean isLoadingInterstitialAd = false;
    /**
     * Set true by the first successful load and false by any failed load, including the reload
     * started when an ad begins playing.
     */
    private static boolean isLoadingRewardVideoAdFinish = false;
    // True while a ShowInterstitialAds call found no ad ready and has had no answer yet.
    private static boolean isWaitingInterstitialAd = false;

    /**
     * These counters only grow, so once five retries of a kind have been scheduled, every later
     * retry request for that kind just logs and returns.
     */
    private static int retryCountRewardVideo = 0;
    private static final int MAX_RETRY_COUNT_RewardVideo = 5;
    private static int retryCountInterstitialAd = 0;
    private static final int MAX_RETRY_COUNT_InterstitialAd = 5;

    public static void InitAds() {
        if (m_unityPlayerActivity == null) {
            m_unityPlayerActivity = UnityPlayer.currentActivity;
        }

        Log.d("TAG", "InitAds: 初始化广告");

        // All three loads post work with runOnUiThread, so they may still be pending when InitAds
        // returns.
        LoadRewardVideoAds();
        LoadInterstitialAds();
        LoadBannerViewAds();
    }

    public static void LoadRewardVideoAds() {
        m_unityPlayerActivity.runOnUiThread(() -> {
            Log.d("TAG", "LoadRewardVideoAds: 加载激励视频广告");

            rewardVideoAd = new ATRewardVideoAd(m_unityPlayerActivity, rewardVideoId);

            rewardVideoAd.setAdListener(new ATRewardVideoListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    Log.d("TAG", "onRewardedVideoAdLoaded: 广告加载成功");
                    isLoadingRewardVideoAdFinish = true;
                }

                @Override
                public void onRewardedVideoAdFailed(AdError adError) {
                    Log.d("TAG", "onRewardedVideoAdFailed: " + adError.getFullErrorInfo());
                    isLoadingRewardVideoAdFinish = false;
                    retryLoadRewardVideoAd();
                }

                @Override
                public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
                    Log.d("TAG", "onRewardedVideoAdPlayStart: ");
                    // Starts loading the next ad while the current one plays, so a later
                    // ShowRewardVideoAds call can find isAdReady true.
                    rewardVideoAd.load();  // 广告播放开始时调用加载
                }

                @Override
                public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {
                    Log.d("TAG", "onRewardedVideoAdPlayEnd: ");
                }

                @Override
                public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {
                    Log.d("TAG", "onRewardedVideoAdPlayFailed: ");
                }

                @Override
                public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
                    // Closing sends nothing to Unity; the reward message is sent only from
                    // onReward.
                    Log.d("TAG", "onReward: ");
                    Log.d("TAG", "onRewardedVideoAdClosed: ");
                }

                @Override
                public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {
                    Log.d("TAG", "onRewardedVideoAdPlayClicked: ");
                }

                @Override
                public void onReward(ATAdInfo atAdInfo) {
                    // Runs on the SDK callback, separately from onRewardedVideoAdClosed, and is
                    // the only path that reports a watched ad to Unity.
                    RewardFunc();
                }});

            rewardVideoAd.load();  // 开始加载广告
        });
    }

    /**
     * Skips the message when the activity is null or finishing, so in that case Unity never hears
     * of the reward.
     */
    private static void RewardFunc() {
        //奖励
        if (m_unityPlayerActivity != null && !m_unityPlayerActivity.isFinishing()) {
            // 发送消息到 MonsterAdManager
            UnityPlayer.UnitySendMessage("MonsterAdManager", "OnRewardAdsCompleted", "OnRewardAdsCompleted");
        }
    }

    public static void ShowRewardVideoAds() {
        Log.d("TAG", "ShowRewardVideoAds: 展示激励视频广告");
        // With no successful load yet, or after the latest load failed, the reward is sent to
        // Unity at once and no ad is shown; for example a device whose first load failed gets
        // OnRewardAdsCompleted straight away.
        if (!isLoadingRewardVideoAdFinish) {
            RewardFunc();
            return;
        }

        // If the flag is true but the ad is not ready and a retry is already pending, this call
        // does nothing visible.
        if (rewardVideoAd.isAdReady()) {
            rewardVideoAd.show(m_unityPlayerActivity);
        } else if (!isLoadingRewardVideoAd) {
            Log.d("TAG", "ShowRewardVideoAds: 广告未准备好，重新加载");
            Toast.makeText(m_unityPlayerActivity, "The AD is not ready, please wait...", Toast.LENGTH_SHORT).show();
            retryLoadRewardVideoAd();

        }
    }

    private static void retryLoadRewardVideoAd() {
        if (retryCountRewardVideo >= MAX_RETRY_COUNT_RewardVideo) {
            Log.d("TAG", "retryLoadRewardVideoAd: 达到最大重试次数，停止加载");
            return;  // 停止加载广告
        }

        retryCountRewardVideo++;  // 增加重试次数
        isLoadingRewardVideoAd = true;

        // Posting to the main looper keeps the retried load on the UI thread, the same thread the
        // initial load uses; 6000 is the delay in milliseconds.
        new Handler(m_unityPlayerActivity.getMainLooper()).postDelayed(() -> {
            // The flag is cleared right after load is called, not when the load finishes.
            rewardVideoAd.load();  // 重新加载广告
            isLoadingRewardVideoAd = false;
        }, 6000);  // 6秒后重试
    }


    public static void LoadInterstitialAds() {
        m_unityPlayerActivity.runOnUiThread(() -> {
            Log.d("TAG", "LoadInterstitialAds: 加载插屏广告");

            mInterstitialAd = new ATInterstitial(m_unityPlayerActivity, interstitialId);

            mInterstitialAd.setAdListener(new ATInterstitialListener() {
                @Override
                public void onInterstitialAdLoaded() {
                    Log.d("TAG", "onInterstitialAdLoaded: 加载插屏广告成功");
                }

                @Override
                public void onInterstitialAdLoadFail(AdError adError) {
                    Log.d("TAG", "onInterstitialAdLoadFail: 加载插屏广告失败" + adError.getFullErrorInfo());
                    //取消插屏广告
                    if (isWaitingInterstitialAd) {
                        isWaitingInterstitialAd = false;
                        InterStitialRewardFunc();
                    }
                    retryLoadInterstitialAd();
                }

                @Override
                public void onInterstitialAdClicked(ATAdInfo atAdInfo) {

                }

                @Override
                public void onInterstitialAdShow(ATAdInfo atAdInfo) {
                    // Begins loading the next interstitial while this one is on screen.
                    mInterstitialAd.load();  // 广告播放开始时调用加载
                }

                @Override
                public void onInterstitialAdClose(ATAdInfo atAdInfo) {
                    Log.d("TAG", "onInterstitialAdClose: 插屏广告点击关闭");
                    //插屏广告结束
                    InterStitialRewardFunc();
                }

                @Override
                public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {

                }

                @Override
                public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {

                }

                @Override
                public void onInterstitialAdVideoError(AdError adError) {

                }
            });

            mInterstitialAd.load();  // 开始加载广告
        });
    }

    private static void InterStitialRewardFunc() {
        //奖励
        if (m_unityPlayerActivity != null && !m_unityPlayerActivity.isFinishing()) {
            // 发送消息到 MonsterAdManager
            UnityPlayer.UnitySendMessage("MonsterAdManager", "OnInterstitialAdClosed", "OnInterstitialAdClosed");
        }

        // Logged even when the activity is finishing and no message was sent.
        Log.d("TAG", "onInterstitialAdClose: 在 Android 原生代码中发送消息到  MonsterAdManager");
    }

    public static void ShowInterstitialAds() {
        // The flag records that this call is waiting for an answer; if the ad is ready it is
        // cleared and the ad is shown instead.
        isWaitingInterstitialAd = !mInterstitialAd.isAdReady();
        if (mInterstitialAd.isAdReady()) {
            mInterstitialAd.show(m_unityPlayerActivity);
        } else if (!isLoadingInterstitialAd) {
            Log.d("TAG", "ShowInterstitialAds: 广告未准备好，请稍候...");
            Toast.makeText(m_unityPlayerActivity, "The AD is not ready, please wait...", Toast.LENGTH_SHORT).show();
            retryLoadInterstitialAd();
        }
    }

    private static void retryLoadInterstitialAd() {
        // The log text names the rewarded-video method, but this check guards interstitial
        // retries.
        if (retryCountInterstitialAd >= MAX_RETRY_COUNT_InterstitialAd) {
            Log.d("TAG", "retryLoadRewardVideoAd: 达到最大重试次数，停止加载");
            return;  // 停止加载广告
        }

        retryCountInterstitialAd++;  // 增加重试次数
        isLoadingInterstitialAd = true;

        // Same six-second main-looper delay as the rewarded retry; isLoadingInterstitialAd is
        // cleared as soon as load is called.
        new Handler(m_unityPlayerActivity.getMainLooper()).postDelayed(() -> {
            mInterstitialAd.load();  // 重新加载广告
            isLoadingInterstitialAd = false;
        }, 6000);  // 6秒后重试
    }

    public static void LoadBannerViewAds() {
        m_unityPlayerActivity.runOnUiThread(() -> {
            Log.d("TAG", "LoadBannerViewAds: 加载Banner广告");

            mBannerViewAd = new ATBannerView(m_unityPlayerActivity);
            mBannerViewAd.setPlacementId(bannerViewId);

            // 将Banner视图添加到布局中
            final FrameLayout topLayout = new FrameLayout(m_unityPlayerActivity);
            // Full width, content height, pinned to the bottom by gravity; android.R.id.content is
            // the activity's root content view, and each call adds another container to it.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = android.view.Gravity.BOTTOM;
            ((ViewGroup) m_unityPlayerActivity.findViewById(android.R.id.content)).addView(topLayout, layoutParams);

            int screenWidth = m_unityPlayerActivity.getResources().getDisplayMetrics().widthPixels;
            // Width in raw pixels equals the screen width, while the SDK size hints below are
            // given separately in dp converted to pixels.
            mBannerViewAd.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, FrameLayout.LayoutParams.WRAP_CONTENT));
            // The banner view is new in this call, so it has no parent yet and is always added
            // here.
            if (mBannerViewAd.getParent() == null) {
                topLayout.addView(mBannerViewAd);
            }

            mBannerViewAd.setBannerAdListener(new ATBannerListener() {
                @Override
                public void onBannerLoaded() {
                    Log.d("TAG", "Banner广告加载成功");
                }

                @Override
                public void onBannerFailed(AdError adError) {
                    // Failures with code 4004 return without logging; every other failure code is
                    // logged with full error info.
                    if ("4004".equals(adError.getCode()))
                        return;
                    Log.d("TAG", "Banner广告加载失败：" + adError.getFullErrorInfo());
                }

                @Override
                public void onBannerClicked(ATAdInfo atAdInfo) {
                    Log.d("TAG", "Banner广告被点击");
                }

                @Override
                public void onBannerShow(ATAdInfo atAdInfo) {
                    Log.d("TAG", "Banner广告展示");
                }

                @Override
                public void onBannerClose(ATAdInfo atAdInfo) {
                    // Removes only the banner view; the empty bottom container stays in the
                    // content view.
                    if (mBannerViewAd != null) {
                        if (mBannerViewAd.getParent() != null) {
                            ((ViewGroup) mBannerViewAd.getParent()).removeView(mBannerViewAd);
                        }
                    }
                    Log.d("TAG", "Banner广告关闭");
                }

                @Override
                public void onBannerAutoRefreshed(ATAdInfo atAdInfo) {
                    Log.d("TAG", "Banner广告自动刷新");
                }

                @Override
                public void onBannerAutoRefreshFail(AdError adError) {
                    Log.d("TAG", "Banner广告自动刷新失败：" + adError.getFullErrorInfo());
                }
            });

            Map<String, Object> localExtra = new HashMap<>();
            // With density 2.0 these become 732 by 72 pixels, from 366 times 2 plus 0.5 and 36
            // times 2 plus 0.5, truncated.
            localExtra.put("key_width", dip2px(366));
            localExtra.put("key_height", dip2px(36));
            mBannerViewAd.setLocalExtra(localExtra);

            mBannerViewAd.loadAd();  // 开始加载Banner广告
        });
    }

    /**
     * Only logs when a banner exists; the banner becomes visible by being added to the layout in
     * LoadBannerViewAds.
     */
    private static void ShowBannerViewAds() {
        if (mBannerViewAd != null) {
            Log.d("TAG", "展示 Banner 广告");

        }
    }

    public static int dip2px(int dp) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel, so 35 dp at
        // density 1.5 gives 52.5 plus 0.5, which is 53.
        return (int) ((dp * m_unityPlayerActivity.getResources().getDisplayMetrics().density) + 0.5f);
    }

}
