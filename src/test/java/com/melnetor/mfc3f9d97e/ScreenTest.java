/*
 * Robolectric tests of MainActivity features that only start other activities: the share text, the
 * drawer's links and the social buttons. setUp launches the station through AppHost before each
 * test, and tearDown stops it afterwards. Each check clicks a view and reads the intent
 * Robolectric records as started, without running it.
 */
package com.melnetor.mfc3f9d97e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    AppHost host;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        activity = host.launchStation();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    Intent started() {
        // Each call takes one recorded intent, so checks made in a row read the intents in click
        // order.
        return shadowOf(activity).getNextStartedActivity();
    }

    Intent drawer(int item) {
        // The drawer action runs and idles before the started intent is read.
        host.drawer(activity, item);
        return started();
    }

    @Test
    public void shareFillsTheTemplate() {
        // Playback is started so that the now-playing title is filled in for the share template.
        activity.findViewById(R.id.fab).performClick();
        host.waitFor(() -> "Midnight Signal".equals(PlaybackTest.text(activity, R.id.nowPlayingTitle)));

        activity.findViewById(R.id.action_share).performClick();
        Intent chooser = started();
        // Sharing goes through a chooser, and the wrapped intent carries the text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The template joins the artist, " - ", the title, the station name and the website.
        assertEquals("I'm listening to The Night Owls - Midnight Signal on Melnetor Radio https://melnetor.example",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void drawerLinks() {
        assertEquals("mailto:studio@melnetor.example?subject=Hello&body=", drawer(R.id.nav_contact).getDataString());
        assertEquals("https://melnetor.example", drawer(R.id.nav_website).getDataString());
        assertEquals("market://details?id=com.melnetor.mfc3f9d97e", drawer(R.id.nav_rate).getDataString());

        // Opening the alarm and then now playing must switch the current fragment back to
        // NowPlayingFragment.
        drawer(R.id.nav_alarm);
        drawer(R.id.nav_playing);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Current_fragment") instanceof NowPlayingFragment);
    }

    @Test
    public void socialButtonsOpenTheAppOrTheUrl() {
        activity.findViewById(R.id.twitterIcon).performClick();
        assertEquals("https://twitter.com/melnetor", started().getDataString());

        // With this package installed, the button opens the app's page link instead of the web
        // page.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        activity.findViewById(R.id.facebookIcon).performClick();
        assertEquals("fb://page/melnetor", started().getDataString());

        // The icons for the three other networks are hidden for this station.
        assertEquals(View.GONE, activity.findViewById(R.id.youtubeIcon).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.instagramIcon).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.soundcloudIcon).getVisibility());
    }
}
