/*
 * Robolectric tests of playback through the floating play button, the notification's buttons,
 * autoplay, reconnection, phone calls and the choice of stream output. Each test launches the
 * station through AppHost and drives the app from outside. It then waits with host.waitFor for
 * state in ConfigSingleton, in the views or in the notification built from the service's panel.
 * ShadowMediaPlayer's media info sets how long a stream lasts and how long it buffers.
 */
package com.melnetor.mfc3f9d97e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.devbrackets.android.exomedia.AudioPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    AppHost host;
    MainActivity activity;
    ConfigSingleton config;

    /**
     * Fills the shared fields; tests that switch stations call it again after host.stop.
     */
    void launch(AppHost appHost) {
        host = appHost;
        activity = host.launchStation();
        config = ConfigSingleton.getInstance();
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
        // 64 is the service's NOTIFICATION_ID.
        Notification notification = shadowOf(manager).getNotification(64);
        // The RemoteViews are inflated into a throwaway FrameLayout so their buttons can be found
        // and clicked; each call inflates the latest notification afresh.
        return notification.contentView.apply(activity.getApplicationContext(), new FrameLayout(activity));
    }

    @Test
    public void playButtonBuffersPlaysAndStops() throws Exception {
        launch(new AppHost());
        View fab = activity.findViewById(R.id.fab);
        View spinner = activity.findViewById(R.id.play_button_spinner);

        fab.performClick();
        // Right after the click the stream is buffering, so the spinner shows and the button stays
        // disabled until playback starts.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertFalse(fab.isEnabled());

        host.waitFor(() -> config.getIsMusicPlaying() && fab.isEnabled());
        assertTrue(config.getMediaPlayerPlaying());
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertEquals(R.drawable.ic_pause_white_24dp, shadowOf(((FloatingActionButton) fab).getDrawable()).getCreatedFromResId());
        // While playing, the notification shows btn3 and hides btn2; once stopped, btn2 shows
        // again.
        assertEquals(View.VISIBLE, notification().findViewById(R.id.btn3).getVisibility());
        assertEquals(View.GONE, notification().findViewById(R.id.btn2).getVisibility());

        fab.performClick();
        host.waitFor(() -> shadowOf(((FloatingActionButton) fab).getDrawable()).getCreatedFromResId() == R.drawable.ic_play_arrow_white_24dp);
        assertFalse(config.getIsMusicPlaying());
        // Stopping releases the player instead of pausing it.
        assertTrue(config.getMediaPlayer() == null);
        assertEquals(View.VISIBLE, notification().findViewById(R.id.btn2).getVisibility());
    }

    @Test
    public void notificationButtonsPlayAndPauseAndSwipingStops() throws Exception {
        launch(new AppHost());

        // btn2 starts playback and btn3 stops it.
        notification().findViewById(R.id.btn2).performClick();
        host.waitFor(() -> config.getIsMusicPlaying());

        notification().findViewById(R.id.btn3).performClick();
        host.waitFor(() -> !config.getIsMusicPlaying());

        notification().findViewById(R.id.btn2).performClick();
        host.waitFor(() -> config.getIsMusicPlaying());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Swiping the notification away sends its deleteIntent, which must stop playback.
        shadowOf(manager).getNotification(64).deleteIntent.send();
        host.waitFor(() -> !config.getIsMusicPlaying());
    }

    @Test
    public void nowPlayingFollowsTheStation() throws Exception {
        // Tracks last 10 000 ms instead of 60 000, so the title moves from the first track to the
        // jingle within the wait.
        launch(new AppHost(AppHost.STATION, 10000, 3600000));
        activity.findViewById(R.id.fab).performClick();

        host.waitFor(() -> "Midnight Signal".equals(text(activity, R.id.nowPlayingTitle)));
        assertEquals("The Night Owls", text(activity, R.id.nowPlayingArtist));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nowPlayingImage).getVisibility());
        // The notification shows the same split artist and title as the screen.
        assertEquals("Midnight Signal", ((TextView) notification().findViewById(R.id.notificationTitle)).getText().toString());
        assertEquals("The Night Owls", ((TextView) notification().findViewById(R.id.notificationArtist)).getText().toString());

        // a title without " - " is all title
        host.waitFor(() -> "Melnetor Radio Jingle".equals(text(activity, R.id.nowPlayingTitle)));
        assertEquals("", text(activity, R.id.nowPlayingArtist));
        // This host is stopped before a second one starts with its own playlist; tearDown stops
        // the second.
        host.stop();

        // a title that ends with " - " is all artist
        launch(new AppHost(AppHost.playing("Kestrel - "), 60000, 3600000));
        activity.findViewById(R.id.fab).performClick();
        host.waitFor(() -> "Kestrel".equals(text(activity, R.id.nowPlayingArtist)));
        assertEquals("", text(activity, R.id.nowPlayingTitle));
    }

    @Test
    public void autoplayPlaysWithoutAPress() throws Exception {
        // playing takes the station's title off the screen at once, so this waits for the stream alone
        host = new AppHost(AppHost.station("\"autoplay\": false", "\"autoplay\": true"), 60000, 3600000);
        activity = host.launch();
        host.waitFor(() -> ConfigSingleton.getInstance().getIsMusicPlaying());
    }

    @Test
    public void endedStreamReconnects() throws Exception {
        // A stream lasting 5000 ms ends five seconds in, and the app must answer it with a new
        // player.
        launch(new AppHost(AppHost.STATION, 60000, 5000));
        activity.findViewById(R.id.fab).performClick();
        host.waitFor(() -> config.getIsMusicPlaying());
        // The first player is kept so that the wait can tell a new player from the same one
        // resumed.
        final AudioPlayer first = config.getMediaPlayer();

        host.waitFor(() -> config.getMediaPlayer() != first && config.getMediaPlayerPlaying());
    }

    @Test
    public void phoneCallStopsPlaybackAndItReconnectsAfter() throws Exception {
        launch(new AppHost());
        activity.findViewById(R.id.fab).performClick();
        host.waitFor(() -> config.getIsMusicPlaying());
        // the service's own receiver, kept from the call's start to its end
        assertEquals(1, receivers(PhoneStateReceiver.class));

        // Ringing stops playback at once, off-hook keeps it stopped, and idle brings playback back
        // without a press.
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(config.getIsMusicPlaying());
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        host.waitFor(() -> config.getIsMusicPlaying());
    }

    long receivers(Class<?> type) {
        // Counts receivers on the application whose object is of the given type, so duplicates
        // from a second start would show as more than 1.
        return shadowOf(activity.getApplication()).getRegisteredReceivers().stream().filter(r -> type.isInstance(r.broadcastReceiver)).count();
    }

    @Test
    public void serviceKeepsOneSetOfReceiversAndReleasesThem() throws Exception {
        launch(new AppHost());
        // A second start intent to a running service must not register its receivers again.
        activity.startService(new Intent(activity, PlayerService.class).setAction("com.melnetor.mfc3f9d97e.player.intent.start"));
        host.idle();
        assertEquals(1, receivers(PhoneStateReceiver.class));
        assertEquals(1, receivers(NotificationPanel.MyReceiver.class));

        host.service.destroy();
        // Cleared so that tearDown does not destroy the service a second time.
        host.service = null;
        assertEquals(0, receivers(NotificationPanel.MyReceiver.class));
    }

    void callState(String state) {
        // Sends the phone-state broadcast the way the system would, then idles so the receivers
        // run.
        activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        host.idle();
    }

    @Test
    public void streamIsTheLowOutputElseListen() throws Exception {
        launch(new AppHost());
        // The sample station offers a high and a low output, and the low one is picked.
        assertEquals(stream("low"), streamSource());
        host.stop();

        // With only the high output left in the config, the stream falls back to the listen path.
        launch(new AppHost(AppHost.station("{\"name\": \"high\"}, {\"name\": \"low\"}", "{\"name\": \"high\"}"), 60000, 3600000));
        assertEquals(stream("listen"), streamSource());
    }

    DataSource stream(String output) {
        // Builds the DataSource for a path on the local server, to compare with the one the player
        // was given.
        return DataSource.toDataSource(activity, Uri.parse(host.server.url() + "/stream/" + output));
    }

    DataSource streamSource() {
        final List<DataSource> sources = new ArrayList<>();
        // Records each source the shadow player is asked to load and answers with an hour of media
        // and no buffering; the first source is the stream the app chose.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(3600000, 0);
        });
        // Starts media on the config directly, without the service.
        config.startMedia();
        return sources.get(0);
    }
}
