// Stand-in for ExoMedia's OnPreparedListener in its older API (see AudioPlayer).
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
