package com.drasano.customadsandroid;

import ads.remote.AdsCountdownTimer;
import ads.remote.FileUtils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

/**
 * Full-screen player for a cached ad: plays ads.mp4 from the unzipped folder, shows an end card
 * when the video finishes, and reports each event through the static adapter.
 */
public class AdsView extends AppCompatActivity {

    /// adapter object, sending the game with CustomAdsAndroidAdapter object data
    public static CustomAdsAndroidAdapter adapter;
    /**
     * Holds the application context, not the activity; it is the data source context for both the
     * metadata retriever and the player.
     */
    public Context context;

    /// media player for video media
    public MediaPlayer mediaPlayer;
    /// CountDown object for counting ad closing
    public CountDownTimer countDownTimer;

    /// all resource file paths
    public String logoPath, counterPath, soundOnPath, soundOffPath, playNormalPath, playPressPath,
            closePath, playNowNormalPath, playNowPressPath, endCardLogoPath, endCardBackgroundPath,
            configPath, directoryPath, videoPath;

    /// all images object
    public Bitmap logoBitmap, counterBitmap, soundOnBitmap, soundOffBitmap, playNormalBitmap,
            closeBitmap, playNowNormalBitmap, endCardLogoBitmap, frameBitmap, endCardBackgroundBitmap;

    /// all buttons
    public ImageButton closeButton, muteButton, storeButton, endCardPlayButton;

    /// all images
    public ImageView logoImage, endCardLogoImage, endCardBackgroundImage, endCardVideoImage;
    public TextView counterText;

    /// surface view for video
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;

    /// url to play store
    public String storeUrl;

    /// ad duration, in milliseconds, 30 seconds as default
    public int adDuration = 30000;
    /// video length, in milliseconds, 0 as default
    public int videoDuration = 0;

    /// video volume
    public float volume = 0.5f;

    /// store reward if reach end of the video
    public boolean rewarded = false, requireReward = true, muted = false, completed = false;
    /// store player's playback position
    public int playbackPosition = 0;
    /// is video is in paused mode
    public boolean paused = false;

    /// first create activity method
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        /// init object
        super.onCreate(savedInstanceState);

        /// set layout as adsview layout
        setContentView(R.layout.adsview);

        context = getApplicationContext();

        /// get intents from previous activity
        Bundle extra = getIntent().getExtras();
        /// get the ad video folderName from extras, for images, fileDirectory, video
        String folderName = extra.getString("folderName");
        /// get the fileDirectory : <cacheDir>/folderName/
        directoryPath = getCacheDir() + "/" + folderName.replace(".zip", "") + "/";
        /// define all file path of the resource, used for video, logo, counter, sound on, sound off, play normal, play hover, close button
        videoPath = directoryPath + "ads.mp4";
        // Every resource is looked up in directoryPath, which is the folder name with ".zip"
        // removed, e.g. "promo.zip" gives "<cacheDir>/promo/".
        logoPath = directoryPath + "logo.png";
        endCardLogoPath = directoryPath + "end_card_logo.png";
        endCardBackgroundPath = directoryPath + "end_card_background.png";
        counterPath = directoryPath + "counter.png";
        soundOnPath = directoryPath + "sound_on.png";
        soundOffPath = directoryPath + "sound_off.png";
        playPressPath = directoryPath + "play_press.png";
        playNormalPath = directoryPath + "play_normal.png";
        closePath = directoryPath + "close.png";
        playNowNormalPath = directoryPath + "play_now_normal.png";
        playNowPressPath = directoryPath + "play_now_press.png";
        configPath = directoryPath + "config.txt";

        /// get store url
        storeUrl = extra.getString("store");

        /// create new media player
        mediaPlayer = new MediaPlayer();

