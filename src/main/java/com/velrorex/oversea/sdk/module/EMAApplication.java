/*
 * Runs the SDK's start-up work when the process starts. It optionally activates the ad SDK, runs
 * the core SDK's onCreate, then the foldable and emulator helpers, each given this Application
 * before the platform's own onCreate.
 */
package com.velrorex.oversea.sdk.module;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.velrorex.openadsdk.OpenAdSdk;
import com.velrorex.oversea.sdk.EMAOverseasSDK;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.EmulatorDetector;
import com.velrorex.oversea.sdk.base.NeoFoldableUtil;

public class EMAApplication extends Application {

    @Override
    public void onCreate() {
        // The class is looked up by name first, so the ad library can be left out of the build
        // without the direct call below failing.
        if (EMAUtil.isClassAvailable("com.velrorex.openadsdk.OpenAdSdk")) {
            OpenAdSdk.getInstance().activateApplication(this);
        }
        EMAOverseasSDK.getInstance().onCreate(this);
        NeoFoldableUtil.initialize(this);
        EmulatorDetector.initialize(this);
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
