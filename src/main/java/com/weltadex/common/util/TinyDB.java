package com.weltadex.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Small preference store: strings, and string lists kept as JSON arrays.
 */
public class TinyDB {
    private static final String PREFS = "tinydb";
    private final SharedPreferences preferences;

    public TinyDB(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Returns "" when the key is absent. */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /** Returns an empty list when the key is absent. */
    public ArrayList<String> getListString(String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // an unreadable list counts as empty
        }
        return list;
    }

    public void putListString(String key, ArrayList<String> list) {
        preferences.edit().putString(key, new JSONArray(list).toString()).apply();
    }
}
