/*
 * Shows a full-screen dialog with no title that cannot be cancelled; its only button opens the
 * service's website in a browser. The fragment is retained across configuration changes. Its
 * window is resized to the display's width and height when it starts and again after each
 * configuration change.
 */
package com.melnetor.mfc3f9d97e;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

public class AppNotActive extends DialogFragment {
    View rootView;
    Button openWeb;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.app_not_active, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setRetainInstance(true); //keep the fragment across configuration changes

        //Open radio.co on a web browser
        openWeb = (Button) rootView.findViewById(R.id.openRadioBtn);
        openWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //open web browser with Radio.co
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://radio.co")));
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A DialogFragment used as a plain embedded fragment has no dialog, so sizing is skipped
        // then.
        if (getDialog() == null)
            return;

        int dialogWidth = getResources().getDisplayMetrics().widthPixels;
        int dialogHeight = getResources().getDisplayMetrics().heightPixels;

        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }

    @Override
    public void onDestroyView() {
        // A dialog fragment is its dialog's dismiss listener; clearing it while retained keeps the
        // dialog torn down with the view on rotation from dismissing the fragment itself.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputed because width and height swap on rotation; for example, 1080 by 1920 becomes
        // 1920 by 1080.
        int dialogWidth = getResources().getDisplayMetrics().widthPixels;
        int dialogHeight = getResources().getDisplayMetrics().heightPixels;

        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }
}
