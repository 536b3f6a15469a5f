/*
 * Drives an ad view's countdown: each tick shows the whole seconds left, and when time runs out it
 * hides the counter, enables the close button with its bitmap, and grants the reward once.
 */
package ads.remote;

import android.os.CountDownTimer;
import android.view.View;

import com.drasano.customadsandroid.AdsView;

public class AdsCountdownTimer extends CountDownTimer {

    public final AdsView adsView;

    public AdsCountdownTimer(AdsView adsView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.adsView = adsView;
    }

    @Override
    public void onTick(long ms) {

        // Integer division truncates, so 2999 ms shows as 2.
        adsView.counterText.setText("" + (ms / 1000L));
    }

    @Override
    public void onFinish() {

        adsView.counterText.setVisibility(View.GONE);

        adsView.closeButton.setImageBitmap(adsView.closeBitmap);
        adsView.closeButton.setClickable(true);

        if (!adsView.rewarded) {
            adsView.grantReward();
            adsView.rewarded = true;
        }
    }
}
