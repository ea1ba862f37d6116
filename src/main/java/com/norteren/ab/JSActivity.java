/*
 * Bridges one Activity and the JavaScript in its web views, in both directions. Methods marked
 * @JavascriptInterface let page script read the launching Intent, start activities, change the
 * title, menu and views, and open a dialog. They post UI work to the main thread. In the other
 * direction, lifecycle callbacks, activity results, menu clicks and back presses become named
 * events with a JSON detail string, and fireEvent delivers them to every AdvancedWebView under the
 * content view. Menu changes take two steps: script stores JSON through updateMenu, and the host's
 * onPrepareOptionsMenu applies it. The constructor may also install a process-wide crash handler
 * that writes a report file.
 */
package com.norteren.ab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.SearchView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Thread.UncaughtExceptionHandler so the constructor can install itself as the default
 * handler. Implements ActivityEventListener so an ActivityEventProvider host can push lifecycle
 * callbacks into it.
 */
public class JSActivity implements Thread.UncaughtExceptionHandler, ActivityEventListener {
    private Activity activity;
    private Dialog dialog;
    /**
     * Per-instance counter behind getNextId. It starts at 0, so the first id handed out is 1.
     */
    private int idCounter = 0;
    /**
     * Any value other than "default" makes onBackPressed report the press as handled. Script sets
     * it through setBackAction.
     */
    private String backAction = "default";
    /**
     * The handler that was the default before this one was installed. uncaughtException forwards
     * the crash to it after writing the report.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public JSActivity(Activity activity) {
        this.activity = activity;
        // The crash handler is installed only when external-storage write permission is granted,
        // because uncaughtException writes into the external files directory.
        if (checkWriteExternalPermission()) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // If another JSActivity is already the default, its saved predecessor is taken
            // instead. Building several instances therefore does not chain them, and the crash
            // reaches the handler that preceded them all.
            if (defaultHandler instanceof JSActivity)
                defaultHandler = ((JSActivity) defaultHandler).defaultHandler;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
        // Registration is optional. Without an ActivityEventProvider host, the lifecycle callbacks
        // below run only if the host calls them itself.
        if (activity instanceof ActivityEventProvider) {
            ((ActivityEventProvider) activity).addActivityEventListener(this);
        }
    }

    /**
     * Menu resource inflated by onCreateOptionsMenu. A value of 0 means no options menu, and both
     * menu callbacks then return false.
     */
    int menuId;

    public void setMenuId(int id) {
        this.menuId = id;
    }

    /**
     * JSON object keyed by menu item id names, each mapping to the properties that updateMenuItem
     * applies, for example {"search":{"visible":false}}.
     */
    String jsonMenu;

    public String getJsonMenu() {
        return jsonMenu;
    }

    /**
     * Hands script fresh ids, such as the id argument of inflateView: 1, 2, 3 and so on for the
     * life of this instance.
     */
    @JavascriptInterface
    public int getNextId() {
        return ++idCounter;
    }

