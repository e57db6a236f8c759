/*
 * Keeps no list of its own. add, delete and getNextId each start from getAll, which parses the
 * stored JSON afresh. add and delete finish in save, which commits the whole list and then hands
 * it to DateUtility.customFormats. add stores the entry's id as given; only getNextId computes a
 * fresh one.
 */
package com.garretra.camera.date;

import android.content.Context;
import android.content.SharedPreferences;

import com.garretra.camera.model.DateFormatEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The custom date formats, kept in the "DateFormatPreference" shared preferences as a JSON list in
 * the order they were added. Their ids start at 1000, above the preset formats. Each change is
 * handed on to DateUtility.customFormats, which formatDate looks custom ids up in.
 */
public class DateFormatLoader {
    public static final int FIRST_ID = 1000;

    private SharedPreferences preferences;

    public DateFormatLoader(Context context) {
        preferences = context.getSharedPreferences("DateFormatPreference", Context.MODE_PRIVATE);
    }

    public ArrayList<DateFormatEntry> getAll() {
        ArrayList<DateFormatEntry> entries = new ArrayList<DateFormatEntry>();
        try {
            // A missing key reads as "[]", which gives an empty list.
            JSONArray array = new JSONArray(preferences.getString("dateFormats", "[]"));
            // A malformed entry throws out of this loop, so only the entries before it are
            // returned.
            for (int i = 0; i < array.length(); i++) {
                DateFormatEntry entry = new DateFormatEntry();
                entry.setId(array.getJSONObject(i).getInt("id"));
                entry.setPattern(array.getJSONObject(i).getString("pattern"));
                entries.add(entry);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entries;
    }

    public void add(DateFormatEntry entry) {
        ArrayList<DateFormatEntry> entries = getAll();
        entries.add(entry);
        save(entries);
    }

    public void delete(int id) {
        ArrayList<DateFormatEntry> entries = getAll();
        // Walks backwards so that a removal never skips the next entry. Every entry with the id is
        // removed, and an unknown id still rewrites the list unchanged.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).getId() == id) {
                entries.remove(i);
            }
        }
        save(entries);
    }

    /**
     * One above the highest id stored, and 1000 for the first custom format.
     */
    public int getNextId() {
        // Ids 1000 and 1004 give 1005; once the highest id is deleted, that id is handed out
        // again.
        int nextId = FIRST_ID;
        for (DateFormatEntry entry : getAll()) {
            nextId = Math.max(nextId, entry.getId() + 1);
        }
        return nextId;
    }

    private void save(ArrayList<DateFormatEntry> entries) {
        JSONArray array = new JSONArray();
        try {
            for (DateFormatEntry entry : entries) {
                array.put(new JSONObject().put("id", entry.getId()).put("pattern", entry.getPattern()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("dateFormats", array.toString());
        editor.commit();
        // The saved list object itself becomes DateUtility's list.
        DateUtility.customFormats = entries;
    }
}
