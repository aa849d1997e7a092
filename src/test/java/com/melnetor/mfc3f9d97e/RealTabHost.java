package com.melnetor.mfc3f9d97e;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets Android's own TabHost run under Robolectric in place of its legacy ShadowTabHost, which makes no tab views. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * TabSpec gets an empty shadow too, so its Android code runs unchanged.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
