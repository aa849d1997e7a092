/*
 * Drives the sleep timer end to end under Robolectric. It starts playback, sets a one-minute timer
 * and checks the countdown on the now-playing page. It then moves the main looper past the minute
 * to see playback stopped and the shared config's timer cleared. A second run starts a timer and
 * cancels it with the same button.
 */
package com.melnetor.mfc3f9d97e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    AppHost host;
    MainActivity activity;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void timerCountsDownStopsPlaybackAndCanBeCancelled() throws Exception {
        host = new AppHost();
        activity = host.launchStation();
        ConfigSingleton config = ConfigSingleton.getInstance();
        activity.findViewById(R.id.fab).performClick();
        // Playback must be on before the timer starts, or the later check that it is off would
        // prove nothing.
        host.waitFor(() -> config.getIsMusicPlaying());

        host.drawer(activity, R.id.nav_timer);
        ((NumberPicker) activity.findViewById(R.id.sleepMinutes)).setValue(1);
        Button button = (Button) activity.findViewById(R.id.sleepButton);
        button.performClick();
        assertEquals("Cancel", button.getText().toString());

        host.drawer(activity, R.id.nav_playing);
        TextView countdown = (TextView) activity.findViewById(R.id.nowPlayingSleepTimer);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // A one-minute timer shown as HH:MM:SS reads 00:00:5x only while 50 to 59 seconds remain.
        assertTrue(countdown.getText().toString().startsWith("00:00:5"));

        // Robolectric's main looper stays paused, so this moves its clock 61 seconds and runs
        // every task due, letting the 60-second countdown finish without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(config.getIsMusicPlaying());
        assertNull(config.getCountDownTimer());

        host.drawer(activity, R.id.nav_timer);
        ((NumberPicker) activity.findViewById(R.id.sleepMinutes)).setValue(1);
        button = (Button) activity.findViewById(R.id.sleepButton);
        button.performClick();
        assertTrue(config.getCountDownTimer() != null);
        button.performClick();
        assertNull(config.getCountDownTimer());
        assertEquals("Start", button.getText().toString());
    }
}
