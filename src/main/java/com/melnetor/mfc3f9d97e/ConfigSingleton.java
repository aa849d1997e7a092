/*
 * Holds one shared store of station settings fetched from the server, plus the state of the
 * streaming audio player. setConfig starts a background thread that saves the context, builds an
 * audio-focus listener and asks APIManager for the "Config" JSON. It copies that JSON into fields,
 * then calls the config-saved listener, or calls the connection-error listener when no data comes
 * back or a key is missing. startMedia requests audio focus, builds an AudioPlayer on the
 * configured stream and starts it once prepared; stopMedia, forceStop and reconnectMedia release
 * it. The playback paths use the parent context and the stop and play listeners directly, so
 * setConfig must have run and those listeners must be set first.
 */
package com.melnetor.mfc3f9d97e;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;

import com.devbrackets.android.exomedia.AudioPlayer;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSingleton {
    /**
     * Created lazily by getInstance; resetInstance only drops the reference, so the next
     * getInstance call builds a fresh, unconfigured object.
     */
    private static ConfigSingleton mInstance = null;
    private String stationID, stationTitle, websiteURL, baseStreamURL, storeID;
    private String backgroundColor, shadeColor, accentColor, textColor, artwork;
    private String logoImage, backgroundImage;
    private String facebookURL, facebookUsername;
    private String twitterURL, twitterUsername;
    private String soundcloudURL, soundcloudUsername;
    private String youtubeURL, youtubeUsername;
    private String instagramURL, instagramUsername;
    AudioPlayer mMediaPlayer;
    /**
     * Set true as soon as startMedia begins, before the stream is prepared, so it blocks a second
     * start; isMusicPlaying below turns true only once the player has actually started.
     */
    public boolean isPlaying;
    private boolean isMusicPlaying;
    private String statusURL, historyURL;
    private String shareTemplate;
    private String streamFormat;
    private OnConfigSavedListener onConfigSavedListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;
    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private Context parent;
    private NotificationPanel nPanel;
    private boolean isActive,autoplay,live;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    /**
     * Starts as a placeholder Song with five empty strings, so getCurrentSong returns a non-null
     * value before any setCurrentSong call.
     */
    private Song currentSong = new Song("","","", "", "");
    private CountDownTimer countDownTimer;
    /**
     * Last remaining-milliseconds value seen by onTick; neither onFinish nor cancelCountDownTimer
     * resets it, so it keeps the last tick value.
     */
    private long countDownRemains;
    private String contactEmail;

    public void setOnConfigSavedListener(OnConfigSavedListener onConfigSavedListener) {
        this.onConfigSavedListener = onConfigSavedListener;
    }

    public void setOnAudioCutListener(OnAudioCutListener onAudioCutListener) {
        this.onAudioCutListener = onAudioCutListener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener onConnectionErrorListener) {
        this.onConnectionErrorListener = onConnectionErrorListener;
    }

    public void setOnStopMediaListener(OnStopMediaListener onStopMediaListener) {
        this.onStopMediaListener = onStopMediaListener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener onPlayMediaListener) {
        this.onPlayMediaListener = onPlayMediaListener;
    }

    public long getCountDownRemains() {
        return countDownRemains;
    }

    public void setParentContext(Context parent) {
        this.parent = parent;
    }

    /**
     * Starts a timer that ticks every 1000 ms and stops the stream when it ends; for length 60000
     * countDownRemains is refreshed about once a second and stopMedia runs after sixty seconds.
     */
    public void setCountDownTimer(long length, final Context context) {
        countDownTimer = new CountDownTimer(length, 1000) {

            public void onTick(long millisUntilFinished) {
                countDownRemains = millisUntilFinished;
            }

            public void onFinish() {
                // Cleared before stopping so getCountDownTimer returns null once the timer has
                // fired, letting callers see that no timer is active.
                countDownTimer = null;
                stopMedia();
            }
        }.start();
    }

    /**
     * Requires a running timer from setCountDownTimer; with none set, countDownTimer is null and
     * the cancel call throws NullPointerException.
     */
    public void cancelCountDownTimer() {
        countDownTimer.cancel();
        countDownTimer = null;
    }

    public String getContactEmail() {
        return this.contactEmail;
    }

    public CountDownTimer getCountDownTimer() {
        return this.countDownTimer;
    }

    public boolean getIsMusicPlaying() {
        return this.isMusicPlaying;
    }

    /**
     * Checks for null first because stopMedia, forceStop and reconnectMedia null the field after
     * releasing the player.
     */
    public boolean getMediaPlayerPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public NotificationPanel getnPanel() {
        return nPanel;
    }

    public void setnPanel(NotificationPanel nPanel) {
        this.nPanel = nPanel;
    }

    /**
     * Only drops the stored reference; the notification itself is left to whoever posted it.
     */
    public void cancelNotificationPanel() {
        nPanel = null;
    }

    public String getStationID() {
        return this.stationID;
    }

    public String getStationTitle() {
        return this.stationTitle;
    }

    public String getWebsiteURL() {
        return this.websiteURL;
    }

    public String getBaseStreamURL() {
        return this.baseStreamURL;
    }

    public String getStoreID() {
        return this.storeID;
    }

    public String getBackgroundColor() {
        return this.backgroundColor;
    }

    public String getShadeColor() {
        return this.shadeColor;
    }

    public String getAccentColor() {
        return this.accentColor;
    }

    public String getTextColor() {
        return this.textColor;
    }

    public String getArtwork() {
        return this.artwork;
    }

    public String getLogoImage() {
        return this.logoImage;
    }

    public String getBackgroundImage() {
        return this.backgroundImage;
    }

    public String getFacebookURL() {
        return this.facebookURL;
    }

    public String getFacebookUsername() {
        return this.facebookUsername;
    }

    public String getTwitterURL() {
        return this.twitterURL;
    }

    public String getTwitterUsername() {
        return this.twitterUsername;
    }

    public String getSoundcloudURL() {
        return this.soundcloudURL;
    }

    public String getYoutubeURL() {
        return this.youtubeURL;
    }

    public String getInstagramURL() {
        return this.instagramURL;
    }

    public String getInstagramUsername() {
        return this.instagramUsername;
    }

    public String getShareTemplate() {
        return this.shareTemplate;
    }

    public String getStatusURL() {
        return this.statusURL;
    }

    public String getHistoryURL() {
        return this.historyURL;
    }

    public boolean getIsActive() {
        return this.isActive;
    }

    public boolean getAutoplay() {
        return this.autoplay;
    }

    public boolean getLive() {
        return this.live;
    }

    public AudioPlayer getMediaPlayer() {
        return mMediaPlayer;
    }


    public static ConfigSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new ConfigSingleton();
        }
        return mInstance;
    }

    public static void resetInstance() {
        mInstance = null;
    }

    /**
     * Builds the player from the parent context on the URL baseStreamURL + "/" + streamFormat, so
     * a base of B with the "low" output gives B/low and otherwise B/listen. prepareAsync returns
     * at once, and callers attach the prepared listener right after this method. An exception from
     * setDataSource is printed and swallowed, which leaves a player that is never prepared. Stream
     * completion goes to the audio-cut listener, and any player error releases the player through
     * stopMedia.
     */
    private void initMediaPlayer() {
        mMediaPlayer = new AudioPlayer(parent);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mMediaPlayer.setDataSource(Uri.parse(this.baseStreamURL + "/" + this.streamFormat));
            mMediaPlayer.prepareAsync();

        } catch (Exception e) {
            e.printStackTrace();
        }
        mMediaPlayer.setOnCompletionListener(onAudioCutListener);
        mMediaPlayer.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(Exception e) {
                stopMedia();
                forceStop();
                return false;
            }
        });
    }


    /**
     * Clears isPlaying even when no player exists, so a later startMedia can always proceed. Only
     * when a player exists does it release it, call the stop listener and give up audio focus;
     * this needs onStopMediaListener and parent to be set.
     */
    public void stopMedia() {

        isPlaying = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.stopPlayback();
            mMediaPlayer.release();
            mMediaPlayer = null;
            onStopMediaListener.onStop();
            isMusicPlaying = false;
            ((AudioManager) parent.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(afChangeListener);
        }

    }

    /**
     * Same teardown as stopMedia except that isPlaying is cleared only when a player exists.
     */
    public void forceStop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stopPlayback();
            mMediaPlayer.release();
            mMediaPlayer = null;
            onStopMediaListener.onStop();
            isMusicPlaying = false;
            isPlaying = false;
            ((AudioManager) parent.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(afChangeListener);
        }
    }

    /**
     * isPlaying is set before focus is requested, so if focus is refused the flag stays true and
     * later calls do nothing until stopMedia clears it. When focus is granted, a new player is
     * built and playback begins from the prepared callback.
     */
    public void startMedia() {
        if (!isPlaying) {
            isPlaying = true;
            AudioManager audioManager = (AudioManager) parent.getSystemService(Context.AUDIO_SERVICE);
            int result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                initMediaPlayer();
                mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared() {
                        onPreparedHandler();
                    }
                });
            }

        }
    }

    /**
     * Acts on whatever player the field holds at callback time: it starts it, tells the play
     * listener, then marks music as playing.
     */
    private void onPreparedHandler() {
        mMediaPlayer.start();
        onPlayMediaListener.onPlay();
        isMusicPlaying = true;

    }

    /**
     * Releases any current player without calling the stop listener, giving up audio focus or
     * touching isPlaying, then builds a fresh player on the same URL without asking for focus
     * again.
     */
    public void reconnectMedia() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stopPlayback();
            mMediaPlayer.release();
            mMediaPlayer = null;
            isMusicPlaying = false;
        }
        initMediaPlayer();
        mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                onPreparedHandler();
            }
        });
        Log.d("DEBUG", "RECONNECTING");
    }

    /**
     * Returns immediately; the result arrives later through the saved or error listener, which is
     * called on the worker thread, not the caller's.
     */
    public void setConfig(Context context) {
        getConfig(context);
    }

    private void getConfig(final Context context) {
        new Thread() {
            public void run() {
                // parent is assigned inside the thread, so it is only set once this thread runs;
                // playback methods need it.
                parent = context;
                // Both transient and permanent focus loss stop the stream, and regaining focus
                // restarts it through startMedia; any other focus change, such as ducking, is
                // ignored.
                afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                    public void onAudioFocusChange(int focusChange) {
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            stopMedia();
                        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            startMedia();
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            stopMedia();
                        }
                    }
                };
                // A null result means no config arrived and goes straight to the error listener.
                JSONObject jsonObj = APIManager.getDataFromServer("Config");
                if (jsonObj != null) {
                    try {

                        // Default stream path, replaced below only when the outputs list has an
                        // entry named "low"; outputs [high, low] give "low", and [high] alone
                        // keeps "listen".
                        streamFormat = "listen";
                        // getString and getBoolean throw JSONException on a missing key, which
                        // skips all later fields and the saved callback. Fields already assigned
                        // before the throw keep their new values.
                        stationID = jsonObj.getString("stationID");
                        isActive = jsonObj.getBoolean("active");
                        autoplay = jsonObj.getBoolean("autoplay");
                        live = jsonObj.getBoolean("live");
                        stationTitle = jsonObj.getString("title");
                        websiteURL = jsonObj.getString("websiteURL");
                        contactEmail = jsonObj.getString("email");
                        baseStreamURL = jsonObj.getString("baseStreamURL");
                        storeID = jsonObj.getString("storeID");


                        JSONArray outputs = jsonObj.getJSONArray("outputs");
                        for (int i = 0; i < outputs.length(); i++) {

                            JSONObject output = outputs.getJSONObject(i);
                            if (output.getString("name").equals("low")) {
                                streamFormat = output.getString("name");
                            }
                        }
                        JSONObject theme = jsonObj.getJSONObject("theme");

                        backgroundColor = theme.getString("backgroundColor");
                        shadeColor = theme.getString("shadeColor");
                        accentColor = theme.getString("accentColor");
                        textColor = theme.getString("textColor");
                        artwork = theme.getString("artwork");

                        JSONObject images = jsonObj.getJSONObject("images");
                        logoImage = images.getString("logo");
                        backgroundImage = images.getString("background");

                        JSONArray social = jsonObj.getJSONArray("social");

                        // Types other than the five handled here are skipped, and when a type
                        // appears twice the later entry overwrites the earlier one.
                        for (int i = 0; i < social.length(); i++) {

                            JSONObject networkObject = social.getJSONObject(i);
                            switch (networkObject.getString("type")) {
                                case "twitter":
                                    twitterURL = networkObject.getString("url");
                                    twitterUsername = networkObject.getString("username");
                                    break;
                                case "facebook":
                                    facebookURL = networkObject.getString("url");
                                    facebookUsername = networkObject.getString("username");
                                    break;
                                case "instagram":
                                    instagramURL = networkObject.getString("url");
                                    instagramUsername = networkObject.getString("username");
                                    break;
                                case "youtube":
                                    youtubeURL = networkObject.getString("url");
                                    youtubeUsername = networkObject.getString("username");
                                    break;
                                case "soundcloud":
                                    soundcloudURL = networkObject.getString("url");
                                    soundcloudUsername = networkObject.getString("username");
                                    break;
                            }
                        }

                        shareTemplate = jsonObj.getString("shareTemplate");
                        statusURL = jsonObj.getString("status_api_url");
                        historyURL = jsonObj.getString("history_api_url");

                        // Reached only after every required key has parsed.
                        onConfigSavedListener.onConfigSaved();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        onConnectionErrorListener.onError();
                    }
                } else {
                    onConnectionErrorListener.onError();
                }
            }
        }.start();
    }

    public Song getCurrentSong() {
        return this.currentSong;
    }

    public void setCurrentSong(Song currentSong) {
        this.currentSong = currentSong;
    }

    public interface OnConfigSavedListener {
        void onConfigSaved();
    }

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    /**
     * Extends the library's completion listener so an instance can be passed straight to
     * setOnCompletionListener in initMediaPlayer.
     */
    public interface OnAudioCutListener extends OnCompletionListener {
    }

    public interface OnConnectionErrorListener {
        void onError();
    }


}
