package com.cysator.open.util;

import android.app.Activity;
import android.content.SharedPreferences;

public class HistoryStore {
    /**
     * Mode 0 is MODE_PRIVATE. commit writes synchronously and its result is ignored.
     */
    public void saveHistory(String locJson, Activity activity) {
        SharedPreferences sharedPerferences = activity.getSharedPreferences(
                "search", 0);
        SharedPreferences.Editor editor = sharedPerferences.edit();
        editor.putString("json", locJson);
        editor.commit();
    }

    public String getHistory(Activity activity) {
        SharedPreferences sharedPerferences = activity.getSharedPreferences(
                "search", 0);
        // Returns an empty string when nothing was saved.
        String LocJson = sharedPerferences.getString("json", "");
        return LocJson;
    }

    public void clearHistory(Activity activity) {
        SharedPreferences sharedPerferences = activity.getSharedPreferences(
                "search", 0);
        SharedPreferences.Editor editor = sharedPerferences.edit();
        // Removes every key in the "search" file, not only "json".
        editor.clear();
        editor.commit();
    }

}