        /// set each button click event listeners
        closeButton = findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });

        storeButton = findViewById(R.id.btnStore);
        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });

        muteButton = findViewById(R.id.btnMute);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unmuting restores the fixed volume (0.5), not the player's starting volume;
                // until the first toggle the player runs at its own default.
                if (muted) {
                    /// volume on
                    mediaPlayer.setVolume(volume, volume);
                    muteButton.setImageBitmap(soundOnBitmap);
                    muted = false;
                } else {
                    /// mute
                    mediaPlayer.setVolume(0, 0);
                    muteButton.setImageBitmap(soundOffBitmap);
                    muted = true;
                }
            }
        });

        endCardPlayButton = findViewById(R.id.btnEndCardPlay);
        endCardPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });

        /// get images from cached folder with their images paths and set them as bitmap
        logoImage = findViewById(R.id.imgLogo);
        endCardLogoImage = findViewById(R.id.imgEndCardLogo);
        endCardBackgroundImage = findViewById(R.id.imgEndCardBackground);
        endCardVideoImage = findViewById(R.id.imgEndCardVideoBase);
        counterText = findViewById(R.id.txtCounter);
        // Any of these bitmaps may be null; each is checked before use, so a missing image keeps
        // the layout's own image.
        logoBitmap = FileUtils.decodeBitmap(new File(logoPath).getPath());
        counterBitmap = FileUtils.decodeBitmap(new File(counterPath).getPath());
        soundOnBitmap = FileUtils.decodeBitmap(new File(soundOnPath).getPath());
        soundOffBitmap = FileUtils.decodeBitmap(new File(soundOffPath).getPath());
        playNormalBitmap = FileUtils.decodeBitmap(new File(playNormalPath).getPath());
        closeBitmap = FileUtils.decodeBitmap(new File(closePath).getPath());
        if (logoBitmap != null) {
            logoImage.setImageBitmap(logoBitmap);
        }
        if (counterBitmap != null) {
            // Clicks on the close button are disabled only when counter.png loaded; without it the
            // button stays clickable and closeAd alone decides.
            closeButton.setClickable(false);
            closeButton.setImageBitmap(counterBitmap);

        }
        if (soundOnBitmap != null) {
            muteButton.setImageBitmap(soundOnBitmap);
        }

        if (playNormalBitmap != null) {
            storeButton.setImageBitmap(playNormalBitmap);
        }

        endCardLogoBitmap = FileUtils.decodeBitmap(new File(endCardLogoPath).getPath());
        endCardBackgroundBitmap = FileUtils.decodeBitmap(new File(endCardBackgroundPath).getPath());
        playNowNormalBitmap = FileUtils.decodeBitmap(new File(playNowNormalPath).getPath());
        if (endCardLogoBitmap != null) {
            endCardLogoImage.setImageBitmap(endCardLogoBitmap);
        }
        if (endCardBackgroundBitmap != null) {
            endCardBackgroundImage.setImageBitmap(endCardBackgroundBitmap);
        }
        if (playNowNormalBitmap != null) {
            endCardPlayButton.setImageBitmap(playNowNormalBitmap);
        }

        /// set the surface view as the video place
        surfaceView = findViewById(R.id.sfvAds);
        /// create listener for the surface view to prevent click event
        surfaceView.setOnClickListener(new View.OnClickListener() {
            // An empty listener still makes the view clickable, so taps on the video are consumed
            // here and do nothing.
            @Override
            public void onClick(View v) {

            }
        });
        /// ads video is read from fileDirectory by the media player
        /// get the surface holder as the object placer of the video
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            /// if surface ready, all file is setup from raw download
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                // Resume path after onPause: the paused player is reattached to the new surface,
                // and the countdown restarts for the rest of the video. Example: videoDuration
                // 30000 and playbackPosition 12000 gives 18000 ms.
                if (paused) {
                    mediaPlayer.setDisplay(surfaceHolder);
                    mediaPlayer.start();
                    paused = false;
                    countDownTimer = new AdsCountdownTimer(AdsView.this, videoDuration - playbackPosition, 1000).start();
                    return;
                }

                // Kept as the message when an IOException is thrown; other exceptions replace it.
                String errorLogs = "Fail to get file from internal storage";
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, Uri.fromFile(new File(videoPath)));

                    // extractMetadata can return null, and Integer.parseInt(null) throws
                    // NumberFormatException, which lands in the generic catch below.
                    int videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    int videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                    /// get ad video length, in milliseconds
                    videoDuration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    /// last whole second of the video, in microseconds
                    int duration = (Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000) * 1000 * 1000;
                    Log.w("CustomAds", "duration : " + duration);
                    // Frame for the end card at the last whole second, in microseconds. Example:
                    // 30500 ms gives 30 s, then 30,000,000 µs; the nearest sync frame is used. The
                    // int holds this only for videos shorter than about 35 minutes.
                    frameBitmap = retriever.getFrameAtTime(duration, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                    if (frameBitmap != null) {
                        endCardVideoImage.setImageBitmap(frameBitmap);
                    }
                    retriever.release();
                    /// setup ad video for media player
                    if (requireReward) {
                        // When a reward is required the countdown spans the whole video instead of
                        // the 30 s default.
                        adDuration = videoDuration;
                    }

                    // A square video counts as portrait.
                    if (videoWidth > videoHeight) {
                        /// video width > video height, set landscape
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        /// set portrait
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }

                    mediaPlayer.setDataSource(context, Uri.fromFile(new File(videoPath)));
                    mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    // Preparation is asynchronous; playback and the countdown start only in
                    // onPrepared.
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setDisplay(surfaceHolder);

                    // Each successful preparation starts a countdown of adDuration and reports the
                    // full-screen events once.
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        /// if media is prepared
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            /// game now play as full screen
                            /// start play media player
                            mediaPlayer.start();
                            /// countdown over the ad length, ticking every 1 second
                            countDownTimer = new AdsCountdownTimer(AdsView.this, adDuration, 1000).start();
                            /// send message to the game as full screen
                            onAdFullScreen();
                        }
                    });

                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        /// if media player end
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Set before anything else so that closeAd and the back button now
                            // allow closing.
                            completed = true;
                            /// send video play complete
                            onVideoComplete();

                            /// show end card
                            storeButton.setVisibility(View.INVISIBLE);
                            muteButton.setVisibility(View.INVISIBLE);
                            logoImage.setVisibility(View.INVISIBLE);
                            endCardBackgroundImage.setVisibility(View.VISIBLE);
                            endCardLogoImage.setVisibility(View.VISIBLE);
                            endCardPlayButton.setVisibility(View.VISIBLE);
                            endCardVideoImage.setVisibility(View.VISIBLE);

                            /// grant reward
                            if (!rewarded) {
                                grantReward();
                                rewarded = true;
                            }
                        }
                    });

                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        /// if ads media player cannot play
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extras) {
                            String failError = "media player error, WHAT: " + what + " EXTRA: " + extras;
                            onAdFailedToShow(failError);
                            // Returning false makes MediaPlayer also call the completion listener,
                            // so an error shows the end card and grants the reward too.
                            return false;
                        }
                    });

                    // Skips the failure handling below; only setup failures reach it.
                    return;
                } catch (IOException e) {
                    /// keep the default error message
                } catch (Exception e) {
                    e.printStackTrace();
                    errorLogs = "error : " + e.getMessage();
                }
                Log.w("CustomAds", errorLogs);
                try {
                    retriever.release();
                } catch (IOException e) {
                    // Nothing is left to release.
                }
                // A video that never started is reported to the adapter and closes the ad, as it
                // can't play or complete. A surface created again after the video started fails
                // here too, as the player already holds the video, and the ad goes on.
                if (countDownTimer == null) {
                    onAdFailedToShow(errorLogs);
                    finish();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            /// if surface destroyed, stop media player
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only a playing player is stopped. After onPause the player is paused, not
                // playing, so it survives here and the resume path can call start() again.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.stop();
            }
        });
    }

    /**
     * Releases the player and clears the static adapter, so later reports from this class are
     * dropped with a warning.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        adapter = null;
    }

    /**
     * Opening the store counts as a finished ad: the reward is granted if still pending, then the
     * ad closes.
     */
    private void openStore() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
        startActivity(i);
        if (!rewarded) {
            grantReward();
            rewarded = true;
        }
        onAdClosed();
        finish();
    }

    /**
     * Close rules: while a reward is required, closing is ignored until the video has completed.
     * Otherwise the ad closes, granting the reward only if the video completed.
     */
    public final void closeAd() {
        if (requireReward && !completed) {
            /// if this ads should play till end,
            /// return nothing while it haven't complete
            return;
        } else {
            /// ads already complete, close this ads

            /// grant reward and close
            if (completed && !rewarded) {
                grantReward();
                rewarded = true;
            }
            onAdClosed();
            finish();
        }
    }

    /**
     * Static entry point that applies the same rules as closeAd to the given view.
     */
    public static void closeView(AdsView adsView) {
        adsView.closeAd();
    }

    /**
     * The adapter sits in a static field, so only the most recently set adapter receives reports.
     */
    public static void setAdapter(CustomAdsAndroidAdapter adapter) {
        Log.i("CustomAds", "View initialized");
        AdsView.adapter = adapter;
    }

    /**
     * Each report method below does nothing but log when the adapter is null, e.g. after
     * onDestroy.
     */
    public final void grantReward() {
        /// let admob know user have rewarded
        if (adapter == null) {
            Log.w("CustomAds", "View, adapter is null");
            return;
        }
        adapter.onAdRewarded();
    }

    private void onAdFullScreen() {
        if (adapter == null) {
            Log.w("CustomAds", "View, adapter is null");
            return;
        }
        adapter.onAdFullScreen();
    }

    private void onAdClosed() {
        if (adapter == null) {
            Log.w("CustomAds", "View, adapter is null");
            return;
        }
        adapter.onAdClosed();
    }

    private void onAdFailedToShow(String error) {
        if (adapter == null) {
            Log.w("CustomAds", "View, adapter is null");
            return;
        }
        adapter.onAdFailedToShow(error);
    }

    private void onVideoComplete() {
        if (adapter == null) {
            Log.w("CustomAds", "View, adapter is null");
            return;
        }
        adapter.onVideoComplete();
    }

    /// when press back
    @Override
    public void onBackPressed() {
        /// ads could be stopped
        if (!requireReward) {
            // Without a required reward, back behaves like the close button.
            closeAd();
            return;
        }
        // With a required reward, back is ignored until the reward has been granted. closeAd then
        // still requires completion.
        if (!rewarded) {
            return;
        }
        /// ads should be played to end, then close
        closeAd();
    }

    /// when paused, remember the playback position and stop the countdown
    @Override
    public void onPause() {
        super.onPause();
        // isPlaying implies onPrepared or the resume path already created countDownTimer, so
        // cancel() has a timer. The paused flag sends the next surfaceCreated down the resume
        // path.
        if (mediaPlayer.isPlaying()) {
            playbackPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
            paused = true;
            countDownTimer.cancel();
        }
    }
}
