package com.twitter.sdk.android.core;

/** Stand-in for Twitter Kit (not served): the answer to a request. */
public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
