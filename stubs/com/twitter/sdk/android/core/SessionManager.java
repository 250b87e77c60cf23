package com.twitter.sdk.android.core;

/** Stand-in for Twitter Kit (not served): the active session, null until a sign-in. */
public class SessionManager<T> {
    private volatile T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }
}
