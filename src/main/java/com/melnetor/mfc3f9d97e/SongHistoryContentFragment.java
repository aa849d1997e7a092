/*
 * Shows the station's recent tracks as a list of rows. On resume, once a view exists, it checks
 * every 100 ms on the main handler until the config has a history URL. It then fetches the history
 * on a background thread and parses each track into a Song, splitting the combined title. The list
 * is posted back to the main thread, where showSongs rebuilds the rows with the config's colors
 * and passes each artwork URL to the ImageLoader.
 */
package com.melnetor.mfc3f9d97e;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SongHistoryContentFragment extends Fragment {

    View rootView;
    LinearLayout historyList;
    ConfigSingleton config;
    ImageLoader imageLoader;
    /**
     * The handler is bound to the main thread; it drives the config check and carries parsed songs
     * from the worker thread back to the views.
     */
    Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.song_history, container, false);
        historyList = (LinearLayout) rootView.findViewById(R.id.historyList);
        config = ConfigSingleton.getInstance();
        imageLoader = new ImageLoader();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // NowPlayingFragment may call this before the view is made: the fragment's own onResume loads it then
        if (rootView == null)
            return;

        // Cancels a check that is already pending, so repeated resumes keep only one chain of
        // retries.
        handler.removeCallbacks(waitForConfig);
        // The first check runs straight away rather than after 100 ms.
        waitForConfig.run();
    }

    // the history URL comes with the config: check again every 100 ms until it's there
    private Runnable waitForConfig = new Runnable() {
        @Override
        public void run() {
            if (config.getHistoryURL() == null)
                handler.postDelayed(this, 100);
            else
                loadHistory();
        }
    };

    private void loadHistory() {
        // Network and JSON work run off the main thread; only the final view update is posted
        // back.
        new Thread() {
            public void run() {
                JSONObject info = APIManager.getDataFromServer("History");

                // With no data nothing is shown, and no retry is scheduled.
                if (info == null)
                    return;

                try {
                    JSONArray tracks = info.getJSONArray("tracks");
                    final List<Song> songs = new ArrayList<>();

                    for (int i = 0; i < tracks.length(); i++) {
                        JSONObject track = tracks.getJSONObject(i);

                        String title = track.getString("title");
                        String artist = "";

                        // The server sends "artist - title" in a single field
                        if (title.contains(" - ")) {
                            // The limit of 2 splits only at the first " - ": "A - B - C" gives
                            // artist "A" and title "B - C", and "Kestrel - " gives artist
                            // "Kestrel" and an empty title.
                            String[] titleArray = title.split(" - ", 2);

                            title = titleArray[1];
                            artist = titleArray[0];
                        }

                        // If a track lacks any of these four keys, a JSONException is thrown,
                        // which drops the whole list and not just that track.
                        songs.add(new Song(title, artist, track.getString("artwork_url"), track.getString("artwork_url_large"), track.getString("start_time")));
                    }

                    // Views may only be touched on the main thread, so showSongs is posted to the
                    // handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showSongs(songs);
                        }
                    });
                } catch (JSONException e) {
                    // Malformed JSON is only logged, and the rows on screen stay as they were.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void showSongs(List<Song> songs) {
        // Clearing first makes each load replace the rows instead of appending to the last ones.
        historyList.removeAllViews();
        // Color.parseColor throws on a string it cannot read, so the config's colors must be in
        // its formats, such as "#RRGGBB".
        rootView.setBackgroundColor(Color.parseColor(config.getShadeColor()));

        for (Song song : songs) {
            // Inflating with the list as parent and attachToRoot false gives the row the list's
            // layout params; addView attaches it below.
            View row = LayoutInflater.from(rootView.getContext()).inflate(R.layout.song_history_item, historyList, false);

            TextView title = (TextView) row.findViewById(R.id.historyTitle);
            title.setText(song.title);
            title.setTextColor(Color.parseColor(config.getTextColor()));

            TextView artist = (TextView) row.findViewById(R.id.historyArtist);
            artist.setText(song.artist);
            artist.setTextColor(Color.parseColor(config.getAccentColor()));

            TextView time = (TextView) row.findViewById(R.id.historyTime);
            time.setText(song.time);
            time.setTextColor(Color.parseColor(config.getTextColor()));

            imageLoader.DisplayImage(song.imageUrl, (ImageView) row.findViewById(R.id.historyImage), R.drawable.avatar);
            historyList.addView(row);
        }
    }
}
