/*
 * Lists past connections as disabled rows, each showing a device name and a relative or full
 * connect time. updateHistoryView rebuilds the whole list from HistoryTerminalManager, records
 * whether it ended up empty and toggles the host activity's clear menu. It runs from
 * onViewCreated, from onStart and after a clear. Times are judged against mTodayCalendar, which
 * onStart resets.
 */
package com.xiaomi.mirror.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.HistoryTerminalManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import miuix.preference.PreferenceFragment;
import miuix.preference.TextPreference;

public class SettingsHistoryFragment extends PreferenceFragment {

    public static final String TAG = "SettingsHistoryFragment";
    public PreferenceScreen mPreferenceScreen;
    public boolean mEmpty = true;
    /**
     * Scratch calendar reused for every entry; each getLastTimeString call overwrites it.
     */
    public Calendar mCalendar = Calendar.getInstance();
    /**
     * Reference for "today" and "yesterday", reset in onStart so the labels stay right when the
     * screen comes back on another day.
     */
    public Calendar mTodayCalendar = Calendar.getInstance();
    public SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm");
    public SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private String getLastTimeString(long timeStamp) {
        String lastTimeString;
        long timeLong = timeStamp;
        // More than 10 digits means milliseconds, otherwise seconds
        int length = String.valueOf(timeLong).length();
        // Example: 1700000000 has 10 digits, so it is read as seconds and multiplied by 1000;
        // 1700000000000 has 13 digits and is used as milliseconds.
        if (length > 10) {
            mCalendar.setTimeInMillis(timeLong);
        } else {
            mCalendar.setTimeInMillis(timeLong * 1000);
        }
        int year = mCalendar.get(Calendar.YEAR);
        // Day-of-year differences are compared only within one year, so an entry from 31 December
        // viewed on 1 January uses the full date. Example: today is day 45 and the entry is day
        // 44, so diffDays is 1 and the entry is labeled yesterday; a negative difference also
        // falls to the full format.
        if (year == mTodayCalendar.get(Calendar.YEAR)) {
            int diffDays = mTodayCalendar.get(Calendar.DAY_OF_YEAR) - mCalendar.get(Calendar.DAY_OF_YEAR);
            if (diffDays == 0) {
                lastTimeString = getResources().getString(R.string.settings_history_today_connect_time, mTimeFormat.format(mCalendar.getTime()));
            } else if (diffDays == 1) {
                lastTimeString = getResources().getString(R.string.settings_history_yesterday_connect_time, mTimeFormat.format(mCalendar.getTime()));
            } else {
                lastTimeString = getResources().getString(R.string.settings_history_full_connect_time, mDateTimeFormat.format(mCalendar.getTime()));
            }
        } else {
            lastTimeString = getResources().getString(R.string.settings_history_full_connect_time, mDateTimeFormat.format(mCalendar.getTime()));
        }
        return lastTimeString;
    }

    public static SettingsHistoryFragment initialize() {
        return new SettingsHistoryFragment();
    }

    public boolean isEmpty() {
        return mEmpty;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_history, rootKey);
    }

    @Override
    public void onStart() {
        super.onStart();
        // On first display onViewCreated has already built the list; this rebuild applies the
        // refreshed date.
        mTodayCalendar.setTimeInMillis(System.currentTimeMillis());
        updateHistoryView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the left padding is zeroed; the other three sides keep their current values.
        view.setPadding(0, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        mPreferenceScreen = (PreferenceScreen) findPreference("history_content");
        updateHistoryView();
    }

    public void updateHistoryView() {
        // The screen is emptied first so repeated calls do not append duplicate rows.
        mPreferenceScreen.removeAll();
        for (HistoryTerminalManager.ConnectHistoryLog log : HistoryTerminalManager.get().getConnectHistoryLogs()) {
            // Entries with an empty name or a time of zero or less are skipped and do not count
            // toward emptiness.
            if (!TextUtils.isEmpty(log.getName()) && log.getConnectTime() > 0) {
                TextPreference textPreference = new TextPreference(getActivity());
                textPreference.setTitle(log.getName());
                textPreference.setSummary(getLastTimeString(log.getConnectTime()));
                textPreference.setEnabled(false);
                mPreferenceScreen.addPreference(textPreference);
            }
        }
        // The placeholder row is added only when no entry qualified; mEmpty stays true even though
        // the screen then holds one row.
        if (mPreferenceScreen.getPreferenceCount() == 0) {
            Preference preference = new Preference(getActivity());
            preference.setLayoutResource(R.layout.settings_history_empty);
            preference.setEnabled(false);
            mPreferenceScreen.addPreference(preference);
            ((SettingsHistoryActivity) getActivity()).hideMenu();
            mEmpty = true;
        } else {
            ((SettingsHistoryActivity) getActivity()).showMenu();
            mEmpty = false;
        }
    }
}
