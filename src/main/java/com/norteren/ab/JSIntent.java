package com.norteren.ab;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSIntent {
    public static JSONObject intentToJSONObject(Intent intent) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.putOpt("action", intent.getAction());
        jo.putOpt("data", intent.getDataString());
        jo.putOpt("type", intent.getType());
        jo.putOpt("package", intent.getPackage());
        if (intent.getComponent() != null) {
            jo.put("component", intent.getComponent().flattenToString());
        }
        if (intent.getCategories() != null) {
            jo.put("categories", new JSONArray(intent.getCategories()));
        }
        jo.put("flags", intent.getFlags());
        if (intent.getExtras() != null) {
            jo.put("extras", Utils.toJSON(intent.getExtras()));
        }
        return jo;
    }
}
