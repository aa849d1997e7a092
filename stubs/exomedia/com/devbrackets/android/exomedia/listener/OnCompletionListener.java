// Stand-in for ExoMedia's OnCompletionListener in its older API (see AudioPlayer).
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
