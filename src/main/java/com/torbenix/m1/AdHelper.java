/*
 * Passes Android lifecycle calls and analytics events to the OpenAdSdk singleton. Application
 * creation activates the SDK for the application, and activity create, start and stop reach the
 * matching SDK calls. commitEvent turns a JSON object string and a JSON array string of channel
 * names into the maps that adEvent takes. The two resource lookups pass through to the SDK's
 * Utils.
 */
package com.torbenix.m1;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.velrorex.openadsdk.OpenAdSdk;
import com.velrorex.openadsdk.Utils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AdHelper {



    public static void onApplicationCreate(Application application){
        Log.e("AdHelper", "onCreate activateApplication");
        OpenAdSdk.getInstance().activateApplication(application);
    }
    public static void onActivityCreate(Activity activity)
    {
        Log.e("AdHelper", "onCreate activateActivity");
        OpenAdSdk.getInstance().activateActivity(activity);
    }

    public static void onActivityStart(Activity activity)
    {
        Log.e("AdHelper", "onStart");
        OpenAdSdk.getInstance().onStart(activity);
    }

    /**
     * Exceptions from the SDK's onStop are logged and swallowed, so the activity's own stop
     * sequence goes on.
     */
    public static void onActivityStop(Activity activity)
    {
        Log.e("AdHelper", "onStop");

        try{
            OpenAdSdk.getInstance().onStop(activity);
        }catch(Exception e){
            Log.e("AdHelper", "onActivityStop "+e.getMessage());
        }
        Log.e("AdHelper", "onStop 2");

    }

    /**
     * The by-name resource lookup of the ad SDK (Utils); null when the resource is missing.
     */
    public static String getString(Context context, String name, String defType) {
        return Utils.getString(context, name, defType);
    }

    /**
     * Same by-name lookup as getString, but it returns the SDK's int result instead of a string.
     */
    public static int getId(Context context, String name, String defType) {
        return Utils.getId(context, name, defType);
    }

    /**
     * json must be a JSON object and channels a JSON array of channel names. Channels start false,
     * and each listed name is set true. Each top-level value goes both as its own string entry and
     * inside "data" as the whole object text. Example: {"lv":3} gives lv="3" and
     * data="{\"lv\":3}".
     */
    public static void commitEvent(Application app, String event, String channels, String json,Activity act) {
        // A JSONException from either parse is logged, and then no event is sent.
        try{
            HashMap<String, String> data = new HashMap<>();
            //统一把data里面的参数全部塞进了一个data里面
            JSONObject dataJson = new JSONObject();

            JSONObject obj= (JSONObject) new JSONTokener(json).nextValue();
            for(Iterator iterator = obj.keys(); iterator.hasNext();) {
                String key = (String) iterator.next();
                // getString gives the value as text for the flat map, while get keeps its JSON
                // type, so numbers stay numbers inside "data".
                String valueString = obj.getString(key);
                Object valObj = obj.get(key);
                data.put(key, valueString);
                dataJson.put(key, valObj);
            }
            data.put("data",dataJson.toString());

            // The three known channels start switched off, so each one not listed is sent as
            // false; a listed name outside these three is added as true.
            HashMap<String, Boolean> platformFilter = new HashMap<>();
            platformFilter.put("facebook", false);
            platformFilter.put("firebase", false);
            platformFilter.put("adjust", false);
            JSONArray arr= (JSONArray) new JSONTokener(channels).nextValue();
            for(int i = 0; i < arr.length(); i++) {
                // Each array element must be a string. Example: ["firebase"] gives facebook=false,
                // firebase=true, adjust=false.
                String channel = (String) arr.get(i);
                platformFilter.put(channel, true);
            }
            OpenAdSdk.getInstance().adEvent(act, platformFilter, event, data);
            Log.e("AdHelper", String.format("commitEvent event:%s channels:%s values:%s",
                    event ,platformFilter.toString(), dataJson.toString()));
        }catch (JSONException e){
            Log.e("commitEvent", e.getMessage());
        }
    }

}
