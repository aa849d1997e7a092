/*
 * Runs the main screen of a streaming-station player: a navigation drawer around a now-playing
 * fragment, a floating play/stop button with a buffering spinner, and views themed from values
 * held by ConfigSingleton. Playback runs in PlayerService and reaches this screen through local
 * broadcasts, which the receiver built in onCreate maps to playBtn, stopBtn, togglePlayPause or
 * getNowPlaying. If no stream URL is configured yet, onCreate shows a blocking dialog and asks the
 * config to load; the config-saved callback then starts the service and calls updateUI. Otherwise
 * updateUI runs after a one-second timer. getNowPlaying fetches track data on a worker thread and
 * posts setCurrentSong back to the UI thread when the song has changed.
 */
package com.melnetor.mfc3f9d97e;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Starts blank, so the first track fetched by getNowPlaying compares as different and is
     * displayed, and share() has non-null title and artist before any fetch.
     */
    Song currentSong = new Song("", "", "", "", "");
    BroadcastReceiver receiver;
    Toolbar toolbar;
    /**
     * Holds the now-playing layout. It stays invisible from onCreate until updateUI has themed it
     * and made it visible.
     */
    View v;
    FloatingActionButton fab;
    ProgressBar spinner;

    /**
     * Index 0 holds the NowPlayingFragment that updateUI, playBtn and setCurrentSong cast and
     * update. The drawer handler replaces that entry whenever a new now-playing fragment is shown,
     * so those updates reach the fragment on screen.
     */
    ArrayList<Fragment> menuFragments;
    NowPlayingFragment nowPlayingFragment;
    boolean isBtnOnTop = false;
    NavigationView navigationView;
    private ProgressDialog progressDialog;

    Timer timer;
    ConfigSingleton config;
    /**
     * Shared loader used by colorLeftMenu and setCurrentSong. updateUI creates its own loader so
     * it can attach a load listener.
     */
    ImageLoader imageLoader;

    /**
     * Per poter capire se l'applicazione è in background o no
     */
    boolean isOnFocus;

    @Override
    protected void onResume() {
        super.onResume();

        isOnFocus = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        isOnFocus = false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("DEBUG", "MainActivity Created");

        // A boolean resource lets chosen device configurations lock the screen to portrait.
        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        isOnFocus = true;

        setContentView(R.layout.activity_main);

        // Hidden so the unthemed layout is not seen before updateUI applies the configured colours
        // and images.
        v = findViewById(R.id.now_playing_layout);
        v.setVisibility(View.INVISIBLE);

        config = ConfigSingleton.getInstance();
        // Config loading errors become a retry dialog. showErrorMsg posts itself to the UI thread,
        // so this listener may fire from any thread.
        config.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                showErrorMsg();
            }
        });

        imageLoader = new ImageLoader();
        imageLoader.clearCache();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Raised above overlapping views. setFabIcon shows pause when the config already holds a
        // media player and play otherwise.
        fab.bringToFront();
        spinner = (ProgressBar) findViewById(R.id.play_button_spinner);
        setFabIcon();

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When playing, the click stops playback. Otherwise the button switches to the
                // buffering spinner before starting, so it stays disabled until a play or stop
                // broadcast calls playBtn or stopBtn, which re-enable it.
                if (config.getIsMusicPlaying()) {
                    config.stopMedia();
                } else {
                    togglePlayPause();
                    config.startMedia();
                }
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Links the toolbar's drawer icon to the drawer; syncState sets the icon to match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        menuFragments = new ArrayList<>();

        NowPlayingFragment nowPlaying = new NowPlayingFragment();
        Bundle data = new Bundle();

        // The launch action picks the starting tab. The history intent passes "SONG HISTORY" as
        // the loadTab argument, and any other action passes "NOW PLAYING".
        if (getIntent().getAction().equals("com.melnetor.mfc3f9d97e.player.intent.history"))
            data.putString("loadTab", "SONG HISTORY");
        else
            data.putString("loadTab", "NOW PLAYING");


        nowPlaying.setArguments(data);

        nowPlaying.setOnTabSwipeListener(new NowPlayingFragment.OnTabSwipe() {
            @Override
            public void onSwipe(boolean isUp, long amount, boolean isMaintaining) {
            }
        });

        menuFragments.add(nowPlaying);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag "Current_fragment" is reused by every fragment replacement. playBtn looks it up
        // to check whether the fragment on screen is a NowPlayingFragment.
        fragmentManager.beginTransaction().replace(R.id.main_root, menuFragments.get(0), "Current_fragment").commit();

        // Each of the four actions matches one branch of the receiver below. Registering through
        // LocalBroadcastManager limits delivery to broadcasts sent inside this app. onDestroy
        // unregisters the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melnetor.mfc3f9d97e.player.broadcast.audio.play");
        intentFilter.addAction("com.melnetor.mfc3f9d97e.player.broadcast.audio.stop");
        intentFilter.addAction("com.melnetor.mfc3f9d97e.player.broadcast.audio.buffering");
        intentFilter.addAction("com.melnetor.mfc3f9d97e.player.broadcast.update");

        // play restores the button with a pause icon, stop restores it with a play icon, buffering
        // shows the spinner, and update refetches the current track.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.melnetor.mfc3f9d97e.player.broadcast.audio.play"))
                    playBtn();

                else if (intent.getAction().equals("com.melnetor.mfc3f9d97e.player.broadcast.audio.stop"))
                    stopBtn();

                else if (intent.getAction().equals("com.melnetor.mfc3f9d97e.player.broadcast.audio.buffering"))
                    togglePlayPause();

                else if (intent.getAction().equals("com.melnetor.mfc3f9d97e.player.broadcast.update"))
                    getNowPlaying();
            }
        };

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, intentFilter);

        // A null base stream URL means the config has not been loaded. The dialog cannot be
        // cancelled and uses full dimming to hide the screen. It is dismissed when updateUI's
        // image loader reports its first image.
        if (config.getBaseStreamURL() == null) {
            progressDialog = ProgressDialog.show(this, "Loading", "Wait while loading...");
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setDimAmount(1);

            // The listener is set before setConfig is called so that the saved callback cannot
            // fire before anyone is listening.
            config.setOnConfigSavedListener(new ConfigSingleton.OnConfigSavedListener() {
                @Override
                public void onConfigSaved() {
                    Intent intent = new Intent(MainActivity.this, PlayerService.class);
                    intent.setAction("com.melnetor.mfc3f9d97e.player.intent.start");

                    // From API 26 the service is started as a foreground service, and the platform
                    // then requires it to call startForeground soon after starting. Older versions
                    // use startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        ContextCompat.startForegroundService(getBaseContext(), intent);
                    else
                        startService(intent);

                    updateUI();
                }
            });
            config.setConfig(getBaseContext());
        } else {
            // The config is already loaded here, so the service is not started again. The timer
            // fires once after 1000 ms and cancels itself to end its thread. updateUI switches to
            // the UI thread on its own. The alarm intent then shows AlarmFragment;
            // commitAllowingStateLoss avoids an exception if the activity state has already been
            // saved by then.
            final Timer updateTimer = new Timer();
            updateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateTimer.cancel();
                    updateUI();

                    if (getIntent().getAction().equals("com.melnetor.mfc3f9d97e.player.intent.alarm"))
                        fragmentManager.beginTransaction().replace(R.id.main_root, new AlarmFragment(), "Current_fragment").commitAllowingStateLoss();
                }
            }, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration made in onCreate, so the destroyed activity no longer receives
        // player broadcasts.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);

        super.onDestroy();
    }

    /**
     * Retry calls setConfig again. That load reports back through the saved and error listeners
     * set in onCreate, so repeated failures show this dialog again.
     */
    private void showErrorMsg() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle("Connection Error");
                builder.setMessage("Please try again");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        config.setConfig(getBaseContext());
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    private void setFabIcon() {
        if (config.getMediaPlayer() == null)
            fab.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        else
            fab.setImageResource(R.drawable.ic_pause_white_24dp);
    }


    /**
     * Called from the config callback and the timer thread, so all view work is posted to the UI
     * thread. Every colour string from the config must be accepted by Color.parseColor, for
     * example "#RRGGBB"; otherwise the call throws IllegalArgumentException.
     */
    private void updateUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Sets the button from the config's playing state, because this screen may open
                // while the service is already playing or stopped.
                if(config.getIsMusicPlaying())
                {
                    spinner.setVisibility(View.INVISIBLE);
                    playBtn();
                }
                else
                {
                    spinner.setVisibility(View.INVISIBLE);
                    stopBtn();
                }

                v.setVisibility(View.VISIBLE);
                setTitle(config.getStationTitle());

                toolbar.setTitleTextColor(Color.parseColor(config.getTextColor()));

                TabHost tab = (TabHost) v.findViewById(R.id.tabHost);
                // Icons are tinted with SRC_ATOP, which keeps their shape and replaces their
                // colour. The share button is found by its menu item id, so the options menu must
                // already be inflated for the lookup to return the view.
                toolbar.getNavigationIcon().setColorFilter(Color.parseColor(config.getTextColor()), PorterDuff.Mode.SRC_ATOP);
                ActionMenuItemView shareButton = (ActionMenuItemView) findViewById(R.id.action_share);
                shareButton.getCompoundDrawables()[0].setColorFilter(Color.parseColor(config.getTextColor()), PorterDuff.Mode.SRC_ATOP);
                tab.getTabWidget().setBackgroundColor(Color.parseColor(config.getShadeColor()));
                colorLeftMenu();

                ((TextView) findViewById(R.id.nowPlayingTitle)).setTextColor(ColorStateList.valueOf(Color.parseColor(config.getTextColor())));
                ((TextView) findViewById(R.id.nowPlayingArtist)).setTextColor(ColorStateList.valueOf(Color.parseColor(config.getAccentColor())));

                fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(config.getAccentColor())));

                ((Toolbar) findViewById(R.id.toolbar)).setTitleTextColor(Color.parseColor(config.getTextColor()));
                toolbar.setBackgroundColor(Color.parseColor(config.getShadeColor()));

                // The load listener dismisses the first-launch dialog if there is one. It then
                // checks the station: an active station has its track fetched, and an inactive one
                // shows the AppNotActive dialog.
                ImageLoader imageLoader = new ImageLoader();
                imageLoader.clearCache();
                imageLoader.setOnImageLoadedListener(new ImageLoader.OnImageLoadedListener() {
                    @Override
                    public void onImageLoaded() {
                        if (progressDialog != null)
                            progressDialog.dismiss();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (config.getIsActive())
                                    getNowPlaying();
                                else
                                    showMsg();
                            }
                        });
                    }
                });

                findViewById(R.id.main_backgroundImage).setBackgroundColor(Color.parseColor(config.getBackgroundColor()));
                imageLoader.DisplayImage(config.getBackgroundImage(), (ImageView) findViewById(R.id.main_backgroundImage), 0);
                imageLoader.DisplayImage(config.getLogoImage(), (ImageView) findViewById(R.id.logoImage), 0);

                // An artwork setting of "none" hides the cover in the now-playing fragment, and
                // any other value shows it.
                if (config.getArtwork().equals("none")) {
                    ((NowPlayingFragment)menuFragments.get(0)).hideFragmentCover();
                } else {
                    ((NowPlayingFragment)menuFragments.get(0)).showFragmentCover(false);
                }

                configSocialButtons();

            }
        });

    }

    /**
     * Shows the not-active notice as a dialog fragment tagged "NotActive".
     */
    public void showMsg() {
        AppNotActive dialogFragment = new AppNotActive();
        dialogFragment.show(getSupportFragmentManager(), "NotActive");
    }

    /**
     * Themes the drawer header: it sets the station title and website link, colours them from the
     * config, sets the header shade, and loads the logo into the avatar view.
     */
    private void colorLeftMenu() {
        ((TextView) findViewById(R.id.radioTitle)).setText(config.getStationTitle());
        ((TextView) findViewById(R.id.radioTitle)).setTextColor(ColorStateList.valueOf(Color.parseColor(config.getTextColor())));

        TextView website = (TextView) findViewById(R.id.radioWeb);
        website.setText(config.getWebsiteURL());
        website.setLinkTextColor(ColorStateList.valueOf(Color.parseColor(config.getAccentColor())));

        findViewById(R.id.navigationHeader).setBackgroundColor(Color.parseColor(config.getShadeColor()));
        imageLoader.DisplayImage(config.getLogoImage(), (ImageView) findViewById(R.id.avatarImageView), R.drawable.avatar);

        navigationView.setItemTextColor(ColorStateList.valueOf(ContextCompat.getColor(getBaseContext(), R.color.iconColor)));
    }

    /**
     * Sets up the five social buttons in turn. A network whose URL is null has its button removed
     * from the layout.
     */
    private void configSocialButtons() {
        addSocialButtonAction("facebook");
        addSocialButtonAction("twitter");
        addSocialButtonAction("youtube");
        addSocialButtonAction("instagram");
        addSocialButtonAction("soundcloud");
    }

    private void addSocialButtonAction(String networkName) {
        switch (networkName) {
            case "facebook":
                ImageButton facebookIcon = (ImageButton) findViewById(R.id.facebookIcon);

                if (config.getFacebookURL() == null) {
                    facebookIcon.setVisibility(View.GONE);
                } else {
                    facebookIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                getBaseContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + config.getFacebookUsername())));
                            } catch (Exception e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getFacebookURL())));
                            }
                        }
                    });
                }

                break;
            case "twitter":
                ImageButton twitterIcon = (ImageButton) findViewById(R.id.twitterIcon);

                if (config.getTwitterURL() == null) {
                    twitterIcon.setVisibility(View.GONE);
                } else {
                    twitterIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                getBaseContext().getPackageManager().getPackageInfo("com.twitter.android", 0);
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + config.getTwitterUsername())));
                            } catch (Exception e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getTwitterURL())));
                            }
                        }
                    });
                }

                break;
            case "youtube":
                ImageButton youtubeIcon = (ImageButton) findViewById(R.id.youtubeIcon);

                if (config.getYoutubeURL() == null) {
                    youtubeIcon.setVisibility(View.GONE);
                } else {
                    youtubeIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                getBaseContext().getPackageManager().getPackageInfo("com.google.android.youtube", 0);
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getYoutubeURL()));
                                intent.setComponent(new ComponentName("com.google.android.youtube", "com.google.android.youtube.PlayerActivity"));
                                startActivity(intent);
                            } catch (Exception e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getYoutubeURL())));
                            }
                        }
                    });
                }

                break;
            case "instagram":
                ImageButton instagramIcon = (ImageButton) findViewById(R.id.instagramIcon);

                if (config.getInstagramURL() == null) {
                    instagramIcon.setVisibility(View.GONE);
                } else {
                    instagramIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                getBaseContext().getPackageManager().getPackageInfo("com.instagram.android", 0);
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/" + config.getInstagramUsername())));
                            } catch (Exception e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getInstagramURL())));
                            }
                        }
                    });
                }

                break;
            case "soundcloud":
                ImageButton soundcloudIcon = (ImageButton) findViewById(R.id.soundcloudIcon);

                if (config.getSoundcloudURL() == null) {
                    soundcloudIcon.setVisibility(View.GONE);
                } else {
                    soundcloudIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                getBaseContext().getPackageManager().getPackageInfo("com.soundcloud.android", 0);
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getSoundcloudURL()));
                                intent.setComponent(new ComponentName("com.soundcloud.android", "com.soundcloud.android"));
                                startActivity(intent);
                            } catch (Exception e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getSoundcloudURL())));
                            }
                        }
                    });
                }

                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back key press sends the whole task to the background instead of finishing the
        // activity, so the activity and its receiver stay alive. Repeated key events from a held
        // key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void playBtn() {
        // Cover changes apply only when artwork is enabled and the config holds a notification
        // panel. The cover is shown only if the tagged on-screen fragment is a NowPlayingFragment.
        if (!config.getArtwork().equals("none") && config.getnPanel() != null) {
            findViewById(R.id.nowPlayingImage).setVisibility(View.VISIBLE);

            NowPlayingFragment currentFragment = (NowPlayingFragment)menuFragments.get(0);

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("Current_fragment");

            if (fragment != null && fragment instanceof NowPlayingFragment) {
                if (!config.getArtwork().equals("none")) {
                    currentFragment.showFragmentCover(false);
                }
                else {
                    currentFragment.hideFragmentCover();
                }
            }
        }

        // Ends the buffering state that togglePlayPause started: the spinner is hidden and the
        // button is re-enabled with the pause icon.
        spinner.setVisibility(View.INVISIBLE);

        fab.setEnabled(true);
        fab.setImageResource(R.drawable.ic_pause_white_24dp);
    }

    /**
     * Cancels the timer if one was set, then restores the enabled button with the play icon.
     */
    private void stopBtn()
    {
        if(timer != null)
            timer.cancel();

        fab.setEnabled(true);
        fab.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        spinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the buffering state. The button is disabled and its image is cleared so the spinner
     * shows through. The spinner is raised first and the button second, which keeps the button
     * above it.
     */
    public void togglePlayPause() {
        spinner.setVisibility(View.VISIBLE);
        spinner.bringToFront();
        fab.bringToFront();

        fab.setEnabled(false);
        fab.setImageResource(android.R.color.transparent);
    }

    /**
     * Must run on the UI thread; getNowPlaying posts it there. It writes the title and artist,
     * loads the small image with an avatar fallback, reloads the fragment with the large image
     * URL, and refreshes the notification panel if the config holds one.
     */
    private void setCurrentSong() {
        ((TextView) findViewById(R.id.nowPlayingTitle)).setText(currentSong.title);
        ((TextView) findViewById(R.id.nowPlayingArtist)).setText(currentSong.artist);
        findViewById(R.id.trackView).setBackgroundColor(Color.parseColor(config.getShadeColor()));

        imageLoader.DisplayImage(currentSong.imageUrl, (ImageView) findViewById(R.id.nowPlayingImage), R.drawable.avatar);

        NowPlayingFragment fragment = (NowPlayingFragment)menuFragments.get(0);

        if (config.getArtwork().equals("none")) {
            fragment.hideFragmentCover();
        }

        fragment.reloadUI(currentSong.bigImageUrl);

        if (config.getnPanel() != null)
            config.getnPanel().updateNotification(currentSong.title, currentSong.artist, currentSong.imageUrl);
    }

    /**
     * The network call runs on a new thread because getDataFromServer blocks. If the config
     * reports not playing, the station title is shown as the song with no artist or images.
     */
    private void getNowPlaying() {
        Thread thread = new Thread() {
            public void run() {
                if(config.isPlaying) {
                    Log.d("MAIN ACTIVITY", "GETTING NOW PLAYING");
                    JSONObject info = APIManager.getDataFromServer("NowPlaying");

                    // A null response leaves the previous song on screen.
                    if (info == null)
                        return;

                    try {
                        JSONObject json = info.getJSONObject("current_track");

                        String title;
                        String artist;

                        // The server sends "artist - title" in a single field
                        if (!json.getString("title").contains(" - ")) {
                            title = json.getString("title");
                            artist = "";
                        } else {
                            // The split limit of 2 keeps later separators inside the title. For
                            // example, "Artist - Song - Remix" gives artist "Artist" and title
                            // "Song - Remix". A title with no " - " keeps the whole string as the
                            // title and leaves the artist empty.
                            String[] titleArray = json.getString("title").split(" - ", 2);

                            title = titleArray[1];
                            artist = titleArray[0];
                        }

                        Song currentSong;

                        // Artwork URLs are read only when the config reports a live stream; other
                        // streams get blank image URLs.
                        if (config.getLive()) {
                            currentSong = new Song(title, artist, json.getString("artwork_url"), json.getString("artwork_url_large"), "");
                        } else {
                            currentSong = new Song(title, artist, "", "", "");
                        }

                        // The UI and config are updated only when the title or the artist differs
                        // from the shown song. Repeated update broadcasts for the same track
                        // therefore do not reload images or the notification.
                        if (!currentSong.title.equals(MainActivity.this.currentSong.title) || !currentSong.artist.equals(MainActivity.this.currentSong.artist)) {
                            MainActivity.this.currentSong = currentSong;
                            config.setCurrentSong(currentSong);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setCurrentSong();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // A malformed response is logged and the shown song stays unchanged.
                        Log.d("MAIN ACTIVITY", "EXCEPTION");
                        e.printStackTrace();
                    }
                } else {
                    Song currentSong = new Song(config.getStationTitle(), "", "", "", "");
                    MainActivity.this.currentSong = currentSong;
                    config.setCurrentSong(currentSong);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setCurrentSong();
                        }
                    });
                }
            }
        };

        thread.start();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {
            share();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void share()
    {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        shareIntent.setType("text/plain");

        // All braces are removed first, and then the placeholder words are replaced. For example,
        // the template "On {station_name}: {song_title}" with station "S", artist "A" and title
        // "B" gives "On S: A - B". Braces anywhere else in the template are removed too.
        String body = config.getShareTemplate().replace("{", "").replace("}", "");
        body = body.replace("song_title", currentSong.artist + " - " + currentSong.title);
        body = body.replace("station_name", config.getStationTitle());
        body = body.replace("station_URL", config.getWebsiteURL());
        shareIntent.putExtra(Intent.EXTRA_TEXT, body);

        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Fragment items replace the content of main_root under the shared tag. The other items
        // hand off to external apps through view intents. The drawer is closed in every case, and
        // returning true marks the item as selected.
        final FragmentManager fragmentManager = getSupportFragmentManager();

        int id = item.getItemId();

        if (id == R.id.nav_playing) {
            setTitle(config.getStationTitle());
            NowPlayingFragment fragmentHome = new NowPlayingFragment();
            fragmentHome.setOnTabSwipeListener(new NowPlayingFragment.OnTabSwipe() {
                @Override
                public void onSwipe(boolean isUp, long amount, boolean isMaintaining) {
                }
            });
            // The fresh fragment replaces index 0, so updateUI, playBtn and setCurrentSong update
            // the instance that is on screen.
            menuFragments.set(0, fragmentHome);
            fragmentManager.beginTransaction().replace(R.id.main_root, menuFragments.get(0), "Current_fragment").commit();
        } else if (id == R.id.nav_alarm) {
            if (isBtnOnTop)
                setTitle("Alarm Clock");
            AlarmFragment alarmFragment = new AlarmFragment();
            fragmentManager.beginTransaction().replace(R.id.main_root, alarmFragment, "Current_fragment").commit();
        } else if (id == R.id.nav_timer) {
            if (isBtnOnTop)
                setTitle("Sleep Timer");
            SleepFragment sleepTimerFragment = new SleepFragment();
            fragmentManager.beginTransaction().replace(R.id.main_root, sleepTimerFragment, "Current_fragment").commit();
        } else if (id == R.id.nav_contact) {
            // Builds a mailto URI with the configured address, the subject "Hello" and an empty
            // body.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("mailto:" + config.getContactEmail() + "?subject=" + "Hello" + "&body=" + ""));
            startActivity(emailIntent);
        } else if (id == R.id.nav_website) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getWebsiteURL()));
            startActivity(i);
        } else if (id == R.id.nav_rate) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + config.getStoreID()));
            startActivity(intent);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
