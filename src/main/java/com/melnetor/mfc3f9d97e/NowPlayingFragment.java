/*
 * Hosts a two-page ViewPager, the now-playing page and the song history, under a TabHost whose
 * tabs hold empty content views and serve only as labels. Page swipes and tab taps are mirrored
 * into each other through onPageSelected and onTabChanged, and each page change is reported
 * through the OnTabSwipe listener. Tab colours come from ConfigSingleton; if the accent colour is
 * not there yet, a Timer polls every 100 ms and paints the tabs once it appears. reloadUI and the
 * cover methods forward to the first page.
 */
package com.melnetor.mfc3f9d97e;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NowPlayingFragment extends Fragment  implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {

    View rootView;

    private ViewPager viewPager;
    private TabHost host;
    List<Fragment> fragmentList;
    ConfigSingleton config;
    /**
     * Must be set before onCreateView, which calls it while music plays, and before any page
     * change.
     */
    private OnTabSwipe onTabSwipe;
    /**
     * Held in a field so the polling task can cancel the same timer it runs on; each
     * callUpdateUITask call replaces it.
     */
    Timer timer;

    public void setOnTabSwipeListener(OnTabSwipe onSwitch) {
        onTabSwipe = onSwitch;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.content_main, container, false);


        config = ConfigSingleton.getInstance();

        // The pager must exist first: setting the current tab fires onTabChanged, which moves the
        // pager.
        initViewPager();
        initTabHost();

        if(config.getIsMusicPlaying()) {
           // Reports the now-playing page with a 500 ms delay and without hiding the fragment.
           onTabSwipe.onSwipe(true, 500, false);

        }

        // A "loadTab" argument of "SONG HISTORY" opens the second tab, and onTabChanged then moves
        // the pager to match.
        String tab = null;

        if(getArguments() != null)
            tab = getArguments().getString("loadTab");

        if(tab != null && tab.equals("SONG HISTORY")) {

            host.setCurrentTab(1);
        }

        return  rootView;
    }

    /**
     * Each tick is posted to a Handler made on the calling thread so the tab views change there.
     * The timer stops only once the accent colour is present and painting succeeds; an exception
     * is swallowed and leaves the timer running, so the next tick tries again.
     */
    public void callUpdateUITask() {
        final Handler handler = new Handler();

        timer = new Timer();

        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if(config.getAccentColor() != null) {
                                // to customize tab you need to customize the indicator
                                for(int i =0; i < host.getTabWidget().getChildCount(); i++)
                                {
                                    TextView tv = (TextView) host.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                                    tv.setTextColor(Color.parseColor(config.getTextColor()));
                                }

                                TextView tv2 = (TextView) host.getCurrentTabView().findViewById(android.R.id.title); //Selected Tab
                                tv2.setTextColor(Color.parseColor(config.getTextColor()));
                                host.getTabWidget().setBackgroundColor(Color.parseColor(config.getShadeColor()));
                                // Only the selected tab's background is tinted, with the accent
                                // colour drawn over it by SRC_ATOP.
                                host.getTabWidget().getChildAt(host.getCurrentTab()).getBackground().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);

                                timer.cancel();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };

        // poll every 100 ms until the accent color is available
        timer.schedule(doAsynchronousTask, 0, 100);

    }

    /**
     * setup() has to come before addTab for a TabHost that is not inside a TabActivity. Each tab
     * gets an empty TabContent view, since the pager shows the real page.
     */
    private void initTabHost() {
        host = (TabHost) rootView.findViewById(R.id.tabHost);
        host.setup();

        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("NOW PLAYING");
        spec.setContent(new TabContent(getActivity()));
        spec.setIndicator("NOW PLAYING");
        host.addTab(spec);

        //Tab 2
        spec = host.newTabSpec("SONG HISTORY");
        spec.setContent(new TabContent(getActivity()));
        spec.setIndicator("SONG HISTORY");
        host.addTab(spec);

        if(config.getAccentColor() != null) {
            // to customize tab you need to customize the indicator
            for(int i =0; i < host.getTabWidget().getChildCount(); i++)
            {
                TextView tv = (TextView) host.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(Color.parseColor(config.getTextColor()));
            }

            TextView tv2 = (TextView) host.getCurrentTabView().findViewById(android.R.id.title); //Selected Tab
            tv2.setTextColor(Color.parseColor(config.getTextColor()));

            host.getTabWidget().setBackgroundColor(Color.parseColor(config.getShadeColor()));
            host.getTabWidget().getChildAt(host.getCurrentTab()).getBackground().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);

        }
        else {
            callUpdateUITask();

        }

        // Registered after the tabs are added and coloured, so building them does not run
        // onTabChanged.
        host.setOnTabChangedListener(this);
    }

    /**
     * Tab and page indexes match, 0 for now playing and 1 for song history, so the tab index picks
     * the fragment; null before onCreateView has run.
     */
    public Fragment getCurrentFragment() {

        if(host != null) {
            return fragmentList.get(host.getCurrentTab());
        } else {
            return null;
        }
    }

    private void initViewPager() {

        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        fragmentList =  new ArrayList<>();

        // Order matters: reloadUI and the cover methods cast index 0 to NowPlayingContentFragment.
        fragmentList.add(new NowPlayingContentFragment());

        fragmentList.add(new SongHistoryContentFragment());

        MyFragmentPagerAdapter pagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(), fragmentList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
    }

    public void reloadUI(String url) {
        ((NowPlayingContentFragment) fragmentList.get(0)).reloadCover(url);
    }

    /**
     * isSwipe is ignored; true is always passed on.
     */
    public void showFragmentCover(boolean isSwipe) {
        ((NowPlayingContentFragment) fragmentList.get(0)).showCover(true);
    }

    public void hideFragmentCover() {
        ((NowPlayingContentFragment) fragmentList.get(0)).hideCoverNoAnimation();
    }


    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Moving the tab fires onTabChanged, which asks the pager for the page it already shows.
        host.setCurrentTab(position);
        // Reports a page change with no delay, with isSwipe true only for the now-playing page.
        onTabSwipe.onSwipe(position == 0, 0, true);


        // The history fragment's onResume is called by hand so it runs its resume logic each time
        // it is swiped into view.
        if(position == 1) {
            final MyFragmentPagerAdapter adapter = (MyFragmentPagerAdapter) viewPager.getAdapter();
            final Fragment fragment = adapter.getItem(position);
            if (fragment != null)
                fragment.onResume();
        }
    }

    @Override
    public void onTabChanged(String s) {

        int selectedTab = host.getCurrentTab();
        viewPager.setCurrentItem(selectedTab);

        // Before the config has colours, only the pager is moved.
        if(config.getTextColor() == null)
            return; // callUpdateUITask colours the tabs once the config is loaded

        for(int i =0; i < host.getTabWidget().getChildCount(); i++)
        {
            TextView tv = (TextView) host.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(Color.parseColor(config.getTextColor()));
        }

        TextView tv2 = (TextView) host.getCurrentTabView().findViewById(android.R.id.title); //Selected Tab
        tv2.setTextColor(Color.parseColor(config.getTextColor()));

        host.getTabWidget().getChildAt(host.getCurrentTab()).getBackground().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);

    }

    /**
     * Supplies the empty view each tab needs as content.
     */
    public class TabContent implements TabHost.TabContentFactory {

        Context context;
        public TabContent(Context context) {
            this.context = context;
        }


        @Override
        public View createTabContent(String s) {
            View view =  new View(context);

            view.setMinimumHeight(0);
            view.setMinimumWidth(0);

            return view;
        }
    }

    /**
     * Gets whether the now-playing page is current, a delay in milliseconds, and whether to hide
     * the fragment.
     */
    public interface OnTabSwipe {
        public void onSwipe(boolean isSwipe, long delay, boolean isHideFragment);
    }
}
