/*
 * Robolectric tests of the alarm screen and of the alarm going off. Each test starts an AppHost
 * with the local station server and opens MainActivity with the alarm intent. It then drives the
 * time picker, switches and slider, and fires the scheduled alarm by sending its PendingIntent and
 * building the AlertDialogActivity it starts. The checks cover the scheduled time, settings kept
 * across navigation, volume and vibration on firing, snooze rescheduling, stopping, and a stop
 * that comes while the stream is still buffering.
 */
package com.melnetor.mfc3f9d97e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    AppHost host;
    MainActivity activity;
    AlarmManager alarmManager;
    AudioManager audioManager;

    @After
    public void tearDown() {
        // Stops playback, the service, every launched activity and the server, so a playing stream
        // or scheduled work cannot reach the next test.
        host.stop();
    }

    String dialogTitle() {
        // Finds the title through the appcompat alertTitle id, which is the view AlertDialog uses
        // for its title.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * Opens the picker by clicking the time label, sets the time and presses OK. It then idles so
     * the app's listener runs before the caller checks the result.
     */
    void pickTime(int hourOfDay, int minute) {
        activity.findViewById(R.id.alarmTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hourOfDay, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    // the host's part when the alarm goes off: AlarmReceiver's activity is started
    AlertDialog fire() {
        // Taking the alarm off the scheduler, as happens when an alarm goes off, means a later
        // peek sees only what the app schedules next.
        ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        try {
            // A failure to send is turned into a test failure.
            alarm.operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        host.idle();
        // Robolectric only records started activities, so the intent is checked here and
        // AlertDialogActivity is built by hand.
        Intent alert = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), alert.getComponent().getClassName());
        Robolectric.buildActivity(AlertDialogActivity.class, alert).setup();
        // The dialog is returned only after the alarm has started the stream.
        host.waitFor(() -> ConfigSingleton.getInstance().getIsMusicPlaying());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void alarmIsSetKeptFiredSnoozedAndStopped() throws Exception {
        host = new AppHost();
        host.launchStation();
        final MainActivity launched = host.launch(new Intent("com.melnetor.mfc3f9d97e.player.intent.alarm"));
        host.waitFor(() -> launched.getSupportFragmentManager().findFragmentByTag("Current_fragment") instanceof AlarmFragment);
        activity = launched;
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume 3 is the level that must come back once the alarm is dismissed.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        // noon stays 12 PM
        pickTime(12, 5);
        assertEquals("12:05", ((TextView) activity.findViewById(R.id.alarmTime)).getText().toString());
        ((Switch) activity.findViewById(R.id.alarmSwitch)).setChecked(true);
        // Switching the alarm on shows this confirmation and schedules the alarm.
        assertEquals("Alarm Set", dialogTitle());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime);
        // The hour is read in local time from triggerAtTime; 12 shows that noon was not stored as
        // midnight.
        assertEquals(12, at.get(Calendar.HOUR_OF_DAY));

        pickTime(19, 45);
        assertEquals("PM", ((TextView) activity.findViewById(R.id.AmPmTextView)).getText().toString());
        ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        // The next 19:45 must be later than now and no more than INTERVAL_DAY ahead, so a time
        // already passed today lands tomorrow.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);

        ((CheckBox) activity.findViewById(R.id.snoozeCheckBox)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.vibrateCheckBox)).setChecked(true);
        ((SeekBar) activity.findViewById(R.id.volumeBar)).setProgress(80);
        // Reopening the alarm item from the drawer and reading the views back checks that time,
        // options, volume and switch survive it; 19:45 shows as 7:45.
        host.drawer(activity, R.id.nav_alarm);
        assertEquals("7:45", ((TextView) activity.findViewById(R.id.alarmTime)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.snoozeCheckBox)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.vibrateCheckBox)).isChecked());
        assertEquals(80, ((SeekBar) activity.findViewById(R.id.volumeBar)).getProgress());
        assertTrue(((Switch) activity.findViewById(R.id.alarmSwitch)).isChecked());

        AlertDialog alert = fire();
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The slider sets a percentage of the music stream's maximum; with a maximum of 15, the
        // integer result is 15 * 80 / 100 = 12.
        assertEquals(max * 80 / 100, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Snooze is measured from just before the click: the next alarm must be 10 minutes (600
        // 000 ms) later, within 5 s.
        long snoozed = System.currentTimeMillis();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        long trigger = shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime;
        assertTrue(Math.abs(trigger - snoozed - 10 * 60000) < 5000);
        // Snoozing also stops the stream.
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());

        // Dismissing the second firing must stop the stream, restore volume 3, turn the switch off
        // and leave nothing scheduled.
        fire().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(((Switch) activity.findViewById(R.id.alarmSwitch)).isChecked());
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void alarmLaunchLeftAtOnceShowsTheAlarmOnReturn() throws Exception {
        host = new AppHost();
        host.launchStation();
        activity = host.launch(new Intent("com.melnetor.mfc3f9d97e.player.intent.alarm"));
        // the user leaves before the alarm screen's second is up, and comes back
        host.activities.get(1).pause().stop();
        host.idle();
        // The real-time sleep outlasts that second while the activity is stopped; after resuming,
        // the test waits for AlarmFragment to become current.
        Thread.sleep(1500);
        host.idle();
        host.activities.get(1).start().resume();
        host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Current_fragment") instanceof AlarmFragment);
    }

    @Test
    public void stopWhileTheStreamBuffersKeepsItStopped() throws Exception {
        host = new AppHost();
        host.launchStation();
        // A preparation delay of 1000 ms keeps the one-hour stream buffering for a second after it
        // starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 1000));
        // Built without an intent, the alert activity starts the stream and shows its dialog, and
        // the test presses the dialog's negative button at once.
        Robolectric.buildActivity(AlertDialogActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // the stream would have been ready a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the delay has passed, the stream is not playing and the config holds no player.
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertNull(ConfigSingleton.getInstance().getMediaPlayer());
    }
}
