package com.renbetro.adstorev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.SearchView;

import com.norteren.ab.AdvancedWebView;
import com.norteren.ab.JSActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START = "file:///android_asset/index.html";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AdvancedWebView webView;
    private JSActivity bridge;

    @Before
    public void start() {
        start(null);
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.content);
        bridge = (JSActivity) shadowOf(webView).getJavascriptInterface("JSActivity");
    }

    private JSONObject lastEvent(String name) throws JSONException {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String head = "document.dispatchEvent(new CustomEvent(\"" + name + "\", {detail: ";
        assertTrue(js, js.startsWith(head) && js.endsWith("}));"));
        return new JSONObject(js.substring(head.length(), js.length() - 4));
    }

    private Menu preparedMenu() {
        Menu menu = new PopupMenu(activity, webView).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onPrepareOptionsMenu(menu));
        return menu;
    }

    @Test
    public void startShowsStartPageWithBridge() throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(webView, content.getChildAt(0));
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        activity.getAssets().open("index.html").close();
        assertNotNull(bridge);
    }

    @Test
    public void pageSetsTitleCountsIdsAndFinishes() {
        bridge.setTitle("Store");
        assertEquals("Store", activity.getTitle());
        assertEquals(1, bridge.getNextId());
        assertEquals(2, bridge.getNextId());
        bridge.finish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesPage() throws JSONException {
        controller.pause();
        lastEvent("onActivityPause");
        controller.resume();
        lastEvent("onActivityResume");
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        assertEquals(config.orientation, lastEvent("configurationChanged").getInt("orientation"));
    }

    @Test
    public void pageSetsMenuAndHearsClicks() throws JSONException {
        bridge.updateMenu("{settings: {title: 'Options', enabled: false, visible: false,"
                + " checkable: true, checked: true, icon: 'icon', iconFilter: -65536}}");
        MenuItem item = preparedMenu().findItem(R.id.settings);
        assertEquals("Options", item.getTitle());
        assertFalse(item.isEnabled());
        assertFalse(item.isVisible());
        assertTrue(item.isChecked());
        assertNotNull(item.getIcon().getColorFilter());
        assertTrue(activity.onOptionsItemSelected(item));
        assertEquals("settings", lastEvent("optionsMenuItemClicked").getString("id"));
    }

    @Test
    public void pageWorksOnViewsByName() throws JSONException {
        assertEquals(R.id.content, bridge.getIdForName("content"));
        bridge.loadUrl("content", "file:///android_asset/other.html");
        assertEquals("file:///android_asset/other.html", shadowOf(webView).getLastLoadedUrl());
        bridge.inflateView("layout", "content", 42);
        assertEquals(42, lastEvent("viewInflated").getInt("id"));
        assertNotNull(activity.findViewById(42));
        bridge.inflateView("missing", "content", 43);
        lastEvent("viewInflationError");
        bridge.setVisibility("content", View.GONE);
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void hideKeyboardHidesSoftInput() {
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        imm.showSoftInput(webView, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        bridge.hideKeyboard();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void backGoesToPageUnlessDefault() throws JSONException {
        bridge.setBackAction("custom");
        activity.onBackPressed();
        lastEvent("onBackPressed");
        assertFalse(activity.isFinishing());
        bridge.setBackAction(null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uncaughtExceptionIsLogged() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
        try {
            start(null);
            IllegalStateException boom = new IllegalStateException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertEquals(List.of(boom), passedOn);
            File log = new File(activity.getExternalFilesDir(null), "errors.txt");
            String text = new String(Files.readAllBytes(log.toPath()));
            assertTrue(text, text.contains("IllegalStateException: boom\n\tat "));
            assertTrue(activity.isFinishing());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void pageEventReachesWebView() {
        bridge.fireEvent("refresh", "{a:1}");
        assertEquals("document.dispatchEvent(new CustomEvent(\"refresh\", {detail: {a:1}}));",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void dialogShowsPageUntilDismissed() {
        bridge.showDialog(START, "{}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(START, shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl());
        assertTrue(bridge.isDialogActive());
        bridge.dismissDialog();
        assertFalse(bridge.isDialogActive());
    }

    @Test
    public void pageReadsLaunchingIntent() {
        start(new Intent("com.renbetro.adstorev.OPEN", Uri.parse("content://store/1"))
                .putExtra("a", "1").putExtra("b", "2").addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
        assertEquals("com.renbetro.adstorev.OPEN", bridge.getIntentAction());
        assertEquals("content://store/1", bridge.getIntentData());
        assertEquals("2", bridge.getIntentExtra("b"));
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", bridge.getIntentExtras());
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, bridge.getIntentFlags());
        assertEquals("com.renbetro.adstorev/com.renbetro.adstorev.MainActivity", bridge.getComponentName());
    }

    @Test
    public void pageStartsActivities() {
        assertThrows(Error.class, () -> bridge.startActivity("not json"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        String json = "{action: 'android.intent.action.VIEW', data: 'content://store/2', extras: {q: 'x'}}";
        bridge.startActivity(json);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content://store/2", started.getDataString());
        assertEquals("x", started.getStringExtra("q"));
        bridge.startActivityForResult(json, 7, true);
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, forResult.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, forResult.intent.getAction());
        Intent wrapped = forResult.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, wrapped.getAction());
    }

    @Test
    public void resultReachesPageWithFile() throws Exception {
        Uri uri = Uri.parse("content://store/photo");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("bytes".getBytes()));
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, new Intent(null, uri));
        JSONObject result = lastEvent("activityResult");
        assertEquals(7, result.getInt("requestCode"));
        assertEquals(Activity.RESULT_OK, result.getInt("resultCode"));
        assertEquals(uri.toString(), result.getJSONObject("data").getString("data"));
        assertEquals("bytes", new String(Files.readAllBytes(Paths.get(result.getString("file")))));
    }

    private List<String> suggestions(SearchView sv, String typed) {
        Cursor cursor = sv.getSuggestionsAdapter().runQueryOnBackgroundThread(typed);
        List<String> texts = new ArrayList<>();
        while (cursor.moveToNext()) texts.add(cursor.getString(1));
        return texts;
    }

    @Test
    public void searchViewTalksToPageAndRemembersQueries() throws JSONException {
        bridge.updateMenu("{search: {search: {queryHint: 'Find', submitButtonEnabled: true}}}");
        SearchView sv = (SearchView) preparedMenu().findItem(bridge.getIdForName("search")).getActionView();
        assertEquals("Find", sv.getQueryHint());
        assertTrue(sv.isSubmitButtonEnabled());
        sv.setQuery("apple", true);
        assertEquals("apple", lastEvent("onQueryTextSubmit").getString("query"));
        sv.setQuery("avocado", true);
        assertEquals(List.of("avocado", "apple"), suggestions(sv, "a"));
        sv.setQuery("apple", true);
        assertEquals(List.of("apple", "avocado"), suggestions(sv, "a"));
    }
}
