/*
 * Stops playback when a call rings or is answered, and reconnects when the phone returns to idle,
 * but only if this receiver stopped it.
 */
package com.melnetor.mfc3f9d97e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneStateReceiver extends BroadcastReceiver {

    /**
     * Kept on this instance, so the idle branch reconnects only if this same instance saw the
     * ringing or off-hook state.
     */
    boolean reconnect = false;
    ConfigSingleton config;

    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            if(ConfigSingleton.getInstance().isPlaying) {
                reconnect = ConfigSingleton.getInstance().isPlaying;
                ConfigSingleton.getInstance().stopMedia();
            }
        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            if(reconnect) {
                ConfigSingleton.getInstance().reconnectMedia();
                reconnect = false;
            }
        }
    }

}
