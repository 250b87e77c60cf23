package com.velrorex.openadsdk;

import android.app.Activity;
import android.app.Application;

import java.util.HashMap;

/**
 * What OpenAdSdk and each ad platform implement: the application and activity lifecycle steps and
 * the event report.
 */
public interface AdSdkInterface {
    void activateApplication(Application application);

    void activateActivity(Activity activity);

    void onStart(Activity activity);

    void onStop(Activity activity);

    void adEvent(Activity activity, HashMap<String, Boolean> argsMap, String eventName, HashMap<String, String> eventMap);
}
