/*
 * Reads and writes typed values in the private "CardsPrefsFile" shared preferences through a
 * singleton, and reopens the file from the activity held by ActivityHolder on every call. Creating
 * the singleton writes first-run defaults, so ActivityHolder must already hold an activity when
 * getInstance is first reached. Each setter commits before it returns.
 */
package com.norleren.carddeck.util;

import android.content.SharedPreferences;

import com.norleren.carddeck.cardops.ActivityHolder;

import java.util.UUID;

public class AppPreferences {
    private static final AppPreferences instance = new AppPreferences();

    //Prevent Singleton instantiation from outside
    private AppPreferences() {
        init();
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    private void init() {
        setupDefaults();
    }

    private void setupDefaults() {
        //Save default preferences on first run
        if (!this.getBoolean("HASRUN")) {
            this.setBoolean("HASRUN", true);
            this.setInt("UserID", 0);
            this.setString("UserKey", generateUuid());
        }
    }

    public void setInt(String name, int val) {
        // Mode 0 is Context.MODE_PRIVATE; commit below writes on the calling thread and returns
        // only after the write, unlike apply.
        SharedPreferences settings = ActivityHolder.getInstance().activity.getSharedPreferences("CardsPrefsFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(name, val);
        editor.commit();
    }

    public void setString(String name, String val) {
        SharedPreferences settings = ActivityHolder.getInstance().activity.getSharedPreferences("CardsPrefsFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, val);
        editor.commit();
    }

    public void setBoolean(String name, boolean val) {
        SharedPreferences settings = ActivityHolder.getInstance().activity.getSharedPreferences("CardsPrefsFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(name, val);
        editor.commit();
    }

    public boolean getBoolean(String name) {
        SharedPreferences settings = ActivityHolder.getInstance().activity.getSharedPreferences("CardsPrefsFile", 0);
        // Missing keys read as false here, as 0 from getInt and as null from getString.
        return settings.getBoolean(name, false);
    }

    public int getInt(String name) {
        SharedPreferences settings = ActivityHolder.getInstance().activity.getSharedPreferences("CardsPrefsFile", 0);
        return settings.getInt(name, 0);
    }

    public String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public String getString(String name) {
        SharedPreferences settings = ActivityHolder.getInstance().activity.getSharedPreferences("CardsPrefsFile", 0);
        return settings.getString(name, null);
    }

}
