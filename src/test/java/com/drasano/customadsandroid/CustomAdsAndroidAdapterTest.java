/*
 * Tests the rewarded-ad adapter from download through playback. Before each test a fresh promo.zip
 * is served from a temporary folder, and the server is stopped after the test. loadAndShow runs
 * AdMob's load and then the show of AdsView on a new activity with a video of the given length.
 * advance moves the main looper's clock. Events recorded by the shared AdFixture are asserted in
 * order, and AdsView's fields are read directly.
 */
package com.drasano.customadsandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;


import ads.remote.FileUtils;
import cdn.StaticFileServer;

import com.google.android.gms.ads.mediation.VersionInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CustomAdsAndroidAdapterTest {
    private static final String STORE = "https://store.example/app";

    @Rule
    public TemporaryFolder cdnFolder = new TemporaryFolder();

    /**
     * The application context is shared across tests, so downloads and unpacked files land in the
     * same files and cache directories.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final CustomAdsAndroidAdapter adapter = new CustomAdsAndroidAdapter();
    private final AdFixture admob = new AdFixture();
    private StaticFileServer cdn;

    @Before
    public void serveZip() throws Exception {
        AdFixture.makeZip(cdnFolder.getRoot(), "promo", AdFixture.IMAGES);
        cdn = new StaticFileServer(cdnFolder.getRoot());
    }

    @After
    public void stopCdn() {
        cdn.stop();
    }

    private ActivityController<AdsView> loadAndShow(int duration) throws Exception {
        // The unpacked files are cached, so showing after a successful load needs no further
        // network access.
        admob.load(adapter, context, cdn.url("promo.zip"), STORE);
        return AdFixture.show(adapter, Robolectric.setupActivity(Activity.class), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void versionInfo() {
        VersionInfo sdk = adapter.getSDKVersionInfo();
        // The SDK version is parsed from BuildConfig.VERSION_NAME; the adapter's own version is
        // fixed at 1.0.0.
        assertEquals(BuildConfig.VERSION_NAME, sdk.getMajorVersion() + "." + sdk.getMinorVersion() + "." + sdk.getMicroVersion());
        VersionInfo own = adapter.getVersionInfo();
        assertEquals(Arrays.asList(1, 0, 0), Arrays.asList(own.getMajorVersion(), own.getMinorVersion(), own.getMicroVersion()));
    }

    @Test
    public void loadDownloadsAndUnpacksTheZip() throws Exception {
        admob.load(adapter, context, cdn.url("promo.zip"), STORE);
        assertEquals(Arrays.asList("onSuccess"), admob.events);
        // The archive unpacks into the cache directory under the name of its top-level folder,
        // promo.
        assertTrue(new File(context.getCacheDir(), "promo/ads.mp4").isFile());
        assertTrue(new File(context.getCacheDir(), "promo/logo.png").isFile());
    }

    @Test
    public void sameLastModifiedIsNotDownloadedAgainButAMissingArchiveIs() throws Exception {
        admob.load(adapter, context, cdn.url("promo.zip"), STORE);
        // The downloaded archive is kept in the app's files directory as promo.zip.
        File cached = context.getFileStreamPath("promo.zip");
        cached.setLastModified(1000);
        AdFixture second = new AdFixture();
        second.load(new CustomAdsAndroidAdapter(), context, cdn.url("promo.zip"), STORE);
        assertEquals(Arrays.asList("onSuccess"), second.events);
        // The timestamp stays at 1000 after the second load, which shows the kept archive was not
        // rewritten; the load still ends in onSuccess.
        assertEquals(1000, cached.lastModified());

        // Once the archive is deleted, a third load downloads it again even though the unpacked
        // files are still cached.
        cached.delete();
        AdFixture third = new AdFixture();
        third.load(new CustomAdsAndroidAdapter(), context, cdn.url("promo.zip"), STORE);
        assertEquals(Arrays.asList("onSuccess"), third.events);
        assertTrue(cached.isFile());
    }

    @Test
    public void badCdnOrNoContextEndsInNoFill() throws Exception {
        // A malformed URL and a missing file on the server both end in onFailure with the message
        // "No fill". So does a null context.
        for (String cdnUrl : new String[]{"not a url", cdn.url("missing.zip")}) {
            AdFixture failed = new AdFixture();
            failed.load(new CustomAdsAndroidAdapter(), context, cdnUrl, STORE);
            assertEquals(Arrays.asList("onFailure(No fill)"), failed.events);
        }
        AdFixture noContext = new AdFixture();
        noContext.load(new CustomAdsAndroidAdapter(), null, cdn.url("promo.zip"), STORE);
        assertEquals(Arrays.asList("onFailure(No fill)"), noContext.events);
    }

    @Test
    public void zipEntryLeadingOutsideTheDestinationIsSkipped() throws Exception {
        File zip = new File(cdnFolder.getRoot(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write(1);
            out.putNextEntry(new ZipEntry("inside.txt"));
            out.write(2);
        }
        File destination = cdnFolder.newFolder("out");
        // The entry that would climb out of the destination is skipped without failing the whole
        // unzip, which still returns true. The destination path is passed with a trailing slash.
        assertTrue(FileUtils.unzip(zip.getPath(), destination.getPath() + "/"));
        assertTrue(new File(destination, "inside.txt").isFile());
        assertFalse(new File(cdnFolder.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void showReportsOpenedVideoStartAndImpression() throws Exception {
        AdsView view = loadAndShow(5000).get();
        // The order is fixed: onSuccess from loading, then onAdOpened, onVideoStart and
        // reportAdImpression once the surface exists.
        assertEquals(Arrays.asList("onSuccess", "onAdOpened", "onVideoStart", "reportAdImpression"), admob.events);
        assertTrue(view.mediaPlayer.isPlaying());
    }

    @Test
    public void completionShowsTheEndCardAndRewardsOnce() throws Exception {
        AdsView view = loadAndShow(5000).get();
        // 6000 ms is past the video's 5000 ms, so playback completes within this advance.
        advance(6000);
        assertTrue(admob.events.contains("onVideoComplete"));
        // The reward of amount 1 is recorded exactly once, even though the countdown also ends
        // during this advance.
        assertEquals(1, admob.events.stream().filter(e -> e.startsWith("onUserEarnedReward(1)")).count());
        assertEquals(View.VISIBLE, view.endCardPlayButton.getVisibility());
        assertEquals(View.VISIBLE, view.endCardBackgroundImage.getVisibility());
        // The end card hides the store button by making it INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, view.storeButton.getVisibility());
    }

    @Test
    public void storeButtonOpensTheStoreRewardsAndCloses() throws Exception {
        AdsView view = loadAndShow(5000).get();
        view.storeButton.performClick();
        Intent store = shadowOf(view).getNextStartedActivity();
        assertEquals(STORE, store.getDataString());
        // A click before completion still grants the reward, then closes the ad and finishes the
        // activity.
        assertTrue(admob.events.containsAll(Arrays.asList("onUserEarnedReward(1)", "onAdClosed")));
        assertTrue(view.isFinishing());
    }

    @Test
    public void closeAndBackBeforeCompletionAreIgnoredWhileARewardIsRequired() throws Exception {
        AdsView view = loadAndShow(5000).get();
        // Close and back are both ignored until a reward has been earned, so the activity stays
        // open with no onAdClosed.
        view.closeButton.performClick();
        view.onBackPressed();
        assertFalse(view.isFinishing());
        assertFalse(admob.events.contains("onAdClosed"));

        advance(6000);
        view.closeButton.performClick();
        assertTrue(view.isFinishing());
        assertEquals("onAdClosed", admob.events.get(admob.events.size() - 1));
    }

    @Test
    public void countdownEndEnablesClose() throws Exception {
        AdsView view = loadAndShow(5000).get();
        assertFalse(view.closeButton.isClickable());
        advance(2000);
        // Worked through: the video is 5000 ms and 2000 ms have passed, so the counter reads 3
        // seconds left.
        assertEquals("3", view.counterText.getText().toString());
        advance(4000);
        assertTrue(view.closeButton.isClickable());
        // After 6000 ms in all, the countdown has hidden its text entirely (GONE) and set
        // rewarded.
        assertEquals(View.GONE, view.counterText.getVisibility());
        assertTrue(view.rewarded);
    }

    @Test
    public void pauseKeepsThePositionAndResumeGoesOn() throws Exception {
        ActivityController<AdsView> controller = loadAndShow(5000);
        AdsView view = controller.get();
        advance(2000);
        controller.pause();
        assertTrue(view.paused);
        assertFalse(view.mediaPlayer.isPlaying());
        // Pausing stores the player's current position in playbackPosition.
        assertEquals(view.mediaPlayer.getCurrentPosition(), view.playbackPosition);

        controller.resume();
        // Resuming needs the surface to be created again before playback restarts.
        AdFixture.createSurface(view);
        assertFalse(view.paused);
        assertTrue(view.mediaPlayer.isPlaying());
        // 2000 ms before the pause plus 3500 ms after it is more than 5000 ms, so the video
        // completes.
        advance(3500);
        assertTrue(admob.events.contains("onVideoComplete"));
    }

    @Test
    public void unreadableVideoOrMediaErrorReportsFailedToShow() throws Exception {
        admob.load(adapter, context, cdn.url("promo.zip"), STORE);
        Activity host = Robolectric.setupActivity(Activity.class);
        adapter.showAd(host);
        // Here the video has no media info registered, so preparing fails. This is reported as
        // onAdFailedToShow right after onSuccess, and the activity finishes.
        AdsView unreadable = Robolectric.buildActivity(AdsView.class, shadowOf(host).getNextStartedActivity()).setup().get();
        AdFixture.createSurface(unreadable);
        assertTrue(admob.events.get(1).startsWith("onAdFailedToShow(error : "));
        assertTrue(unreadable.isFinishing());

        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(5000, 0);
        // An error with what 1 and extra -1004 is scheduled at 1000 ms into playback, so advancing
        // 1500 ms reaches it. Its text is passed through to AdMob.
        media.scheduleErrorAtOffset(1000, 1, -1004);
        AdFixture.show(adapter, Robolectric.setupActivity(Activity.class), media);
        advance(1500);
        assertTrue(admob.events.contains("onAdFailedToShow(media player error, WHAT: 1 EXTRA: -1004)"));
    }
}
