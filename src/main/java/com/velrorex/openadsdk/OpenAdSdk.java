/*
 * Singleton facade that passes lifecycle calls and events to the Facebook, Firebase and Adjust
 * implementations. activateApplication reads the string resources "ad_facebook", "ad_firebase" and
 * "ad_adjust" and enables a platform only when its value is exactly "true". The three flags start
 * false, so activateApplication must run before the other methods, or they do nothing. At
 * application level only Facebook and Adjust are activated; Firebase is activated per activity.
 * adEvent reports to a platform only when it is both enabled and requested.
 */
package com.velrorex.openadsdk;

import android.app.Activity;
import android.app.Application;

import com.velrorex.openadsdk.impl.AdJustImpl;
import com.velrorex.openadsdk.impl.FacebookImpl;
import com.velrorex.openadsdk.impl.FirebaseImpl;

import java.util.HashMap;

public class OpenAdSdk implements AdSdkInterface {
    public final static String FIRST_PURCHASE_EVENT_NAME = "first_purchase";
    public final static String PURCHASE_EVENT_NAME = "purchase";

    private static OpenAdSdk mInstance;
    private OpenAdSdk(){}

    public static OpenAdSdk getInstance() {
        // Created lazily on the first call; every later call returns the same instance.
        if(mInstance == null) {
            mInstance = new OpenAdSdk();
        }
        return mInstance;
    }

    private boolean isFirebase = false;
    private boolean isFacebook = false;
    private boolean isAdjust = false;

    @Override
    public void activateApplication(Application application) {
        String ad_facebook = Utils.getString(application,  "ad_facebook", "string");
        isFacebook = ad_facebook.equals("true");

        String ad_firebase = Utils.getString(application,  "ad_firebase", "string");
        isFirebase = ad_firebase.equals("true");

        String ad_adjust = Utils.getString(application,  "ad_adjust", "string");
        isAdjust = ad_adjust.equals("true");


        if (isFacebook) {
            FacebookImpl.getInstance().activateApplication(application);
        }

        if(isAdjust){
            AdJustImpl.getInstance().activateApplication(application);
        }
    }

    @Override
    public void activateActivity(Activity activity) {
        if (isFirebase) {
            FirebaseImpl.getInstance().activateActivity(activity);
        }

        if(isAdjust){
            AdJustImpl.getInstance().activateActivity(activity);
        }
    }

    @Override
    public void onStart(Activity activity) {
        if(isAdjust){
            AdJustImpl.getInstance().onStart(activity);
        }
    }

    @Override
    public void onStop(Activity activity) {
        if(isAdjust){
            AdJustImpl.getInstance().onStop(activity);
        }
    }

    /**
     * 事件上报
     * @param _activity
     * @param _argsMap 各平台是否上报
     * @param _eventName 事件名
     * @param _eventMap 事件中带的参数
     */
    @Override
    public void adEvent(Activity _activity, HashMap<String, Boolean> _argsMap, String _eventName, HashMap<String, String> _eventMap) {
        // These locals shadow the fields, so the fields are read later through this. A missing key
        // counts as false. With all three platforms enabled and a map of {firebase: true}, only
        // Firebase gets the event.
        Boolean isFirebase = _argsMap.get(AdConstants.FIREBASE);
        Boolean isFacebook = _argsMap.get(AdConstants.FACEBOOK);
        Boolean isAdjust = _argsMap.get(AdConstants.ADJUST);

        if(_argsMap.get(AdConstants.FIREBASE) == null){
            isFirebase = false;
        }

        if(_argsMap.get(AdConstants.FACEBOOK) == null){
            isFacebook = false;
        }

        if(_argsMap.get(AdConstants.ADJUST) == null){
            isAdjust = false;
        }

        if(this.isFacebook && isFacebook){
            // Each implementation receives null in place of the switch map.
            FacebookImpl.getInstance().adEvent(_activity, null, _eventName, _eventMap);
        }

        if(this.isFirebase && isFirebase){
            FirebaseImpl.getInstance().adEvent(_activity, null, _eventName, _eventMap);
        }

        if (this.isAdjust && isAdjust) {
            AdJustImpl.getInstance().adEvent(_activity, null, _eventName, _eventMap);
        }
    }
}
