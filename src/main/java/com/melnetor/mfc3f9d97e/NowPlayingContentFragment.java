/*
 * Shows the now-playing page: a cover image inside two accent-coloured rings, a logo, and an
 * optional sleep-timer countdown, all driven by the shared ConfigSingleton. onCreateView finds the
 * views, starts the countdown if the config holds one, sizes and colours the rings in setCover,
 * loads the cover and logo, then lifts the logo by the margin setCover read. If the accent colour
 * is not yet in the config, a 100 ms poll paints the rings once it appears. isOnFocus, set in
 * onCreateView and cleared in onPause, decides when a detach/attach rebuilds the view after
 * rotation or a resume.
 */
package com.melnetor.mfc3f9d97e;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class NowPlayingContentFragment extends Fragment {

    View rootView;
    RoundedImageView albumCover;
    int logoMargin;
    View outerRound;
    View innerRound;
    ConfigSingleton config;
    boolean logoOnTop = false;
    ImageView logoImage;
    TextView sleepTimer;
    CountDownTimer countDownTimer;
    boolean isOnFocus;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.now_playing, container, false);
        // Starting as true keeps the onResume that follows creation from rebuilding the view a
        // second time; onPause clears it.
        isOnFocus = true;
        albumCover = (RoundedImageView) rootView.findViewById(R.id.albumCover);
        logoImage = (ImageView) rootView.findViewById(R.id.logoImage);
        innerRound = rootView.findViewById(R.id.albumCoverRoundInner);
        outerRound = rootView.findViewById(R.id.albumCoverRoundOuter);
        sleepTimer = (TextView) rootView.findViewById(R.id.nowPlayingSleepTimer);
        config = ConfigSingleton.getInstance();
        // A non-null timer in the config means a sleep timer is running, and the local countdown
        // only mirrors its remaining time on the label.
        if(config.getCountDownTimer() != null) {
            sleepTimer.setVisibility(View.VISIBLE);
            startTimer(config.getCountDownRemains());
        }
        else
            sleepTimer.setVisibility(View.INVISIBLE);

        // setCover must run before the margin change below because it fills logoMargin; run later,
        // logoMargin would still be 0 and the logo would not move.
        setCover();
        // An empty url makes reloadCover load the current song's big image.
        reloadCover("");
        reloadLogo();

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) logoImage.getLayoutParams();
        // The logo moves up by logoMargin pixels: a 40 px top margin with a 16 px logoMargin
        // becomes 24 px.
        marginParams.topMargin = marginParams.topMargin - logoMargin;
        logoImage.setLayoutParams(marginParams);

        return rootView;
    }

    /**
     * Cancels any earlier countdown first, so only one timer ever writes to the label; the new one
     * ticks once per 1000 ms.
     */
    private void startTimer(long countDownTime) {
        if (countDownTimer != null)
            countDownTimer.cancel();
        countDownTimer = new CountDownTimer(countDownTime, 1000) {

            public void onTick(long millisUntilFinished) {

                // Splits the remaining milliseconds into whole hours, minutes within the hour and
                // seconds within the minute: 3,725,000 ms gives 1 h, 62 − 60 = 2 min and 3725 −
                // 3720 = 5 s, shown as "01:02:05".
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Clearing the field leaves the next startTimer nothing to cancel, and the label
                // is hidden once time runs out.
                countDownTimer = null;
                sleepTimer.setVisibility(View.INVISIBLE);
            }

        }.start();

    }

    /**
     * The Timer fires on its own thread every 100 ms, but each tick posts to a Handler made on the
     * calling thread, so the view changes run there. Once the accent colour exists the rings get 1
     * dp and 2 dp strokes and the timer is cancelled; any exception, such as an unparseable colour
     * string, also stops the polling.
     */
    public void callUpdateUITask() {
        final Handler handler = new Handler();

        final Timer timer = new Timer();

        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if(config.getAccentColor() != null) {
                                DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                                ((GradientDrawable) outerRound.getBackground()).setStroke((int) (1 * metrics.density), Color.parseColor(config.getAccentColor()));
                                ((GradientDrawable) innerRound.getBackground()).setStroke((int) (2 * metrics.density), Color.parseColor(config.getAccentColor()));

                                timer.cancel();
                            }
                        } catch (Exception e) {
                            timer.cancel();
                        }
                    }
                });
            }
        };

        // poll every 100 ms until the accent color is available
        timer.schedule(doAsynchronousTask, 0, 100);

    }

    private void setCover() {
        // Read here so that onCreateView can apply it to the logo after this method returns.
        logoMargin = (int) this.getResources().getDimension(R.dimen.logo_margin);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        if(config.getAccentColor() != null) {
            ((GradientDrawable)outerRound.getBackground()).setStroke((int) (1 * metrics.density), Color.parseColor(config.getAccentColor()));
            ((GradientDrawable)innerRound.getBackground()).setStroke((int) (2 * metrics.density), Color.parseColor(config.getAccentColor()));
        }
        else {
           callUpdateUITask();

        }



        // Screen sides in dp, so the ring sizes below do not depend on pixel density.
        float dpHeight = metrics.heightPixels / metrics.density;
        float dpWidth = metrics.widthPixels / metrics.density;


         // Only phones in portrait are resized; tablets and landscape keep the sizes from the
         // layout.
         if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !getResources().getBoolean(R.bool.isTablet)) {
            float denominator1 = 1.49f;
            float denominator2 = 1.59f;
            float denominator3 = 1.8f;

             // Very small or wide screens use larger divisors, so the rings take a smaller share
             // of the short side. With a 360 dp side: outer 360/1.8 = 200 dp, inner 360/1.94 ≈
             // 185.6 dp, cover 360/2.18 ≈ 165.1 dp; with 300 dp: 201.3, 188.7 and 166.7 dp.
             if(Math.min(dpHeight, dpWidth) <=  150 || Math.min(dpHeight, dpWidth) >=  320) {
                 denominator1 = 1.8f;
                 denominator2 = 1.94f;
                 denominator3 = 2.18f;

             }

            float outerCircle = (Math.min(dpHeight, dpWidth)/denominator1);
            float innerCircle = (Math.min(dpHeight, dpWidth)/denominator2);
            float cover = (Math.min(dpHeight, dpWidth)/denominator3);


            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) outerRound.getLayoutParams();
            // dp to px, rounded by adding 0.5 before truncating: 200 dp at density 2 gives 400.5,
            // stored as 400 px.
            marginParams.width = (int) (outerCircle * metrics.density + 0.5f);
            marginParams.height = (int) (outerCircle * metrics.density + 0.5f);

            marginParams = (ViewGroup.MarginLayoutParams) innerRound.getLayoutParams();
            marginParams.width = (int) (innerCircle * metrics.density + 0.5f);
            marginParams.height = (int) (innerCircle * metrics.density + 0.5f);

            marginParams = (ViewGroup.MarginLayoutParams) albumCover.getLayoutParams();
            marginParams.width = (int) (cover * metrics.density + 0.5f);
            marginParams.height = (int) (cover * metrics.density + 0.5f);


            // marginParams now belongs to the cover, whose top margin is the outer ring's size
            // over 11.1: 400.5 / 11.1 ≈ 36 px.
            marginParams.topMargin = (int) (((outerCircle * metrics.density + 0.5f)/11.1f));

        }


    }

    public void reloadCover(String url) {
        ImageLoader imageLoader = new ImageLoader();


        if(url.length() == 0)
            imageLoader.DisplayImage(config.getCurrentSong().bigImageUrl, albumCover, R.drawable.avatar);
        else
            imageLoader.DisplayImage(url, albumCover, R.drawable.avatar);

        // An artwork setting of "none" hides the rings and cover; null or any other value shows
        // them.
        if(config.getArtwork() != null && config.getArtwork().equals("none")) {
            hideCoverNoAnimation();
        }
        else {
            showCoverNoAnimation();
        }
    }

    /**
     * isSwipe is ignored; the cover is always shown at once.
     */
    public void showCover(boolean isSwipe) {
        showCoverNoAnimation();
    }

    private void showCoverNoAnimation() {
        outerRound.setVisibility(View.VISIBLE);
        innerRound.setVisibility(View.VISIBLE);
        albumCover.setVisibility(View.VISIBLE);

        // logoOnTop records whether the cover is showing; hiding the cover and a configuration
        // change reset it to false.
        logoOnTop = true;

    }

    public void hideCoverNoAnimation() {
        outerRound.setVisibility(View.INVISIBLE);
        innerRound.setVisibility(View.INVISIBLE);
        albumCover.setVisibility(View.INVISIBLE);

        logoOnTop = false;
    }

    public void reloadLogo() {
        ImageLoader imageLoader = new ImageLoader();
        // A transparent placeholder means nothing is drawn until the logo loads.
        imageLoader.DisplayImage(config.getLogoImage(), logoImage, android.R.color.transparent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        logoOnTop = false;
        // Detaching and reattaching runs onCreateView again, so ring sizes are recomputed for the
        // new orientation; this happens only while the fragment is not paused.
        if(isOnFocus) {
            if (!isDetached())
                getFragmentManager().beginTransaction().detach(this).attach(this).commit();

            isOnFocus = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        isOnFocus = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A resume after onPause rebuilds the view so the cover, logo and countdown reflect the
        // current config.
        if(!isOnFocus) {
            if (!isDetached())
                getFragmentManager().beginTransaction().detach(this).attach(this).commit();

            isOnFocus = true;
        }
    }
}
