package com.twitter.sdk.android.core;

import android.content.Context;

/**
 * Stand-in for Twitter Kit (not served): the kit's start. It keeps the app's consumer key and
 * secret; the first initialize wins, as in the kit.
 */
public class Twitter {
    static volatile TwitterAuthConfig authConfig;

    /** Whether the app started the kit with its key and secret. */
    public static boolean isInitialized() {
        return authConfig != null;
    }

    /** Takes the key and secret from the strings com_twitter_sdk_android_CONSUMER_KEY/SECRET. */
    public static void initialize(Context context) {
        int key = context.getResources().getIdentifier("com_twitter_sdk_android_CONSUMER_KEY", "string", context.getPackageName());
        int secret = context.getResources().getIdentifier("com_twitter_sdk_android_CONSUMER_SECRET", "string", context.getPackageName());
        if (key != 0 && secret != 0) {
            initialize(new TwitterConfig.Builder(context)
                    .twitterAuthConfig(new TwitterAuthConfig(context.getString(key), context.getString(secret))).build());
        }
    }

    public static synchronized void initialize(TwitterConfig config) {
        if (authConfig == null) {
            authConfig = config.authConfig;
        }
    }
}
