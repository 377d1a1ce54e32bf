/*
 * Keeps one search-history JSON string in the private "search" SharedPreferences file under the
 * key "json". saveHistory overwrites it, getHistory reads it and clearHistory wipes the file.
 */
package com.cysator.open.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class HistoryStore {
    /**
     * commit writes synchronously and its result is ignored.
     */
    public void saveHistory(String locJson, Activity activity) {
        SharedPreferences sharedPerferences = activity.getSharedPreferences(
                "search", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPerferences.edit();
        editor.putString("json", locJson);
        editor.commit();
    }

    public String getHistory(Activity activity) {
        SharedPreferences sharedPerferences = activity.getSharedPreferences(
                "search", Context.MODE_PRIVATE);
        // Returns an empty string until something has been saved, or after clearHistory.
        return sharedPerferences.getString("json", "");
    }

    public void clearHistory(Activity activity) {
        SharedPreferences sharedPerferences = activity.getSharedPreferences(
                "search", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPerferences.edit();
        // Clears every key in the "search" file, not only "json".
        editor.clear();
        editor.commit();
    }

}
