/*
 * Runs the radio player as a foreground service. The start intent builds a notification panel
 * once, registers listeners on the ConfigSingleton that turn play and stop into local broadcasts
 * and notification icon changes, and registers receivers for the notification's play button and
 * for phone-state changes. While the stream plays, a repeating task on the main-thread handler
 * broadcasts an update every 10 seconds, and stopping cancels it. The pause intent only asks the
 * config to stop media, and the stop listener carries that on. onDestroy undoes each registration
 * that start made.
 */
package com.melnetor.mfc3f9d97e;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

public class PlayerService extends Service {

    /**
     * The same id is used by startForeground and every later notify call, so each state change
     * replaces the one foreground notification instead of adding another.
     */
    static final int NOTIFICATION_ID = 64;
    ConfigSingleton config;
    NotificationPanel nPanel;
    /**
     * The handler is created on the thread that constructs the service, which is the main thread,
     * so updateTask runs there.
     */
    Handler handler = new Handler();
    BroadcastReceiver playReceiver, phoneStateReceiver;

    // keep MainActivity's now playing in step with the station while the stream plays
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            sendLocalBroadcast("com.melnetor.mfc3f9d97e.player.broadcast.update");
            // Re-posting itself makes the update repeat every 10 000 ms until removeCallbacks
            // cancels it in onStop or onDestroy.
            handler.postDelayed(this, 10000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means nothing can bind; clients reach the service only through
        // startService intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action falls through and only returns.
        String action = intent.getAction();

        if ("com.melnetor.mfc3f9d97e.player.intent.start".equals(action))
            start();
        else if ("com.melnetor.mfc3f9d97e.player.intent.pause".equals(action))
            config.stopMedia();

        // After the process is killed, the system does not recreate the service unless start
        // intents are still pending.
        return START_NOT_STICKY;
    }

    private void start() {
        // the start intent again finds the service running with its panel and receivers
        if (nPanel != null)
            return;
        config = ConfigSingleton.getInstance();
        nPanel = new NotificationPanel(this);
        // The panel is handed to the config, so code that holds the config can reach the
        // notification.
        config.setnPanel(nPanel);
        // Promotes the service to the foreground with the panel's first notification; later states
        // reuse NOTIFICATION_ID through showNotification.
        startForeground(NOTIFICATION_ID, nPanel.build());

        config.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                sendLocalBroadcast("com.melnetor.mfc3f9d97e.player.broadcast.audio.play");
                showNotification(nPanel.stopIcon());
                // Removing first stops a second onPlay from leaving two copies of updateTask
                // running, each posting every 10 s.
                handler.removeCallbacks(updateTask);
                // post rather than postDelayed, so the first update goes out at once.
                handler.post(updateTask);
            }
        });
        config.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                // Cancelled before the stop broadcast, so no update follows it.
                handler.removeCallbacks(updateTask);
                sendLocalBroadcast("com.melnetor.mfc3f9d97e.player.broadcast.audio.stop");
                showNotification(nPanel.startIcon());
            }
        });
        config.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                // An ended stream is answered with a reconnect, not a stop.
                config.reconnectMedia();
            }
        });

        // the notification's play button is sent as a broadcast
        playReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                play();
            }
        };
        registerReceiver(playReceiver, new IntentFilter("com.melnetor.mfc3f9d97e.player.intent.play"));

        // one receiver for the service's life, so that it still knows at the call's end whether to reconnect
        phoneStateReceiver = new PhoneStateReceiver();
        registerReceiver(phoneStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));

        // With autoplay on, playback begins as soon as the service starts, with no press.
        if (config.getAutoplay())
            play();
    }

    private void play() {
        // Buffering is announced first; the spinner stays until the config reports play or stop
        // through the listeners above.
        sendLocalBroadcast("com.melnetor.mfc3f9d97e.player.broadcast.audio.buffering");
        showNotification(nPanel.spinnerIcon());
        config.startMedia();
    }

    private void showNotification(Notification notification) {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    private void sendLocalBroadcast(String action) {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(action));
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(updateTask);
        unregisterReceiver(playReceiver);
        unregisterReceiver(phoneStateReceiver);
        // The panel holds a receiver of its own, which it releases here.
        nPanel.unregisterReceiver();
        super.onDestroy();
    }
}
