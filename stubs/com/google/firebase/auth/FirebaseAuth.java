package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth (not served): the Firebase sign-in state. The app signs nobody in to
 * Firebase (its Google login goes to its own backend), so the current user stays null.
 */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }

    public void signOut() {
    }
}
