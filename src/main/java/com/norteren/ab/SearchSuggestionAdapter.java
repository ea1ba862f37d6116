package com.norteren.ab;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchSuggestionAdapter extends SimpleCursorAdapter implements FilterQueryProvider {
    private static final String RECENT = "recentSearches";
    private final SharedPreferences prefs;

    public SearchSuggestionAdapter(Activity activity, int layout, int textViewId) {
        super(activity, layout, null, new String[] {SearchManager.SUGGEST_COLUMN_TEXT_1},
                new int[] {textViewId}, 0);
        prefs = activity.getPreferences(Context.MODE_PRIVATE);
        setFilterQueryProvider(this);
    }

    private JSONArray recent() {
        try {
            return new JSONArray(prefs.getString(RECENT, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public void addQuery(String query) {
        JSONArray old = recent();
        JSONArray queries = new JSONArray().put(query);
        for (int i = 0; i < old.length(); i++) {
            if (!query.equals(old.optString(i))) queries.put(old.optString(i));
        }
        prefs.edit().putString(RECENT, queries.toString()).apply();
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        String prefix = constraint == null ? "" : constraint.toString();
        MatrixCursor cursor = new MatrixCursor(
                new String[] {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1});
        JSONArray queries = recent();
        for (int i = 0; i < queries.length(); i++) {
            if (queries.optString(i).startsWith(prefix)) cursor.addRow(new Object[] {i, queries.optString(i)});
        }
        return cursor;
    }
}
