package com.norteren.ab;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentJsonTest {
    @Test
    public void everyKeySurvivesRoundTrip() throws Exception {
        String json = "{\"action\":\"android.intent.action.SEND\",\"data\":\"content://store/3\","
                + "\"type\":\"image/png\",\"package\":\"com.example.viewer\","
                + "\"component\":\"com.example.viewer/com.example.viewer.Main\","
                + "\"categories\":[\"android.intent.category.DEFAULT\"],\"flags\":268435456,"
                + "\"extras\":{\"a\":\"text\",\"b\":true,\"c\":3,\"d\":5000000000,\"e\":1.5}}";
        assertEquals(new JSONObject(json).toString(), JSIntent.intentToJSONObject(Utils.jsonToIntent(json)).toString());
    }
}
