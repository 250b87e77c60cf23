package com.google.firebase.auth;

/** Stand-in for Firebase Auth (not served): a Firebase user. */
public abstract class FirebaseUser {
}
