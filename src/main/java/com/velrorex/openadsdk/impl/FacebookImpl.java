/*
 * Implements the ad platform interface for Facebook app events. Setup happens once at application
 * level, and each reported event is sent through a new logger bound to the given activity. The
 * activity hooks do nothing.
 */
package com.velrorex.openadsdk.impl;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.velrorex.openadsdk.BaseSdk;
import com.velrorex.openadsdk.EMAAdLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Facebook app events: starts the Facebook SDK (app id and client token from the manifest
 * meta-data) and logs each event with its data as string parameters.
 */
public class FacebookImpl extends BaseSdk {
	/**
	 * One shared instance, created on the first getInstance call.
	 */
	private static FacebookImpl mInstance;

	public static FacebookImpl getInstance() {
		if(mInstance == null){
			mInstance = new FacebookImpl();
		}
		return mInstance;
	}

	@Override
	public void activateApplication(Application app) {
		// Any Throwable from the SDK is printed and swallowed, so a Facebook failure does not stop
		// application startup.
		try {
			EMAAdLog.i("facebook activateApplication");
			FacebookSdk.sdkInitialize(app);
			AppEventsLogger.activateApp(app);
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}

	/**
	 * Facebook needs no per-activity setup here; the SDK is started in activateApplication.
	 */
	@Override
	public void activateActivity(Activity activity) {
	}

	@Override
	public void onStart(Activity activity) {
	}

	@Override
	public void onStop(Activity activity) {
	}

	@Override
	public void adEvent(Activity activity, HashMap<String, Boolean> argsMap, String eventName, HashMap<String, String> eventMap) {
		try {
			Bundle params = new Bundle();
			// Every event entry becomes a string parameter under its own key; a null eventMap
			// throws inside the try and is only printed.
			for (Map.Entry<String, String> entry : eventMap.entrySet()) {
				params.putString(entry.getKey(), entry.getValue());
			}
			// A new logger is made for each event from the activity passed in.
			AppEventsLogger.newLogger(activity).logEvent(eventName, params);
			EMAAdLog.i("Facebook adEvent end:" + eventName);
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}
}
