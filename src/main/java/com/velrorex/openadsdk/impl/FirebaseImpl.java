/*
 * Implements the ad platform interface for Firebase analytics. The analytics instance is fetched
 * when the game activity is activated, or on the first event if that has not happened, and is then
 * reused for every event.
 */
package com.velrorex.openadsdk.impl;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.velrorex.openadsdk.BaseSdk;
import com.velrorex.openadsdk.EMAAdLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Firebase analytics: takes the analytics instance when the game activity starts and logs each
 * event with its data as string parameters.
 */
public class FirebaseImpl extends BaseSdk {
	private static FirebaseImpl mInstance;

	public static FirebaseImpl getInstance() {
		if(mInstance == null){
			mInstance = new FirebaseImpl();
		}
		return mInstance;
	}

	/**
	 * Set by activateActivity, or lazily by adEvent; null until one of them succeeds.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	public void activateApplication(Application app) {
	}

	@Override
	public void activateActivity(Activity activity) {
		try {
			EMAAdLog.i("firebase activateActivity");
			// A failure here leaves the field null, and adEvent retries the lookup.
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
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
			// Covers events reported before activateActivity ran or after it failed.
			if (mFirebaseAnalytics == null) {
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
			}
			Bundle params = new Bundle();
			// Each entry of eventMap becomes a string parameter; argsMap does not feed the bundle.
			for (Map.Entry<String, String> entry : eventMap.entrySet()) {
				params.putString(entry.getKey(), entry.getValue());
			}
			// Any failure, including a null eventMap, is caught below and only printed, so the
			// caller never sees it.
			mFirebaseAnalytics.logEvent(eventName, params);
			EMAAdLog.i("Firebase adEvent end:" + eventName);
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}
}
