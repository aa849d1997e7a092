// Stand-in for ExoMedia's OnErrorListener in its older API (see AudioPlayer).
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError(Exception e);
}
