package com.melnetor.mfc3f9d97e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.devbrackets.android.exomedia.AudioPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    AppHost host;
    MainActivity activity;
    ConfigSingleton config;

    void launch(AppHost appHost) {
        host = appHost;
        activity = host.launch();
        config = ConfigSingleton.getInstance();
        host.waitFor(() -> "Melnetor Radio".equals(text(activity, R.id.nowPlayingTitle)));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    View notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(64);
        return notification.contentView.apply(activity.getApplicationContext(), new FrameLayout(activity));
    }

    @Test
    public void playButtonBuffersPlaysAndStops() throws Exception {
        launch(new AppHost());
        View fab = activity.findViewById(R.id.fab);
        View spinner = activity.findViewById(R.id.play_button_spinner);

        fab.performClick();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertFalse(fab.isEnabled());

        host.waitFor(() -> config.getIsMusicPlaying() && fab.isEnabled());
        assertTrue(config.getMediaPlayerPlaying());
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertEquals(View.VISIBLE, notification().findViewById(R.id.btn3).getVisibility());
        assertEquals(View.GONE, notification().findViewById(R.id.btn2).getVisibility());

        fab.performClick();
        host.waitFor(() -> notification().findViewById(R.id.btn2).getVisibility() == View.VISIBLE);
        assertFalse(config.getIsMusicPlaying());
        assertTrue(config.getMediaPlayer() == null);
    }

    @Test
    public void notificationButtonsPlayAndPause() throws Exception {
        launch(new AppHost());

        notification().findViewById(R.id.btn2).performClick();
        host.waitFor(() -> config.getIsMusicPlaying());

        notification().findViewById(R.id.btn3).performClick();
        host.waitFor(() -> !config.getIsMusicPlaying());
    }

    @Test
    public void nowPlayingFollowsTheStation() throws Exception {
        launch(new AppHost(AppHost.STATION, 3000, 3600000));
        activity.findViewById(R.id.fab).performClick();

        host.waitFor(() -> "Midnight Signal".equals(text(activity, R.id.nowPlayingTitle)));
        assertEquals("The Night Owls", text(activity, R.id.nowPlayingArtist));
        assertEquals("Midnight Signal", ((TextView) notification().findViewById(R.id.notificationTitle)).getText().toString());
        assertEquals("The Night Owls", ((TextView) notification().findViewById(R.id.notificationArtist)).getText().toString());

        host.waitFor(() -> "Northern Static".equals(text(activity, R.id.nowPlayingTitle)));
        assertEquals("Aurora Lane", text(activity, R.id.nowPlayingArtist));
    }

    @Test
    public void autoplayPlaysWithoutAPress() throws Exception {
        launch(new AppHost(AppHost.station("\"autoplay\": false", "\"autoplay\": true"), 60000, 3600000));
        host.waitFor(() -> config.getIsMusicPlaying());
    }

    @Test
    public void endedStreamReconnects() throws Exception {
        launch(new AppHost(AppHost.STATION, 60000, 5000));
        activity.findViewById(R.id.fab).performClick();
        host.waitFor(() -> config.getIsMusicPlaying());
        final AudioPlayer first = config.getMediaPlayer();

        host.waitFor(() -> config.getMediaPlayer() != first && config.getMediaPlayerPlaying());
    }
}
