/*
 * Stand-in for the PrefStore library, which no registry serves: the members the app calls, over
 * one SharedPreferences file of the application.
 */
package storage.prefs.core;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {

    private static final String FILE_NAME = "pref_store";

    private final SharedPreferences preferences;

    private PrefStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static PrefStore with(Context context) {
        return new PrefStore(context);
    }

    /** The stored text, or "" when there is none. */
    public String read(String key) {
        return preferences.getString(key, "");
    }

    public void write(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int readInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void writeInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void writeBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
