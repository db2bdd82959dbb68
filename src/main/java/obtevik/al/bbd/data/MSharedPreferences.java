/*
 * Wraps one private SharedPreferences file, named by the caller, with typed getters and single-key
 * writers. Getters called without a default fall back to an empty string, an empty set, zero or
 * false. Each write opens a new editor, changes one key, or removes one or all keys, and calls
 * apply. apply updates the in-memory values at once and writes to disk in the background. mEditor
 * only ever holds the most recent editor.
 */
package obtevik.al.bbd.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class MSharedPreferences {
    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor mEditor;


    public MSharedPreferences(Context mContext, String prefsFileName) {
        sharedPrefs = mContext.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
    }


    public String getString(String Key) {
        return getString(Key, "");
    }

    public String getString(String Key, String defValue) {
        return sharedPrefs.getString(Key, defValue);
    }

    public Set<String> getStringSet(String Key) {
        return sharedPrefs.getStringSet(Key, new HashSet<String>());
    }

    public Set<String> getStringSet(String Key, HashSet<String> defValue) {
        return sharedPrefs.getStringSet(Key, defValue);
    }

    public int getInt(String Key) {
        return getInt(Key, 0);
    }

    public int getInt(String Key, int defValue) {
        return sharedPrefs.getInt(Key, defValue);
    }

    public float getFloat(String Key) {
        // The int literal 0 widens to 0.0f as the default.
        return getFloat(Key, 0);
    }

    public float getFloat(String Key, float defValue) {
        return sharedPrefs.getFloat(Key, defValue);
    }

    public boolean getBoolean(String Key, boolean defValue) {
        return sharedPrefs.getBoolean(Key, defValue);
    }

    public boolean getBoolean(String Key) {
        return getBoolean(Key, false);
    }

    public void putString(String Key, String Value) {
        mEditor = sharedPrefs.edit();
        mEditor.putString(Key, Value);
        mEditor.apply();
    }

    /**
     * Reads the current set, or an empty one if the key is absent, adds one value and writes the
     * whole set back under the same key.
     */
    public void putStringToStringSet(String Key, String Value) {
        // copy, since the set returned by SharedPreferences must not be modified
        Set<String> set = new HashSet<>(getStringSet(Key));
        // Adding a value that is already present leaves the set unchanged, so repeated calls with
        // the same value store it once.
        set.add(Value);

        mEditor = sharedPrefs.edit();
        mEditor.putStringSet(Key, set);
        mEditor.apply();
    }

    public void putInt(String Key, int Value) {
        mEditor = sharedPrefs.edit();
        mEditor.putInt(Key, Value);
        mEditor.apply();
    }

    public void putFloat(String Key, float Value) {
        mEditor = sharedPrefs.edit();
        mEditor.putFloat(Key, Value);
        mEditor.apply();
    }

    public void putBoolean(String Key, boolean Value) {
        mEditor = sharedPrefs.edit();
        mEditor.putBoolean(Key, Value);
        mEditor.apply();
    }

    public void remove(String Key) {
        mEditor = sharedPrefs.edit();
        mEditor.remove(Key);
        mEditor.apply();
    }

    public void clear() {
        mEditor = sharedPrefs.edit();
        mEditor.clear();
        mEditor.apply();
    }
}
