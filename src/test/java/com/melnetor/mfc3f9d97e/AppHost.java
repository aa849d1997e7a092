package com.melnetor.mfc3f9d97e;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import co.radio.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part of a run under Robolectric: the Radio.co stand-in, the stream's media, started services. */
class AppHost {
    static final File STATION = new File("stubs/station");
    final StandInServer server;
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<PlayerService> service;
    final List<ActivityController<MainActivity>> activities = new ArrayList<>();
    boolean serving;

    /**
     * The singleton is reset first so an earlier run's state is gone; the server then serves the
     * station folder and moves to the next track every trackMillis.
     */
    AppHost(File station, long trackMillis, int streamMillis) throws IOException {
        ConfigSingleton.resetInstance();
        server = new StandInServer(station, trackMillis);
        System.setProperty("radioco.config", server.url() + "/config");
        // Each stream lasts streamMillis and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(streamMillis, 0));
    }

    AppHost() throws IOException {
        // Defaults: 60 s per track and a one-hour stream.
        this(STATION, 60000, 3600000);
    }

    // a copy of the sample station whose config has one text replaced
    static File station(String text, String replacement) throws IOException {
        File folder = Files.createTempDirectory("station").toFile();
        Files.copy(new File(STATION, "playlist.txt").toPath(), new File(folder, "playlist.txt").toPath());
        String config = new String(Files.readAllBytes(new File(STATION, "config.json").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(folder, "config.json").toPath(), config.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    // a copy of the sample station that plays these tracks
    static File playing(String... tracks) throws IOException {
        // An unchanged copy of the station; its playlist is replaced next, one track per line.
        File folder = station("", "");
        Files.write(new File(folder, "playlist.txt").toPath(), Arrays.asList(tracks), StandardCharsets.UTF_8);
        return folder;
    }

    MainActivity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    // the stand-in answers once the screen is up, as over a real network
    MainActivity launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activities.add(controller);
        // The server starts only after the first activity is set up; serving stops later launches
        // from starting it again.
        if (!serving)
            server.start();
        serving = true;
        idle();
        return controller.get();
    }

    // launched from the launcher, once the station's config shows and the player service runs
    MainActivity launchStation() {
        final MainActivity activity = launch();
        // A non-null service means idle has delivered the app's start intent.
        waitFor(() -> showsStation(activity) && service != null);
        return activity;
    }

    static boolean showsStation(MainActivity activity) {
        // The station's name shows here only while nothing is playing.
        return "Melnetor Radio".equals(((TextView) activity.findViewById(R.id.nowPlayingTitle)).getText().toString());
    }

    // a tap on an item of the drawer
    void drawer(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    // runs what the app's threads and the main looper have to do, delivering started services, until done
    void waitFor(BooleanSupplier done) {
        // Gives up after 15 s; each round runs idle and then sleeps 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void idle() {
        Intent intent;
        // Started services are not run on their own here: one PlayerService is created on the
        // first intent, and every start intent goes to its onStartCommand.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null)
                service = Robolectric.buildService(PlayerService.class, intent).create();
            service.get().onStartCommand(intent, 0, 1);
        }
        // Moves the main looper's clock 100 ms forward, so delayed posts such as the 100 ms config
        // check come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // ends what the run started, so that nothing of it reaches the next run
    void stop() {
        // Playback is forced off before the service is destroyed.
        ConfigSingleton.getInstance().forceStop();
        if (service != null)
            service.destroy();
        for (ActivityController<MainActivity> activity : activities)
            activity.pause().stop().destroy();
        server.stop();
    }
}
