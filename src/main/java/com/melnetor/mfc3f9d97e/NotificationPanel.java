/*
 * Builds and updates the ongoing playback notification for a Service, using a custom layout with
 * play (btn2) and pause (btn3) buttons, a spinner and an artwork image. The constructor wires the
 * button intents and registers a receiver for the notification's delete broadcast. startIcon,
 * stopIcon and spinnerIcon switch visibility and return a rebuilt Notification for the caller to
 * post. updateNotification posts under PlayerService.NOTIFICATION_ID itself and reposts when
 * artwork arrives. Dismissing the notification stops playback through ConfigSingleton, and
 * unregisterReceiver undoes the registration made here.
 */
package com.melnetor.mfc3f9d97e;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationPanel {

    private Context parent;
    private NotificationCompat.Builder nBuilder;
    private NotificationManager nManager;
    public static final String NOTIFY_PAUSE = "com.melnetor.mfc3f9d97e.pause";
    public static final String NOTIFY_PLAY = "com.melnetor.mfc3f9d97e.play";
    private Service service;
    private RemoteViews remoteView;
    private MyReceiver rec;

    /**
     * One RemoteViews instance is changed in place for the panel's whole life, so visibility
     * changes from earlier calls carry over into later builds.
     */
    public NotificationPanel(Service parentService) {
        this.service = parentService;
        parent = this.service.getBaseContext();
        nBuilder = new NotificationCompat.Builder(parent)
                .setContentTitle("Now Playing")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setAutoCancel(false)
                .setOngoing(true);
        remoteView = new RemoteViews(parent.getPackageName(), R.layout.notification_view);
        setListeners(remoteView);
        nBuilder.setContent(remoteView);
        nManager = (NotificationManager) this.parent.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter("com.melnetor.mfc3f9d97e.cancelNotif");
        rec = new MyReceiver();
        this.parent.registerReceiver(rec, filter);
        // The delete intent sends the same action the receiver above listens for, so swiping the
        // notification away reaches MyReceiver.
        nBuilder.setDeleteIntent(PendingIntent.getBroadcast(this.parent, 0, new Intent("com.melnetor.mfc3f9d97e.cancelNotif"), PendingIntent.FLAG_UPDATE_CURRENT));

    }

    public void unregisterReceiver() {
        this.parent.unregisterReceiver(rec);
    }

    public Notification build() {
        return nBuilder.build();
    }

    /**
     * Leaves the spinner's visibility as it was, so a spinner shown by spinnerIcon stays visible;
     * stopIcon hides it.
     */
    public Notification startIcon() {
        remoteView.setViewVisibility(R.id.btn2, View.VISIBLE);
        remoteView.setViewVisibility(R.id.btn3, View.GONE);
        nBuilder.setContent(remoteView);
        nManager = (NotificationManager) this.parent.getSystemService(Context.NOTIFICATION_SERVICE);
        return nBuilder.build();
    }

    public Notification stopIcon() {
        remoteView.setViewVisibility(R.id.btn3, View.VISIBLE);
        remoteView.setViewVisibility(R.id.btn2, View.GONE);
        remoteView.setViewVisibility(R.id.notification_spinner, View.GONE);
        nBuilder.setContent(remoteView);
        nManager = (NotificationManager) this.parent.getSystemService(Context.NOTIFICATION_SERVICE);
        return nBuilder.build();
    }

    /**
     * Changes only the shared RemoteViews; the effect appears at the next build that is posted.
     */
    public void showArtwork() {
        remoteView.setViewVisibility(R.id.notifArtwork, View.VISIBLE);
    }

    public Notification spinnerIcon() {
        remoteView.setViewVisibility(R.id.notification_spinner, View.VISIBLE);
        remoteView.setViewVisibility(R.id.btn3, View.GONE);
        remoteView.setViewVisibility(R.id.btn2, View.GONE);
        nBuilder.setContent(remoteView);
        nManager = (NotificationManager) this.parent.getSystemService(Context.NOTIFICATION_SERVICE);
        return nBuilder.build();
    }

    /**
     * Shows the default avatar immediately and posts. The download then runs in the background,
     * and the avatar remains if it fails.
     */
    public Notification updateNotification(String title, String artist, String artwork) {

        remoteView.setTextViewText(R.id.notificationTitle, title);
        remoteView.setTextViewText(R.id.notificationArtist, artist);
        remoteView.setImageViewResource(R.id.notifArtwork, R.drawable.avatar);
        ImageLoadTask task = new ImageLoadTask(artwork);
        task.execute();
        nBuilder.setContent(remoteView);
        nManager = (NotificationManager) this.parent.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = nBuilder.build();
        nManager.notify(PlayerService.NOTIFICATION_ID, notification);
        return notification;

    }

    /**
     * The play button sends a broadcast with the play action to any matching receiver. The pause
     * button starts PlayerService directly with the pause action.
     */
    public void setListeners(RemoteViews view) {
        Intent playIntent = new Intent("com.melnetor.mfc3f9d97e.player.intent.play");
        int requestID = 0;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(service, requestID, playIntent, 0);
        view.setOnClickPendingIntent(R.id.btn2, pendingIntent);


        Intent pauseIntent = new Intent("com.melnetor.mfc3f9d97e.player.intent.pause");
        pauseIntent.setClass(service, PlayerService.class);
        PendingIntent pendingPauseIntent = PendingIntent.getService(service, 0, pauseIntent, 0);
        view.setOnClickPendingIntent(R.id.btn3, pendingPauseIntent);


    }

    public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private String url;

        public ImageLoadTask(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            HttpURLConnection connection = null;
            try {
                URL urlConnection = new URL(url);
                connection = (HttpURLConnection) urlConnection
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }


        /**
         * Runs on the main thread and reposts under the same ID, which replaces the notification
         * shown with the avatar.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                remoteView.setImageViewBitmap(R.id.notifArtwork, bitmap);
                nBuilder.setContent(remoteView);
                nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
                nManager.notify(PlayerService.NOTIFICATION_ID, nBuilder.build());
            }
        }
    }

    /**
     * Acts only while a player exists, and drops the panel reference before stopping the stream.
     */
    public class MyReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConfigSingleton.getInstance().getMediaPlayer() != null) {
                ConfigSingleton.getInstance().cancelNotificationPanel();
                ConfigSingleton.getInstance().stopMedia();
            }
        }
    }
}
