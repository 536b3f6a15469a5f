package com.drasano.customadsandroid;

import ads.remote.CacheListener;
import ads.remote.RemoteCache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdMob mediation adapter for rewarded ads. It downloads and unpacks the ad zip through
 * RemoteCache, then shows it in AdsView and forwards the view's events to AdMob.
 */
public class CustomAdsAndroidAdapter extends Adapter implements MediationRewardedAd {

    /// Data source field
    public String cdnUrl = "", storeUrl = "", videoFileName = "";

    /// context : use to open a new activity
    public Context context;
    /**
     * Always this; used inside the anonymous listener and handed to AdsView.
     */
    public CustomAdsAndroidAdapter selfAdapter;

    /// callback for rewarded methods,  as a messenger between admob and the custom adapter object
    public MediationRewardedAdCallback rewardedCallback;

    public RemoteCache remoteCache;

    /// define for current adapter version
    @Override
    public VersionInfo getVersionInfo() {
        String versionString = "1.0.0.0";
        String[] versionSplit = versionString.split("\\.");

        int major = Integer.parseInt(versionSplit[0]);
        int minor = Integer.parseInt(versionSplit[1]);
        int micro = Integer.parseInt(versionSplit[2]) * 100 + Integer.parseInt(versionSplit[3]);

        return new VersionInfo(major, minor, micro);
    }

    /// define for current SDK version
    @Override
    public VersionInfo getSDKVersionInfo() {
        String versionString = BuildConfig.VERSION_NAME;
        String[] versionSplit = versionString.split("\\.");

        int major = Integer.parseInt(versionSplit[0]);
        int minor = Integer.parseInt(versionSplit[1]);
        int micro = Integer.parseInt(versionSplit[2]);
        return new VersionInfo(major, minor, micro);
    }

    /// define initialize as complete
    @Override
    public void initialize(
            Context context, InitializationCompleteCallback callback, List<MediationConfiguration> mediationConfigurations) {
        // Reports success at once.
        callback.onInitializationSucceeded();
    }

    /// load rewarded ads
    @Override
    public void loadRewardedAd(
            final MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
            final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
                    callback) {
        context = mediationRewardedAdConfiguration.getContext();
        selfAdapter = this;

        /// parameter from ads platform, for single setting tools, parameter should be like : {"cdn":"","store":""}
        Bundle serverParameters = mediationRewardedAdConfiguration.getServerParameters();
        // Parse failures are only logged. The fields keep their empty defaults, and the download
        // below still starts with them.
        try {
            // get parameter "parameter" from ads platform, ie. admob, and construct a JSON object
            JSONObject jsonParameters = new JSONObject(serverParameters.getString("parameter"));
            /// set cdn url as the URL of file need to be downloaded, ie. ads zip file
            cdnUrl = jsonParameters.getString("cdn");
            /// set store url as the store page URL
            storeUrl = jsonParameters.getString("store");

            // Text after the last '/', e.g. ".../ads/promo.zip" gives "promo.zip". With no '/' the
            // whole URL is used, because -1 + 1 = 0.
            videoFileName = cdnUrl.substring(cdnUrl.lastIndexOf("/") + 1);

            Log.i("CustomAds", "video to play : " + videoFileName);
        } catch (JSONException e) {
            Log.w("CustomAds", "Error in reading json, " + e.getMessage());
        } catch (Exception e) {
            Log.w("CustomAds", "Error, " + e.getMessage());
        }
        /// create the RemoteCache object
        remoteCache = new RemoteCache();
        CacheListener listener = new CacheListener() {
            /// when all raw file downloaded and unzip complete
            @Override
            public void remoteLoaded() {
                /// send message to admob, rewarded ads can be shown
                rewardedCallback = callback.onSuccess(selfAdapter);
            }

            /// failed to download
            @Override
            public void remoteFailed(String error) {
                /// send message to admob, rewarded ads cannot be shown
                callback.onFailure("No fill");
            }

            /// failed to unzip, or the download was cancelled
            @Override
            public void remoteError(String error) {
                callback.onFailure("No fill");
            }
        };
        // The fields are set before execute so the task sees them when it runs.
        remoteCache.context = context;
        remoteCache.cacheKey = videoFileName;
        remoteCache.listener = listener;
        // A missing context fails with the same "No fill" message as a failed download.
        if (context == null) {
            callback.onFailure("No fill");
        } else {
            remoteCache.new DownloadTask().execute(cdnUrl);
        }
    }

    @Override
    public void showAd(Context context) {
        Log.i("CustomAds", "Show ads video");
        // The adapter reaches AdsView through a static field, not the intent. AdsView clears it in
        // onDestroy.
        AdsView.setAdapter(selfAdapter);
        /// create intent
        Intent intent = new Intent(context, AdsView.class);
        /// set the folder name of the ads resources, inside the cache directory
        intent.putExtra("folderName", videoFileName);
        intent.putExtra("store", storeUrl);
        /// start the new AdsView activity
        ((Activity) context).startActivityForResult(intent, 1);
    }

    public void onAdClick() {
        /// let AdMob know
        Log.i("CustomAds", "Adapter, Ads video clicked");
        rewardedCallback.reportAdClicked();
    }

    public void onAdRewarded() {
        /// let AdMob know
        Log.i("CustomAds", "Adapter, Rewarded");
        // Each reward is reported with an empty type and an amount of 1.
        rewardedCallback.onUserEarnedReward(
                new RewardItem() {
                    @Override
                    public String getType() {
                        return "";
                    }

                    @Override
                    public int getAmount() {
                        return 1;
                    }
                });
    }

    /**
     * Called once per preparation: opened, video start, then impression.
     */
    public void onAdFullScreen() {
        Log.i("CustomAds", "Adapter, Playing video");
        rewardedCallback.onAdOpened();
        rewardedCallback.onVideoStart();
        rewardedCallback.reportAdImpression();
    }

    public void onVideoComplete() {
        Log.i("CustomAds", "Adapter, Ads video completed");
        /// everything is done, as reward ads
        rewardedCallback.onVideoComplete();
    }

    public void onAdClosed() {
        Log.i("CustomAds", "Adapter, Ads closed");
        rewardedCallback.onAdClosed();
    }

    public void onAdFailedToShow(String failLog) {
        Log.i("CustomAds", "Adapter, Ads Failed to show, error : " + failLog);
        rewardedCallback.onAdFailedToShow(failLog);
    }
}