    /**
     * Stores the JSON and asks the system to rebuild the menu, which reaches updateMenu(Menu)
     * through onPrepareOptionsMenu. Below Honeycomb nothing is invalidated, and the JSON is
     * applied the next time the menu is prepared.
     */
    @JavascriptInterface
    public void updateMenu(String jsonMenu) {
        this.jsonMenu = jsonMenu;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    activity.invalidateOptionsMenu();
                }
            }

        });
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so this method and the other
     * UI-touching calls post their work with runOnUiThread.
     */
    @JavascriptInterface
    public void setTitle(final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setTitle(title);
            }
        });
    }

    @JavascriptInterface
    public void finish() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public void finishActivity(final int requestCode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finishActivity(requestCode);
            }
        });
    }

    /**
     * The name is resolved by findViewByName. If it does not resolve to a WebView, nothing is
     * loaded and nothing is reported.
     */
    @JavascriptInterface
    public void loadUrl(final String name, final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View view = findViewByName(name);
                if (view instanceof WebView) {
                    ((WebView) view).loadUrl(url);
                }
            }
        });
    }

    /**
     * Null when this activity was not started for a result. Otherwise it is the caller's component
     * in flattened "package/class" form.
     */
    @JavascriptInterface
    public String getCallingActivity() {
        ComponentName cn = activity.getCallingActivity();
        return cn == null ? null : cn.flattenToString();
    }

    @JavascriptInterface
    public String getCallingPackage() {
        return activity.getCallingPackage();
    }

    @JavascriptInterface
    public String getComponentName() {
        return activity.getComponentName().flattenToString();
    }

    @JavascriptInterface
    public String getIntentAction() {
        return activity.getIntent().getAction();
    }

    @JavascriptInterface
    public String getIntentData() {
        return activity.getIntent().getDataString();
    }

    /**
     * Returns null when the extra is missing or is not a String. Every lookup is logged together
     * with its value.
     */
    @JavascriptInterface
    public String getIntentExtra(String name) {
        String value = activity.getIntent().getStringExtra(name);
        Log.i("JSActivity", "getIntentExtra " + name + "=" + value);
        return value;
    }

    @JavascriptInterface
    public String getIntentExtras() {
        Intent intent = activity.getIntent();
        return Utils.toJSON(intent.getExtras()).toString();
    }

    @JavascriptInterface
    public int getIntentFlags() {
        return activity.getIntent().getFlags();
    }

    /**
     * Converts the JSON description with Utils.jsonToIntent and starts it. The outcome comes back
     * through onActivityResult as an activityResult event carrying the same requestCode. With
     * showChooser, the Intent is wrapped in a chooser that has no title.
     */
    @JavascriptInterface
    public void startActivityForResult(String intentJSON, int requestCode, boolean showChooser) {
        try {
            Intent newActivityIntent = Utils.jsonToIntent(intentJSON);
            if (showChooser) {
                Intent chooser = Intent.createChooser(newActivityIntent, null);
                activity.startActivityForResult(chooser, requestCode);
            } else {
                activity.startActivityForResult(newActivityIntent, requestCode);
            }
        } catch (Throwable e) {
            Log.e("JSActivity", "startActivityForResult", e);
            throw new Error(e);
        }
    }

    @JavascriptInterface
    public void startActivity(String intentJSON) {
        try {
            Intent intent = Utils.jsonToIntent(intentJSON);
            activity.startActivity(intent);
        } catch (Throwable e) {
            Log.e("JSActivity", "startActivity", e);
            throw new Error(e);
        }
    }

    /**
     * Script-facing variant: it starts the broadcast at the activity's content root, so every
     * AdvancedWebView in the layout receives the event.
     */
    @JavascriptInterface
    public void fireEvent(final String name, final String detailJson) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                View view = activity.findViewById(android.R.id.content);
                fireEvent(view, name, detailJson);
            }
        });
    }

    /**
     * Walks the view tree depth-first. An AdvancedWebView receives the event and its children are
     * not visited; other ViewGroups recurse into each child, and plain views are ignored.
     * runOnUiThread runs the action at once when already on the UI thread, so the recursion is
     * synchronous.
     */
    public void fireEvent(final View view, final String name, final String detailJson) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (view instanceof AdvancedWebView) {
                    AdvancedWebView webView = (AdvancedWebView) view;
                    webView.fireEvent(name, detailJson);
                } else if (view instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) view;
                    int n = group.getChildCount();
                    for (int i = 0; i < n; i++) {
                        fireEvent(group.getChildAt(i), name, detailJson);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The content behind the result Uri is copied only for a successful result that carries a
        // Uri.
        boolean resultOK = (resultCode == Activity.RESULT_OK);
        Uri uri = null;
        String filePath = null;
        if (data != null) {
            uri = data.getData();
        }
        if (resultOK && uri != null) {
            try {
                // The path is cached in the Intent under "JSActivity.file", so a later pass over
                // the same Intent reuses the earlier copy.
                filePath = data.getStringExtra("JSActivity.file");
                if (filePath == null) {
                    // Copies into a new temporary file in the default temp directory. On
                    // IOException the event still fires, with file set to null.
                    File outFile = File.createTempFile("ActRes", null);
                    IOUtils.copyStream(activity.getContentResolver().
                                    openInputStream(data.getData()),
                            new FileOutputStream(outFile));
                    filePath = outFile.toString();
                    data.putExtra("JSActivity.file", filePath);
                }
            } catch (IOException e) {
                // no file data
            }
        }
        // Event detail, for example {"requestCode":7,"resultCode":-1,"data":{...},"file":null} for
        // a result without a copied file. A missing Intent also becomes JSON null.
        JSONObject jo = new JSONObject();
        try {
            jo.put("requestCode", requestCode);
            jo.put("resultCode", resultCode);
            jo.put("data", data == null ? JSONObject.NULL : JSIntent.intentToJSONObject(data));
            jo.put("file", filePath == null ? JSONObject.NULL : filePath);
        } catch (JSONException e) {
        }
        fireEvent("activityResult", jo.toString());
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        // Only orientation, screen size in dp and uiMode are forwarded. The keys spell "DP" in
        // capitals.
        JSONObject jo = new JSONObject();
        try {
            jo.put("orientation", newConfig.orientation);
            jo.put("screenHeightDP", newConfig.screenHeightDp);
            jo.put("screenWidthDP", newConfig.screenWidthDp);
            jo.put("uiMode", newConfig.uiMode);
        } catch (JSONException e) {
        }
        fireEvent("configurationChanged", jo.toString());
    }

    /**
     * The host activity must delegate its own onCreateOptionsMenu here. The menu is inflated only
     * once setMenuId has set a nonzero resource.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        if (menuId == 0)
            result = false;
        else {
            activity.getMenuInflater().inflate(menuId, menu);
            result = true;
        }
        return result;
    }

    /**
     * Runs on every menu preparation. Each SearchView action view is wired to a new SearchEvents,
     * built with this bridge, the label "SearchView" and the view, and gets a suggestion adapter
     * using the platform one-line list item. Then the stored JSON is applied.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;
        if (menuId == 0)
            result = false;
        else {
            int n = menu.size();
            for (int i = 0; i < n; i++) {
                MenuItem item = menu.getItem(i);
                View actionView = item.getActionView();
                if (actionView instanceof SearchView) {
                    final SearchView sv = (SearchView) actionView;
                    new SearchEvents(this, "SearchView", sv);
                    int recentLayout = android.R.layout.simple_list_item_1;
                    int recentTextViewId = android.R.id.text1;
                    sv.setSuggestionsAdapter(new SearchSuggestionAdapter(activity,
                            recentLayout, recentTextViewId));
                }
            }
            updateMenu(menu);
            result = true;
        }
        return result;
    }

    /**
     * Reports the click to script by the item's resource entry name; for example, "pkg:id/refresh"
     * becomes "refresh" after the first '/'. The title is used when no name is returned. Always
     * returns true, so the click counts as consumed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        String itemName = activity.getResources().getResourceName(item.getItemId());
        if (itemName == null)
            itemName = item.getTitle().toString();
        else {
            itemName = itemName.substring(itemName.indexOf('/') + 1);
        }
        fireEvent("optionsMenuItemClicked", "{id:'" + itemName + "'}");
        return true;
    }

    /**
     * Each key is looked up as an id resource in the app package. Unknown names and items missing
     * from this menu are skipped. A bad entry is logged while the rest still apply, and unparsable
     * JSON is ignored as a whole.
     */
    private void updateMenu(Menu menu) {
        if (jsonMenu != null) {
            try {
                JSONObject jo = new JSONObject(jsonMenu);
                Iterator<String> itemNames = jo.keys();
                String packName = activity.getPackageName();
                while (itemNames.hasNext()) {
                    String itemName = itemNames.next();
                    int id = activity.getResources().
                            getIdentifier(itemName, "id", packName);
                    if (id != 0) {
                        MenuItem menuItem = menu.findItem(id);
                        if (menuItem != null) {
                            try {
                                updateMenuItem(menuItem, jo.getJSONObject(itemName));
                            } catch (JSONException e) {
                                Log.e("JSActivity", "updateMenu " + itemName, e);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    private void updateMenuItem(MenuItem item, JSONObject data)
            throws JSONException
    {
        // Only the keys that are present are applied, so a partial object changes just those
        // properties and leaves the others as they were.
        if (data.has("enabled")) {
            item.setEnabled(data.getBoolean("enabled"));
        }
        if (data.has("visible")) {
            item.setVisible(data.getBoolean("visible"));
        }
        if (data.has("checkable")) {
            item.setCheckable(data.getBoolean("checkable"));
        }
        if (data.has("checked")) {
            item.setChecked(data.getBoolean("checked"));
        }
        if (data.has("title")) {
            item.setTitle(data.getString("title"));
        }
        if (data.has("icon")) {
            // The icon value is a drawable resource name. An unknown name gives 0, and the icon is
            // then left unchanged.
            int iconId = activity.getResources().getIdentifier(
                    data.getString("icon"), "drawable",
                    activity.getPackageName()
            );
            if (iconId > 0) {
                if (data.has("iconFilter")) {
                    // iconFilter is a color int that tints the icon with SRC_IN. mutate() gives
                    // this drawable its own state, so the tint does not spread to other users of
                    // the same resource.
                    int color = data.getInt("iconFilter");
                    Drawable iconDrawable = activity.getResources().getDrawable(iconId);
                    iconDrawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    item.setIcon(iconDrawable);
                } else {
                    item.setIcon(iconId);
                }
            }
        }
        // The search settings assume that the item's action view is a SearchView.
        if (data.has("search")) {
            JSONObject search = data.getJSONObject("search");
            Log.i("JSActivity", "search=" + search.toString() +
                    ", has maxWidth=" + search.has("maxWidth"));
            SearchView sv = (SearchView) item.getActionView();
            if (search.has("iconifiedByDefault")) {
                sv.setIconifiedByDefault(search.getBoolean("iconifiedByDefault"));
                Log.i("JSActivity", "set iconifiedByDefault");
            }
            if (search.has("iconified")) {
                sv.setIconified(search.getBoolean("iconified"));
            }
            if (search.has("query")) {
                // Passing false sets the text without submitting the query.
                sv.setQuery(search.getString("query"), false);
            }
            if (search.has("queryHint")) {
                sv.setQueryHint(search.getString("queryHint"));
            }
            if (search.has("maxWidth")) {
                sv.setMaxWidth(search.getInt("maxWidth"));
            }
            if (search.has("inputType")) {
                sv.setInputType(search.getInt("inputType"));
            }
            if (search.has("submitButtonEnabled")) {
                sv.setSubmitButtonEnabled(search.getBoolean("submitButtonEnabled"));
                Log.i("JSActivity", "set submitButtonEnabled=" +
                        search.getBoolean("submitButtonEnabled"));
            }
        }
    }

    /**
     * A name starting with a digit is parsed as a numeric id, so "42" becomes 42. Any other name,
     * including the empty string, is looked up as an id resource. An id of 0 yields null.
     */
    private View findViewByName(String name) {
        int id;
        if (!name.isEmpty() && Character.isDigit(name.charAt(0))) {
            id = Integer.parseInt(name);
        } else {
            id = activity.getResources().getIdentifier(
                    name, "id", activity.getPackageName());
        }
        return id == 0 ? null : activity.findViewById(id);
    }

    /**
     * Writes the date and stack trace to errors.txt in the external files directory. FileWriter
     * truncates the file, so each crash replaces the earlier report. Write failures are ignored,
     * so the activity is still finished and the previous handler still runs.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            File dir = activity.getExternalFilesDir(null);
            dir.mkdirs();
            File file = new File(dir, "errors.txt");
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            pw.write(new Date().toString() + "\n");
            ex.printStackTrace(pw);
            pw.println();
            pw.close();
        } catch (Throwable e) {
        }
        activity.finish();
        if (defaultHandler != null)
            defaultHandler.uncaughtException(thread, ex);
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE for the calling process or this app. The result decides
     * whether the constructor installs the crash handler.
     */
    private boolean checkWriteExternalPermission() {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int res = activity.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Lifecycle callbacks reach script as events with an empty detail object.
     */
    @Override
    public void onActivityPause(Activity act) { fireEvent("onActivityPause", "{}"); }

    @Override
    public void onActivityResume(Activity act) { fireEvent("onActivityResume", "{}"); }

    @Override
    public void onActivityDestroy(Activity act) { fireEvent("onActivityDestroy", "{}"); }

    /**
     * The host delegates its back press here. Script is always notified, and the method returns
     * true (handled, so skip the default) once setBackAction has stored anything other than
     * "default".
     */
    public boolean onBackPressed() {
        fireEvent("onBackPressed", "{}");
        return !"default".equals(backAction);
    }

    /**
     * Inverse of onBackPressed's result, but fires no event.
     */
    public boolean useDefaultBackAction() {
        return "default".equals(backAction);
    }

    @JavascriptInterface
    public void setBackAction(String action) {
        // Null restores the default back behaviour.
        backAction = (action == null ? "default" : action);
    }

    /**
     * The value goes straight to View.setVisibility, so script uses its constants: 0 visible, 4
     * invisible, 8 gone. Names resolve as in findViewByName, but misses are logged rather than
     * silent.
     */
    @JavascriptInterface
    public void setVisibility(final String name, final int value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int id;
                if (!name.isEmpty() && Character.isDigit(name.charAt(0))) {
                    id = Integer.parseInt(name);
                } else {
                    id = activity.getResources().getIdentifier(
                            name, "id", activity.getPackageName());
                }
                if (id > 0) {
                    View view = activity.findViewById(id);
                    if (view != null) view.setVisibility(value);
                    else Log.i("JSActivity", "View not found for name="+name);
                } else
                    Log.i("JSActivity", "Id not found for name="+name);
            }
        });
    }

    /**
     * Inflates a layout resource into the named parent ViewGroup and gives the new view the
     * caller's id. The outcome is reported as viewInflated or viewInflationError.
     */
    @JavascriptInterface
    public void inflateView(final String layoutName, final String parentName, final int id) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Resources res = activity.getResources();
                    String pack = activity.getPackageName();
                    int layoutId = res.getIdentifier(layoutName, "layout", pack);
                    if (layoutId <= 0) throw new Error("Layout " + layoutName + " not found");
                    ViewGroup vg = (ViewGroup) findViewByName(parentName);
                    if (vg == null) throw new Error("View with name " + parentName + " not found");
                    // attachToRoot is false so that the parent's layout params are used while the
                    // id is set before addView attaches the view.
                    View child = activity.getLayoutInflater().inflate(layoutId, vg, false);
                    child.setId(id);
                    vg.addView(child);
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("id", id);
                        jo.put("parent", parentName);
                        jo.put("layout", layoutName);
                    } catch (JSONException e) {
                    }
                    fireEvent("viewInflated", jo.toString());
                } catch (Throwable e) {
                    Log.e("JSActivity", "inflateView", e);
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("error", e.toString());
                    } catch (JSONException e2) {
                    }
                    fireEvent("viewInflationError", jo.toString());
                }
            }
        });
    }

    /**
     * Returns 0 when no id resource has that name.
     */
    @JavascriptInterface
    public int getIdForName(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    @JavascriptInterface
    public void hideKeyboard() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager)
                        activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // With nothing focused, a fresh unattached View stands in so there is a view to
                // take a window token from.
                View view = activity.getCurrentFocus();
                if(view==null)
                    view = new View(activity);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    /**
     * Shows the url in an AdvancedWebView inside an AlertDialog. The dialog is kept in the dialog
     * field, so a later call replaces the reference that dismissDialog and isDialogActive use.
     */
    @JavascriptInterface
    public void showDialog(final String url, final String options) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                AdvancedWebView view = new AdvancedWebView(activity);
                view.setUseConsole(false);
                view.setUseLog(true);
                view.setStartURL(url);
                builder.setView(view);
                dialog = builder.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    @JavascriptInterface
    public boolean isDialogActive() {
        return dialog != null && dialog.isShowing();
    }

}
