/*
 * Application subclass that passes itself to two SDK singletons when the process starts; the other
 * two overrides only forward to the superclass.
 */
package com.ixsazo.tow;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.velrorex.openadsdk.OpenAdSdk;
import com.velrorex.oversea.sdk.EMAOverseasSDK;

public class Myapplication extends Application {
    @Override
    public void onCreate() {

        // Both SDK calls run before super.onCreate(), so their setup finishes before the
        // superclass's onCreate runs.
        OpenAdSdk.getInstance().activateApplication(this);
        EMAOverseasSDK.getInstance().onCreate(this);
        super.onCreate();

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
