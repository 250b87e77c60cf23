/*
 * Forwards every non-null broadcast it receives to Adjust's referrer receiver, in a fresh receiver
 * instance each time.
 */
package com.velrorex.openadsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;

public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            new AdjustReferrerReceiver().onReceive(context, intent);
        }
    }
}
