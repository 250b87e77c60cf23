/*
 * Static bridge between Unity and the web dialog. Initialize stores the game object that receives
 * every sendMsgToUntiy call. openWebView puts the URL under the "url" argument key of a new
 * LssWebViewDialogFragment and shows that fragment on Unity's current activity.
 */
package com.torbenix.m1;

import android.app.FragmentManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class LssWebViewMgr {

    /**
     * Stays empty until Initialize runs, so messages sent before then are addressed to an empty
     * name.
     */
    private static String gameObjectName = "";
    public static void Initialize(String name) {
        gameObjectName = name;
    }

    public static void openWebView(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        LssWebViewDialogFragment dialogFragment = new LssWebViewDialogFragment();
        dialogFragment.setArguments(args);

        FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
        dialogFragment.show(fragmentManager, "LssWebViewFragment");
    }


    public static void sendMsgToUntiy(String method, String msg) {
        UnityPlayer.UnitySendMessage(gameObjectName, method,msg);
    }

}
