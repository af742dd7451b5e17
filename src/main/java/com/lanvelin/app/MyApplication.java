/*
 * Keeps the process-wide application object in a static field and reads the signed-in user's id,
 * name, email and phone from the private "user" preferences. A key that is absent reads as an
 * empty string, and savePhone writes the id and the phone together.
 */
package com.lanvelin.app;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * Holds the signed-in user. The sign-in that writes the user lies outside this module;
 * it keeps the user in the "user" preferences under the keys read here.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    private SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set in onCreate, so getInstance returns null until onCreate has run, and every
        // getter needs onCreate because preferences is opened here.
        instance = this;
        preferences = getSharedPreferences("user", MODE_PRIVATE);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public String getUserId_2() {
        return preferences.getString("user_id", "");
    }

    public String getUserName() {
        return preferences.getString("user_name", "");
    }

    public String getUserEmail() {
        return preferences.getString("user_email", "");
    }

    public String getUserPhone() {
        return preferences.getString("user_phone", "");
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so the
     * getters see the new phone straight away.
     */
    public void savePhone(String userId, String phone) {
        preferences.edit()
                .putString("user_id", userId)
                .putString("user_phone", phone)
                .apply();
    }
}
