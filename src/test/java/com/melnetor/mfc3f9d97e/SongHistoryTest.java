/*
 * Cold-starts the app through its history intent once the served station has played a known number
 * of tracks, then reads the rows of the history tab. One test checks their order; the other checks
 * how an 'Artist - Title' line is split.
 */
package com.melnetor.mfc3f9d97e;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SongHistoryTest {
    AppHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Reads the text of the view with this id inside the index-th row; that view must be a
     * TextView.
     */
    static String row(LinearLayout list, int index, int id) {
        return ((TextView) list.getChildAt(index).findViewById(id)).getText().toString();
    }

    // the history action's cold launch, once the stand-in has played this many half-second tracks
    LinearLayout history(File station, int tracks) throws Exception {
        host = new AppHost(station, 500, 3600000);
        // The wait happens before launch, so the tracks have already played. For 4 tracks it is
        // 500 * 4 + 100 = 2100 ms: four slots plus 100 ms to spare.
        Thread.sleep(500 * tracks + 100);
        final MainActivity activity = host.launch(new Intent("com.melnetor.mfc3f9d97e.player.intent.history"));
        assertEquals(1, ((TabHost) activity.findViewById(R.id.tabHost)).getCurrentTab());

        // the list fills once the config has come, without switching tabs
        final LinearLayout list = (LinearLayout) activity.findViewById(R.id.historyList);
        host.waitFor(() -> list.getChildCount() >= tracks);
        return list;
    }

    @Test
    public void coldHistoryActionFillsTheTabNewestFirst() throws Exception {
        LinearLayout list = history(AppHost.STATION, 4);
        // Rows are counted from the end. With newest first, the earliest tracks sit at the bottom,
        // so these indexes hold even if a later track was added at the top.
        int last = list.getChildCount() - 1;
        assertEquals("Midnight Signal", row(list, last, R.id.historyTitle));
        assertEquals("The Night Owls", row(list, last, R.id.historyArtist));
        assertEquals("Melnetor Radio Jingle", row(list, last - 1, R.id.historyTitle));
        assertEquals("Northern Static", row(list, last - 2, R.id.historyTitle));
        assertEquals("Low Frequency Love", row(list, last - 3, R.id.historyTitle));
    }

    @Test
    public void titlesSplitAtTheFirstSeparatorOnly() throws Exception {
        LinearLayout list = history(AppHost.playing("Kestrel - ", "Aurora Lane - Northern Static - Live"), 2);
        int last = list.getChildCount() - 1;
        // 'Kestrel - ' splits at its separator into the artist and an empty title. The other line
        // splits only at its first ' - ', which keeps ' - Live' in the title.
        assertEquals("", row(list, last, R.id.historyTitle));
        assertEquals("Kestrel", row(list, last, R.id.historyArtist));
        assertEquals("Northern Static - Live", row(list, last - 1, R.id.historyTitle));
        assertEquals("Aurora Lane", row(list, last - 1, R.id.historyArtist));
    }
}
