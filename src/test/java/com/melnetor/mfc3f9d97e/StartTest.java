/*
 * Launch tests, each with a fresh AppHost that tearDown stops. They cover loading the config into
 * the toolbar and station views, closing an image connection after a 404, a connection error whose
 * Retry loads the config, and the page for an inactive station, whose button sends a browser
 * intent.
 */
package com.melnetor.mfc3f9d97e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    AppHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void launcherLoadsTheStationConfig() throws Exception {
        host = new AppHost();
        final MainActivity activity = host.launch();
        // This is taken right after launch, before waiting, so it is the loading dialog, which
        // must be gone once the station shows.
        Dialog loading = ShadowDialog.getLatestDialog();
        host.waitFor(() -> AppHost.showsStation(activity));

        assertFalse(loading.isShowing());
        assertEquals("Melnetor Radio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Melnetor Radio", ((TextView) activity.findViewById(R.id.radioTitle)).getText().toString());
        assertEquals("https://melnetor.example", ((TextView) activity.findViewById(R.id.radioWeb)).getText().toString());
    }

    @Test
    public void imageDownloadsCloseTheirConnection() throws Exception {
        // the background's server answers 404, then waits for the app to close the connection
        final ServerSocket images = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        FutureTask<Integer> closed = new FutureTask<>(() -> {
            try (Socket socket = images.accept()) {
                socket.getInputStream().read(new byte[8192]);
                // Content-Length 7 matches the seven bytes of 'missing', so the body is complete
                // and only the app can end the exchange.
                socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 7\r\n\r\nmissing".getBytes(StandardCharsets.US_ASCII));
                // The next read waits up to 5 seconds. A result of -1 means the app closed its
                // end; a timeout fails the task, so closed.get() throws.
                socket.setSoTimeout(5000);
                return socket.getInputStream().read();
            }
        });
        new Thread(closed).start();
        // The background image's address is pointed at the socket above, so the app's image
        // download gets the 404.
        host = new AppHost(AppHost.station("{server}/background.png", "http://127.0.0.1:" + images.getLocalPort() + "/background.png"), 60000, 3600000);
        host.launch();
        host.waitFor(closed::isDone);
        images.close();
        assertEquals(-1, (int) closed.get());
    }

    @Test
    public void unreachableConfigShowsConnectionErrorAndRetryLoads() throws Exception {
        host = new AppHost();
        // Nothing normally listens on loopback port 1, so the first config load, made at launch,
        // fails and brings up the error dialog.
        System.setProperty("radioco.config", "http://127.0.0.1:1/config");
        final MainActivity activity = host.launch();
        // The loading dialog comes first, so the wait is for the latest dialog to be an
        // AlertDialog.
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connection Error", ((TextView) error.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The property points back at the running server before Retry is pressed, so the second
        // load can succeed.
        System.setProperty("radioco.config", host.server.url() + "/config");
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> AppHost.showsStation(activity));
    }

    @Test
    public void inactiveStationShowsAppNotActive() throws Exception {
        host = new AppHost(AppHost.station("\"active\": true", "\"active\": false"), 60000, 3600000);
        final MainActivity activity = host.launch();
        host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("NotActive") != null);

        AppNotActive notActive = (AppNotActive) activity.getSupportFragmentManager().findFragmentByTag("NotActive");
        notActive.getView().findViewById(R.id.openRadioBtn).performClick();
        // Robolectric records started activities instead of running them; this takes the intent
        // the button sent.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://radio.co", browser.getDataString());
    }
}
