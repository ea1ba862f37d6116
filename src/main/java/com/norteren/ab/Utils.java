package com.norteren.ab;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static JSONObject toJSON(Bundle bundle) {
        JSONObject jo = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    jo.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (JSONException e) {
                }
            }
        }
        return jo;
    }

    public static Intent jsonToIntent(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        Intent intent = new Intent(jo.optString("action", null));
        String data = jo.optString("data", null);
        intent.setDataAndType(data == null ? null : Uri.parse(data), jo.optString("type", null));
        intent.setPackage(jo.optString("package", null));
        if (jo.has("component")) {
            intent.setComponent(ComponentName.unflattenFromString(jo.getString("component")));
        }
        JSONArray categories = jo.optJSONArray("categories");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            intent.addCategory(categories.getString(i));
        }
        intent.setFlags(jo.optInt("flags"));
        JSONObject extras = jo.optJSONObject("extras");
        Iterator<String> keys = extras == null ? null : extras.keys();
        while (keys != null && keys.hasNext()) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof String) intent.putExtra(key, (String) value);
            else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else if (value instanceof Long) intent.putExtra(key, (Long) value);
            else if (value instanceof Number) intent.putExtra(key, ((Number) value).doubleValue());
        }
        return intent;
    }
}
