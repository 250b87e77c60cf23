/*
 * Keeps only the auth config; its builder ignores the context, which the kit's builder keeps.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

/** Stand-in for Twitter Kit (not served): the settings given to Twitter.initialize. */
public class TwitterConfig {
    final TwitterAuthConfig authConfig;

    private TwitterConfig(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    public static class Builder {
        private TwitterAuthConfig authConfig;

        public Builder(Context context) {
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            this.authConfig = authConfig;
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig(authConfig);
        }
    }
}
