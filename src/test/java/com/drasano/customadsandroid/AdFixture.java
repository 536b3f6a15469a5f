/*
 * Plays AdMob's part against CustomAdsAndroidAdapter. makeZip builds the ad archive that a file
 * server hands out. load sends the adapter the same server parameter AdMob would and blocks on a
 * latch until onSuccess or onFailure. show opens AdsView from the intent that showAd started,
 * gives the media shadows the video's size and length, and creates the surface. The callback
 * methods append to one event list, which tests compare in order.
 */
package com.drasano.customadsandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * AdMob's side of the adapter for the example and the tests: builds an ad zip, plays the load
 * and the show as AdMob and Android would, and records every event AdMob receives.
 */
public class AdFixture implements MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>,
        MediationRewardedAdCallback {

    /**
     * These image names become name/<image>.png entries in the archive built by makeZip.
     */
    public static final String[] IMAGES = {"logo", "counter", "close", "sound_on", "sound_off", "play_normal",
            "end_card_logo", "end_card_background", "play_now_normal"};

    /**
     * Callbacks can arrive off the test thread, so the list is copy-on-write and can be read while
     * events are still being added.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The latch is counted down once, by whichever of onSuccess and onFailure arrives first; load
     * waits on it.
     */
    private final CountDownLatch loaded = new CountDownLatch(1);

    /** Writes name.zip into dir: a folder entry, ads.mp4 and the given images. */
    public static File makeZip(File dir, String name, String... images) throws IOException {
        File zip = new File(dir, name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry comes first, so unpacking creates the name folder before any files
            // go into it.
            out.putNextEntry(new ZipEntry(name + "/"));
            out.putNextEntry(new ZipEntry(name + "/ads.mp4"));
            // These are a few header bytes, not a playable video; playback is faked through the
            // media shadows in show.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
            for (String image : images) {
                out.putNextEntry(new ZipEntry(name + "/" + image + ".png"));
                // Each image is an 8×8 PNG with one orange pixel, just enough to decode as a valid
                // image.
                BufferedImage png = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
                png.setRGB(0, 0, Color.ORANGE.getRGB());
                ImageIO.write(png, "png", out);
            }
        }
        return zip;
    }

    /** Calls loadRewardedAd as AdMob does and waits for its answer. */
    public void load(CustomAdsAndroidAdapter adapter, Context context, String cdn, String store) throws InterruptedException {
        Bundle server = new Bundle();
        // The parameter is built as JSON by string concatenation without escaping, so cdn and
        // store must not contain quotes or backslashes.
        server.putString("parameter", "{\"cdn\":\"" + cdn + "\",\"store\":\"" + store + "\"}");
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(context, "", server, new Bundle(), true,
                null, 0, 0, "", ""), this);
        // await gives up silently after 10 s; in that case events stays empty and the test's
        // assertions on it fail.
        loaded.await(10, TimeUnit.SECONDS);
    }

    /**
     * Calls showAd as AdMob does and runs AdsView as Android would: starts the intent that showAd
     * started, tells the device's media the video's size and duration, creates the surface and
     * lets the player prepare.
     */
    public static ActivityController<AdsView> show(CustomAdsAndroidAdapter adapter, Activity host,
                                                   ShadowMediaPlayer.MediaInfo media) {
        adapter.showAd(host);
        ActivityController<AdsView> controller = Robolectric.buildActivity(AdsView.class,
                shadowOf(host).getNextStartedActivity()).setup();
        AdsView view = controller.get();
        DataSource video = DataSource.toDataSource(view.context, Uri.fromFile(new File(view.videoPath)));
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        // The retriever is told the video is 1280×720 and media.duration ms long. The player also
        // gets the same MediaInfo, so it prepares and completes on that schedule.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + media.duration);
        ShadowMediaPlayer.addMediaInfo(video, media);
        createSurface(view);
        return controller;
    }

    public static void createSurface(AdsView view) {
        // Robolectric creates no real surface, so the fixture invokes surfaceCreated on every
        // registered callback itself. It then idles the main looper so the work those callbacks
        // posted runs before returning.
        for (SurfaceHolder.Callback callback : shadowOf(view.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.surfaceHolder);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public MediationRewardedAdCallback onSuccess(MediationRewardedAd ad) {
        events.add("onSuccess");
        loaded.countDown();
        // Returning this means the ad's later show events land in the same events list as
        // onSuccess.
        return this;
    }

    @Override
    public void onFailure(String error) {
        events.add("onFailure(" + error + ")");
        loaded.countDown();
    }

    @Override
    public void onUserEarnedReward(RewardItem reward) {
        events.add("onUserEarnedReward(" + reward.getAmount() + ")");
    }

    @Override
    public void onVideoStart() {
        events.add("onVideoStart");
    }

    @Override
    public void onVideoComplete() {
        events.add("onVideoComplete");
    }

    @Override
    public void onAdFailedToShow(String error) {
        events.add("onAdFailedToShow(" + error + ")");
    }

    @Override
    public void reportAdClicked() {
        events.add("reportAdClicked");
    }

    @Override
    public void reportAdImpression() {
        events.add("reportAdImpression");
    }

    @Override
    public void onAdOpened() {
        events.add("onAdOpened");
    }

    @Override
    public void onAdClosed() {
        events.add("onAdClosed");
    }
}
