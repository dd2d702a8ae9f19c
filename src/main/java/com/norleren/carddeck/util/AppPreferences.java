package com.norleren.carddeck.util;

import android.content.SharedPreferences;

import com.norleren.carddeck.cardops.ActivityHolder;

import java.util.UUID;

/**
 * Every call opens the private SharedPreferences file "CardsPrefsFile" through ActivityHolder's
 * activity. That activity must be set before the first getInstance, because the constructor
 * already writes the defaults.
 */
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

    /**
     * HASRUN reads false when missing, so these defaults are written only once, including a random
     * UserKey.
     */
    private void setupDefaults() {
        //Save default preferences on first run
        if (!this.getBoolean2("HASRUN")) {
            this.setBoolean("HASRUN", true);
            this.setInt("UserID", 0);
            this.setString("UserKey", generateUuid());
        }
    }

    public void setInt(String name, int val) {
        SharedPreferences settings = ActivityHolder.getInstance().activity.getSharedPreferences("CardsPrefsFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(name, val);
        // commit writes to disk synchronously on the calling thread.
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

    public boolean getBoolean2(String name) {
        SharedPreferences settings = ActivityHolder.getInstance().activity.getSharedPreferences("CardsPrefsFile", 0);
        boolean hasRun = settings.getBoolean(name, false);

        return hasRun;
    }

    public int getInt2(String name) {
        SharedPreferences settings = ActivityHolder.getInstance().activity.getSharedPreferences("CardsPrefsFile", 0);
        // A missing key reads as 0, which ReviewPrompter uses as its starting count.
        int result = settings.getInt(name, 0);

        return result;
    }

    public String generateUuid() {
        UUID uuid = UUID.randomUUID();
        String uuidString = uuid.toString();
        return uuidString;
    }

    public String getString2(String name) {
        SharedPreferences settings = ActivityHolder.getInstance().activity.getSharedPreferences("CardsPrefsFile", 0);
        // Returns null when the key is missing.
        String result = settings.getString(name, null);

        return result;
    }

}
