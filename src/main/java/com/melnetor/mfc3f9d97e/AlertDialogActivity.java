/*
 * Runs when the alarm fires: it may vibrate, raises the music stream to the stored level, starts
 * playback through ConfigSingleton if nothing is playing, and shows a non-cancelable dialog. Stop
 * and the optional Snooze both end vibration and playback and restore the volume saved on entry.
 * Snooze reschedules ten minutes ahead, while Stop notifies AlarmFragment's receiver and clears
 * the stored alarm flag.
 */
package com.melnetor.mfc3f9d97e;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;

import java.util.Calendar;

public class AlertDialogActivity extends Activity {
    protected Vibrator vibrate;
    int prevVolume;
    /**
     * Vibrator pattern of no delay, 200 ms on and 500 ms off; the repeat index 0 passed to vibrate
     * loops it until cancel is called.
     */
    long[] pattern = {0, 200, 500};
    ConfigSingleton config;
    AudioManager audioManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = ConfigSingleton.getInstance();

        final SharedPreferences prefs = getSharedPreferences("SettingsPreferences", MODE_PRIVATE);
        //vibrate
        vibrate = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        if (prefs.getBoolean("isVibrateChecked", false))
            vibrate.vibrate(pattern, 0);


        //hold the previous volume of the smart phone
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Saved so either button can put the user's own volume back.
        prevVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer scaling of the 0 to 100 setting: with a maximum of 15 at level 50, 15 * 50 / 100
        // gives 7.
        int currentVolume = maxVolume * prefs.getInt("volumeLevel", 0) / 100;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);

        if (!config.getIsMusicPlaying())
            config.startMedia();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("Alarm");
        // With cancelable off, back presses and outside taps do not close the dialog, so it is
        // closed through its buttons.
        builder.setCancelable(false);

        if (prefs.getBoolean("isSnoozeChecked", false)) {
            builder.setPositiveButton("Snooze", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    vibrate.cancel();
                    snoozeAlarm();
                    config.stopMedia();
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
                    finish();
                }
            });
        }

        builder.setNegativeButton("Stop", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate.cancel();
                config.stopMedia();

                //restore sound to previous value
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);

                //send custom broadcast so the alarm switch gets turned off
                Intent intent = new Intent();
                // The action matches the filter AlarmFragment registers, so its switch turns off
                // if its view currently exists.
                intent.setAction("com.melnetor.mfc3f9d97e.alarm");
                sendBroadcast(intent);

                //also clear the stored alarm flag
                SharedPreferences.Editor prefs = getSharedPreferences("SettingsPreferences", MODE_PRIVATE).edit();
                prefs.putBoolean("isAlarmSet", false);
                prefs.apply();

                finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Counts ten minutes from now, not from the original alarm time.
     */
    private void snoozeAlarm() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 10);
        setAlarm(calendar);
    }

    private void setAlarm(Calendar calendar) {
        // Request code 1 and the AlarmReceiver intent match AlarmFragment's, so the snooze
        // replaces any pending alarm and the fragment's cancel also removes it.
        Intent alarmIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }
}
