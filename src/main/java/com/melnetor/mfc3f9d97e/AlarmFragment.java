/*
 * Shows the alarm settings screen, restores it from the "SettingsPreferences" store and writes
 * each change straight back there. Picking a time or turning the switch on turns the shown 12-hour
 * text back into a 24-hour time and schedules an exact wake-up broadcast to AlarmReceiver through
 * AlarmManager. Turning the switch off cancels that alarm with an equal PendingIntent. When the
 * ringing alarm is stopped, a broadcast with the fragment's custom action unchecks the switch, and
 * the switch listener then cancels the alarm and clears the stored flag. The receiver is
 * registered when the view is created and unregistered when it is destroyed.
 */
package com.melnetor.mfc3f9d97e;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class AlarmFragment extends Fragment {

    /**
     * Set on each tap of the time text, only to start the picker at the current hour and minute.
     */
    private Calendar calendar;
    TextView alarmTime;
    Switch alarmSwitch;
    TextView AmPmTextView;
    CheckBox snoozeCheckBox;
    CheckBox volumeCheckBox;
    CheckBox vibrateCheckBox;
    SeekBar volumeLevel;
    MyReceiver receiver;
    ConfigSingleton config;
    View rootView;


    /**
     * initUI runs before the listeners are attached, so restoring the saved checked states fires
     * none of them and neither reschedules the alarm nor shows the dialog. config must be fetched
     * before setUIColors, which reads its colors.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.alarm, container, false);

        initUI();
        config = ConfigSingleton.getInstance();
        setUIColors();

        setAlarmListener();
        setSnoozeListener();
        setVolumeListener();
        setVibrateListener();
        setAlarmSwitch();
        setVolumeLevelListener();

        //create broadcast receiver
        receiver = new MyReceiver();
        // The action matches the one AlertDialogActivity broadcasts from its Stop button;
        // onDestroyView unregisters this receiver.
        getContext().registerReceiver(receiver, new IntentFilter("com.melnetor.mfc3f9d97e.alarm"));

        return rootView;
    }

    //+++++++++++++++++++++++++++ UI +++++++++++++++++++++++++++

    private void setUIColors() {
        // Color strings from config go through Color.parseColor, which throws
        // IllegalArgumentException on a malformed value.
        rootView.findViewById(R.id.alarm_background).setBackgroundColor(Color.parseColor(config.getShadeColor()));
        //set color of volumeLevel seekbar
        volumeLevel.getProgressDrawable().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
        volumeLevel.getThumb().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
        //set color of alarmSwitch
        alarmSwitch.getTrackDrawable().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
        //set color of alarm time and PM or AM text view
        alarmTime.setTextColor(Color.parseColor(config.getTextColor()));
        AmPmTextView.setTextColor(Color.parseColor(config.getTextColor()));
    }

    /**
     * When nothing is stored, the defaults are 7:30 AM with all check boxes and the switch off.
     */
    private void initUI() {
        alarmTime = (TextView) rootView.findViewById(R.id.alarmTime);
        AmPmTextView = (TextView) rootView.findViewById(R.id.AmPmTextView);
        snoozeCheckBox = (CheckBox) rootView.findViewById(R.id.snoozeCheckBox);
        volumeCheckBox = (CheckBox) rootView.findViewById(R.id.volumeCheckBox);
        vibrateCheckBox = (CheckBox) rootView.findViewById(R.id.vibrateCheckBox);
        alarmSwitch = (Switch) rootView.findViewById(R.id.alarmSwitch);
        volumeLevel = (SeekBar) rootView.findViewById(R.id.volumeBar);

        //shared preferences
        SharedPreferences prefs = getContext().getSharedPreferences("SettingsPreferences", getContext().MODE_PRIVATE);

        alarmTime.setText(prefs.getString("alarmTime", "7:30"));
        AmPmTextView.setText(prefs.getString("amPm", "AM"));
        snoozeCheckBox.setChecked(prefs.getBoolean("isSnoozeChecked", false));
        volumeCheckBox.setChecked(prefs.getBoolean("isVolumeChecked", false));
        vibrateCheckBox.setChecked(prefs.getBoolean("isVibrateChecked", false));
        alarmSwitch.setChecked(prefs.getBoolean("isAlarmSet", false));

        //check if volume level is set and display it
        if (!prefs.contains("volumeLevel")) { //default to 50 when unset
            // Writing 50 first means the getInt below reads 50 on first launch, because apply
            // updates the in-memory preferences at once; once the key exists, the 0 fallback is
            // not reached.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("volumeLevel", 50);
            editor.apply();
        }
        volumeLevel.setProgress(prefs.getInt("volumeLevel", 0));
    }

    //+++++++++++++++++++++++++++ Listeners +++++++++++++++++++++++++++

    private void setAlarmListener() {
        // The picker opens in 12-hour mode (last argument false) at the current time. Its callback
        // formats the chosen time into the two text views and stores both strings. If the switch
        // is on, it also reschedules from that text.
        alarmTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar = Calendar.getInstance();

                TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // set the text
                        String min = convertMinute(minute);
                        // Example: 18:05 shows as "6:05" PM and 12:40 as "12:40" PM, while 0:15
                        // shows as "0:15" AM because morning hours are written unchanged.
                        if (hourOfDay >= 12 && hourOfDay <= 23) {
                            alarmTime.setText(convertHour(hourOfDay) + ":" + min);
                            AmPmTextView.setText("PM");
                        } else {
                            alarmTime.setText(hourOfDay + ":" + min);
                            AmPmTextView.setText("AM");
                        }

                        //store time into SharedPreferences
                        SharedPreferences.Editor prefs = getContext().getSharedPreferences("SettingsPreferences", getContext().MODE_PRIVATE).edit();
                        // Stored as display text; initUI and startAlarm read it back in this same
                        // hour:minute plus AM/PM form.
                        prefs.putString("alarmTime", alarmTime.getText().toString());
                        prefs.putString("amPm", AmPmTextView.getText().toString());
                        prefs.apply();

                        // With the switch off only the text changes; the alarm is scheduled once
                        // the switch is turned on.
                        if (alarmSwitch.isChecked()) {
                            startAlarm();
                            showMsg();
                        }
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);

                timePickerDialog.show();
            }
        });
    }

    /**
     * AlertDialogActivity reads this flag to decide whether its dialog offers a Snooze button.
     */
    private void setSnoozeListener() {
        snoozeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor prefs = getContext().getSharedPreferences("SettingsPreferences", getContext().MODE_PRIVATE).edit();
                if (isChecked == true) {
                    prefs.putBoolean("isSnoozeChecked", true);
                } else {
                    prefs.putBoolean("isSnoozeChecked", false);
                }
                prefs.apply();
            }
        });
    }

    private void setVolumeListener() {
        volumeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor prefs = getContext().getSharedPreferences("SettingsPreferences", getContext().MODE_PRIVATE).edit();
                if (isChecked == true) {
                    prefs.putBoolean("isVolumeChecked", true);
                } else {
                    prefs.putBoolean("isVolumeChecked", false);
                }
                prefs.apply();
            }
        });
    }

    /**
     * AlertDialogActivity reads this flag to decide whether to start a repeating vibration.
     */
    private void setVibrateListener() {
        vibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor prefs = getContext().getSharedPreferences("SettingsPreferences", getContext().MODE_PRIVATE).edit();
                if (isChecked == true) {
                    prefs.putBoolean("isVibrateChecked", true);
                } else {
                    prefs.putBoolean("isVibrateChecked", false);
                }
                prefs.apply();
            }
        });
    }

    /**
     * Runs both on user taps and when MyReceiver unchecks the switch, so the stop broadcast also
     * cancels the pending alarm here. The thumb turns the accent color when on and white when off.
     */
    private void setAlarmSwitch() {
        alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor prefs = getContext().getSharedPreferences("SettingsPreferences", getContext().MODE_PRIVATE).edit();
                if (isChecked) {
                    alarmSwitch.getThumbDrawable().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
                    startAlarm();
                    showMsg();
                    prefs.putBoolean("isAlarmSet", true);
                } else {
                    alarmSwitch.getThumbDrawable().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
                    cancelAlarm();
                    prefs.putBoolean("isAlarmSet", false);
                }
                prefs.apply();
            }
        });
    }

    /**
     * Saves on every progress change; AlertDialogActivity divides this value by 100 to scale the
     * music stream's maximum volume.
     */
    private void setVolumeLevelListener() {
        volumeLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SharedPreferences.Editor prefs = getContext().getSharedPreferences("SettingsPreferences", getContext().MODE_PRIVATE).edit();
                prefs.putInt("volumeLevel", progress);
                prefs.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    //+++++++++++++++++++++++++++ Alarm logic +++++++++++++++++++++++++++

    private void setAlarm(Calendar calendar) {
        // Request code 1 with an intent for AlarmReceiver matches cancelAlarm and
        // AlertDialogActivity's snooze, so the system treats them as one alarm that each call
        // replaces or cancels.
        Intent alarmIntent = new Intent(getContext(), AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 1, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        // From KitKat on, set may deliver late, so setExact keeps the alarm at the chosen minute;
        // RTC_WAKEUP wakes the device for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * Builds an equal PendingIntent instead of keeping a reference, because cancel matches by
     * intent and request code.
     */
    private void cancelAlarm() {
        Intent alarmIntent = new Intent(getContext(), AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 1, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Parses the hour:minute text and the AM/PM label into a 24-hour time today, then moves it to
     * tomorrow if that moment is not after now. Example: "7:30" PM at 20:00 gives 19:30, which has
     * passed, so the alarm is set for 19:30 the next day.
     */
    private void startAlarm() {
        String alarmTimeStr = alarmTime.getText().toString(); //get time from text view
        String[] timeArr = alarmTimeStr.split(":"); //split hours and minutes

        int hours = Integer.parseInt(timeArr[0]);
        int minutes = Integer.parseInt(timeArr[1]);

        //convert hour if PM
        boolean isPM = AmPmTextView.getText().toString().equals("PM");
        // 12 PM stays 12 (noon), and 1 to 11 PM gain 12, so 6 becomes 18.
        if (isPM == true && hours != 12) {
            hours = hours + 12;
        }

        //get current time
        Calendar calNow = Calendar.getInstance();
        Calendar calSet = (Calendar) calNow.clone();

        calSet.set(Calendar.HOUR_OF_DAY, hours);
        calSet.set(Calendar.MINUTE, minutes);
        // Seconds and milliseconds are zeroed so the alarm fires at the start of the minute; a
        // time in the current minute therefore counts as passed and moves to tomorrow.
        calSet.set(Calendar.SECOND, 0);
        calSet.set(Calendar.MILLISECOND, 0);

        if (calSet.compareTo(calNow) <= 0)
            calSet.add(Calendar.DATE, 1);

        setAlarm(calSet);
    }

    /**
     * Maps 13 to 23 onto 1 to 11 and leaves 12 as 12; the caller passes only afternoon hours 12 to
     * 23.
     */
    private int convertHour(int hourOfDay) {
        if (hourOfDay == 12)
            return 12;
        return hourOfDay - 12;
    }

    /**
     * Pads single digits, so 5 becomes "05", keeping the two-digit minute that startAlarm splits
     * off after the colon.
     */
    private String convertMinute(int minute) {
        //add 0 to minute if needed
        if (minute >= 0 && minute <= 9)
            return "0" + Integer.toString(minute);
        return Integer.toString(minute);
    }

    //+++++++++++++++++++++++++++ Alerts +++++++++++++++++++++++++++

    public void showMsg() {
        // A confirmation only; the OK button just closes the dialog.
        AlertDialog.Builder msg = new AlertDialog.Builder(getContext());
        msg.setTitle("Alarm Set");
        msg.setMessage("Your alarm clock has been set.");
        msg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = msg.create();
        alert.show();
    }

    //+++++++++++++++++++++++++++ Broadcast receiver +++++++++++++++++++++++++++

    public class MyReceiver extends BroadcastReceiver {
        /**
         * Unchecking the switch runs its listener, which cancels the alarm and stores isAlarmSet
         * as false. setChecked fires no listener if the switch is already off.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            alarmSwitch.setChecked(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView; each new view registers a fresh receiver,
        // so each one must be removed here.
        getContext().unregisterReceiver(receiver);
        super.onDestroyView();
    }
}
