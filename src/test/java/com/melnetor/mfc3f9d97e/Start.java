/*
 * Launches the app from its launcher against the sample station and waits until a track title
 * appears. It then prints the station name and that title and saves a PNG of the whole window.
 */
package com.melnetor.mfc3f9d97e;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app from its launcher under Robolectric against the sample station: `mvn test -Dtest=Start`. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        final MainActivity activity = host.launch();
        final TextView nowPlaying = (TextView) activity.findViewById(R.id.nowPlayingTitle);
        host.waitFor(() -> nowPlaying.getText().length() > 0);

        System.out.println("Station: " + activity.getTitle());
        System.out.println("Now playing: " + nowPlaying.getText());

        // The native graphics mode set on the class lets draw fill the bitmap with real pixels;
        // the bitmap takes the decor view's size.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the run must start where a target
        // folder exists.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
        host.stop();
    }
}
