/*
 * Shows a sleep-timer screen where two pickers choose hours and minutes and one button either
 * starts a countdown of that length or cancels the running one. Timer state lives in the shared
 * ConfigSingleton, so the button label is worked out from it when the view is created and again
 * after each click.
 */
package com.melnetor.mfc3f9d97e;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {

    NumberPicker hoursPicker;
    NumberPicker minutesPicker;
    Button sleepButton;
    ConfigSingleton config;
    View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sleep, container, false);

        // initUI must run first because the later steps use the button it looks up, and config
        // must be set before the colour and text steps read it.
        initUI();
        config = ConfigSingleton.getInstance();
        setUIColors();
        setButtonText();
        setSleepListener();

        return rootView;
    }

    private void setUIColors() {
        rootView.findViewById(R.id.sleep_background).setBackgroundColor(Color.parseColor(config.getShadeColor()));
        sleepButton.getBackground().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
        sleepButton.setTextColor(Color.parseColor(config.getTextColor()));
    }

    private void initUI() {
        hoursPicker = (NumberPicker) rootView.findViewById(R.id.sleepHours);
        minutesPicker = (NumberPicker) rootView.findViewById(R.id.sleepMinutes);
        sleepButton = (Button) rootView.findViewById(R.id.sleepButton);

        // These caps make the longest timer 23 hours 59 minutes.
        hoursPicker.setMaxValue(23);
        minutesPicker.setMaxValue(59);
    }

    private void setButtonText() {
        sleepButton.setText(config.getCountDownTimer() == null ? "Start" : "Cancel");
    }

    private void setSleepListener() {
        sleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (config.getCountDownTimer() != null) {
                    config.cancelCountDownTimer();
                } else {
                    // For example, 1 hour and 30 minutes gives 3,600,000 + 1,800,000 = 5,400,000
                    // ms.
                    long length = TimeUnit.HOURS.toMillis(hoursPicker.getValue()) + TimeUnit.MINUTES.toMillis(minutesPicker.getValue());
                    config.setCountDownTimer(length, getContext());
                }
                // Relabels the button from the singleton's timer after the change.
                setButtonText();
            }
        });
    }
}
