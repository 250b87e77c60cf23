/*
 * Connects the Adjust attribution SDK to the BaseSdk lifecycle. activateApplication reads the app
 * token and default tracker token from string resources and starts Adjust in production mode.
 * activateActivity starts Firebase and, once the FCM token arrives asynchronously, passes it to
 * Adjust as the push token. onStart and onStop map to Adjust's resume and pause, and adEvent
 * tracks an event whose token is looked up by event name. Each override catches its own exceptions
 * and only logs or prints them.
 */
package com.velrorex.openadsdk.impl;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.velrorex.openadsdk.BaseSdk;
import com.velrorex.openadsdk.EMAAdLog;
import com.velrorex.openadsdk.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdJustImpl extends BaseSdk {
	private static AdJustImpl mInstance;

	/**
	 * Creates the shared instance on the first call and returns that same object on later calls.
	 */
	public static AdJustImpl getInstance() {
		if(mInstance == null){
			mInstance = new AdJustImpl();
		}
		return mInstance;
	}

	/**
	 * Set by activateApplication from the "adjusttoken" string resource; null before that runs.
	 */
	public String token;

	@Override
	public void activateApplication(Application app) {
		try {
			EMAAdLog.i("adjust activateApplication ");
			token = Utils.getString(app, "adjusttoken", "string");
			String trackerToken = Utils.getString(app, "adtrackertoken", "string");
			// The "production" environment sends events to live Adjust data rather than the
			// sandbox.
			AdjustConfig config = new AdjustConfig(app, token, "production");
			config.setDefaultTracker(trackerToken);
			EMAAdLog.i("adjust trackertoken tracker: " + trackerToken);

			config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
				@Override
				public boolean launchReceivedDeeplink(Uri deeplink) {
					EMAAdLog.i("Deep link URL: " + deeplink);
					// Returning true lets Adjust go on to open the deep link itself; this listener
					// only logs it.
					return true;
				}
			});
			config.setSendInBackground(true);
			// Every config setter runs before this call, because Adjust reads the config when it
			// starts here.
			Adjust.onCreate(config);

			EMAAdLog.i("Adjust init end! ");
		}catch (Throwable tr){
			tr.printStackTrace();
		}
	}

	@Override
	public void activateActivity(final Activity activity){
		EMAAdLog.i("Adjust FirebaseApp initializeApp!");
		try {
			// FirebaseApp.initializeApp returns null when no Firebase options are found, and in
			// that case no push token is requested.
			FirebaseApp firebaseApp = FirebaseApp.initializeApp(activity);
			if(firebaseApp != null){
				FirebaseMessaging.getInstance().getToken()
						.addOnCompleteListener(new OnCompleteListener<String>() {
							@Override
							public void onComplete(Task<String> task) {
								// The token fetch completes asynchronously. On failure, only a log
								// line is written and Adjust gets no token.
								if (!task.isSuccessful()) {
									EMAAdLog.e("Fetching FCM registration token failed" + task.getException());
									return;
								}
								String pushToken = task.getResult();

								if (TextUtils.isEmpty(pushToken)) return;

								EMAAdLog.i("Adjust pushToken: " +  pushToken);
								Adjust.setPushToken(pushToken, activity.getApplicationContext()); // send push token to Adjust

							}
						});
			}
		}catch (Exception e){
			EMAAdLog.e("Adjust FirebaseApp Throwable!" + e.getLocalizedMessage());
		}
	}

	@Override
	public void onStart(Activity activity) {
		try{
			EMAAdLog.i("Adjust  onStart!");
			// Adjust session timing follows activity visibility: start resumes it and stop pauses
			// it.
			Adjust.onResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop(Activity activity) {
		try{
			EMAAdLog.i("Adjust  onStop!");
			Adjust.onPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void adEvent(Activity activity,  HashMap<String, Boolean> argsMap, String eventName, HashMap<String, String> eventMap) {
		EMAAdLog.i("in !");
		try {

			// the Adjust event token is stored in eventMap under the event name
			String eventToken = eventMap.get(eventName);
			// If no token is mapped to eventName, nothing is tracked and only the final log line
			// runs. Example: eventName "buy" with eventMap {"buy":"tk1","lvl":"5"} tracks token
			// "tk1" with callback parameters buy=tk1 and lvl=5.
			if(!TextUtils.isEmpty(eventToken)){
				AdjustEvent event = new AdjustEvent(eventToken);
				if(eventMap != null){
					// Every entry becomes a callback parameter, including the one that holds
					// the event token itself.
					Iterator iteratorKey = eventMap.entrySet().iterator();
					while (iteratorKey.hasNext()) {
						Map.Entry entry = (Map.Entry) iteratorKey.next();
						String key = (String) entry.getKey();
						String value = (String) entry.getValue();
						event.addCallbackParameter(key,value);
						EMAAdLog.i( ""+key+" : "+value+"");
					}
				}
				Adjust.trackEvent(event);
				EMAAdLog.i( "Adjust adEvent end:"+eventName);
			}
			EMAAdLog.i( "adEvent end:"+eventName);
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
    }
 
}
