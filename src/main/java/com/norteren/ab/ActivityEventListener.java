/*
 * Callbacks a host Activity forwards to its listeners: activity results, configuration changes,
 * and pause, resume and destroy. Each receives the Activity that raised it.
 */
package com.norteren.ab;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

public interface ActivityEventListener {
    public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data);
    public void onConfigurationChanged(Activity activity, Configuration c);
    public void onActivityPause(Activity activity);
    public void onActivityResume(Activity activity);
    public void onActivityDestroy(Activity activity);

}
