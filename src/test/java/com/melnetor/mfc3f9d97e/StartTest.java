package com.melnetor.mfc3f9d97e;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void launcherLoadsTheStationConfig() {
        final MainActivity activity = host.launch();
        host.waitFor(() -> "Melnetor Radio".equals(((TextView) activity.findViewById(R.id.nowPlayingTitle)).getText().toString()));

        assertEquals("Melnetor Radio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Melnetor Radio", ((TextView) activity.findViewById(R.id.radioTitle)).getText().toString());
    }
}
