/*
 * Process-wide holder of the current user's id, loaded once from preferences when the instance is
 * created and written back whenever setUserId changes it.
 */
package com.norleren.carddeck.table;

import com.norleren.carddeck.util.AppPreferences;

public class UserIdStore {
    private static final UserIdStore instance = new UserIdStore();
    private int userId;

    private UserIdStore() {
        loadUserId();
    }

    public static UserIdStore getInstance() {
        return instance;
    }

    private void loadUserId() {
        userId = AppPreferences.getInstance().getInt("UserID");
    }

    public void setUserId(int newValue) {
        // Saved right away so the next load reads the same id.
        userId = newValue;
        AppPreferences.getInstance().setInt("UserID", userId);
    }

    public int getUserId() {
        return userId;
    }
}
