/*
 * Application subclass whose onCreate runs only the default framework startup.
 */
package com.torbenix.m1;

import android.app.Application;

public class CustomApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }


}
