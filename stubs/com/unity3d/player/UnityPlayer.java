package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game engine's player (the engine is a host program that is not rebuilt here):
 * only the members that the project calls. The engine's side of each message is printed and kept
 * in {@link #messages}, where the driver and the tests read it.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to the engine, as "object.method(payload)". */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + "(" + message + ")";
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("UnitySendMessage " + line);
    }
}
