package com.twitter.sdk.android.core;

/** Stand-in for Twitter Kit (not served): a failed or cancelled request. */
public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
