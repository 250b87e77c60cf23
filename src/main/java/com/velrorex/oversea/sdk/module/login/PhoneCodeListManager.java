/*
 * Fetches the phone country-code list from the server and caches it in this singleton for later
 * readers. callPhoneCodeList posts an empty request from a Runnable handed to
 * ThreadUtil.runInSubThread, parses the JSON reply and fills defaultPhoneData and phoneList. isOk
 * turns true only after both are parsed. Readers should check isOk before calling
 * getDefaultPhoneData or getPhoneList, which return null until a fetch succeeds.
 */
package com.velrorex.oversea.sdk.module.login;

import android.app.Activity;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.Country;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class PhoneCodeListManager {
    private static PhoneCodeListManager phoneManager;
    Country defaultPhoneData;
    ArrayList<Country> phoneList;

    /**
     * Written from the fetch Runnable and read through isOk; volatile makes each write visible to
     * the reading thread.
     */
    private volatile boolean isOk = false;

    private PhoneCodeListManager() {

    }

    /**
     * Synchronized so that two first callers cannot each create an instance.
     */
    public static synchronized PhoneCodeListManager getInstance() {
        if (phoneManager == null) {
            phoneManager = new PhoneCodeListManager();
        }
        return phoneManager;
    }

    public void callPhoneCodeList(Activity activity) {
        EMALog.i("to callPhoneCodeList！");
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap params = new HashMap();

                    String result = (new HttpRequestor()).doPost(CheckUrl.mobileCodeList(), params);
                    EMALog.i("callPhoneCodeList result:" + result);

                    // The reply must hold an integer code and a string msg. A missing key throws
                    // into the outer catch, which leaves isOk unchanged.
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    String msg = json.getString("msg");
                    if (code == 0) {
                        // data is read as a string and parsed again, so its default and list
                        // members are each handed to Gson as JSON text.
                        String data = json.getString("data");
                        EMALog.i("callPhoneCodeList  result onSuccess!" + data);
                        try {
                            JSONObject obj = new JSONObject(data);
                            Gson gson = new Gson();
                            // A parse failure here is only printed, and isOk is not set, so the
                            // next caller fetches again.
                            defaultPhoneData = gson.fromJson(obj.getString("default"), Country.class);
                            Type listType = new TypeToken<ArrayList<Country>>() {
                            }.getType();
                            phoneList = gson.fromJson(obj.getString("list"), listType);
                            setOk(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A nonzero code clears isOk but leaves any earlier defaultPhoneData and
                        // phoneList in place.
                        setOk(false);
                    }
                } catch (Exception e) {
                    EMALog.e("callPhoneCodeList Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    public Country getDefaultPhoneData() {
        return defaultPhoneData;
    }

    public ArrayList<Country> getPhoneList() {
        return phoneList;
    }

    public boolean isOk() {
        return isOk;
    }

    public void setOk(boolean ok) {
        isOk = ok;
    }
}
