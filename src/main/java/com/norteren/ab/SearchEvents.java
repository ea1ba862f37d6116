package com.norteren.ab;

import android.app.SearchManager;
import android.database.Cursor;
import android.widget.SearchView;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchEvents implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        SearchView.OnSuggestionListener {
    private final JSActivity jsActivity;
    private final String name;
    private final SearchView sv;

    public SearchEvents(JSActivity jsActivity, String name, SearchView sv) {
        this.jsActivity = jsActivity;
        this.name = name;
        this.sv = sv;
        sv.setOnQueryTextListener(this);
        sv.setOnCloseListener(this);
        sv.setOnSuggestionListener(this);
    }

    private void fireEvent(String event, String query) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("view", name);
            jo.putOpt("query", query);
        } catch (JSONException e) {
        }
        jsActivity.fireEvent(event, jo.toString());
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        fireEvent("onQueryTextChange", newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (sv.getSuggestionsAdapter() instanceof SearchSuggestionAdapter) {
            ((SearchSuggestionAdapter) sv.getSuggestionsAdapter()).addQuery(query);
        }
        fireEvent("onQueryTextSubmit", query);
        return true;
    }

    @Override
    public boolean onClose() {
        fireEvent("onClose", null);
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        Cursor cursor = (Cursor) sv.getSuggestionsAdapter().getItem(position);
        sv.setQuery(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)), true);
        return true;
    }
}
