/*
 * Replaces an activity's content with the ema_update layout and wires its two controls: the close
 * label finishes that activity, and the update button passes the same activity, resource helper
 * and role values on to NeoUpdateSignUp's shared instance. getInstance is synchronized, so
 * concurrent first calls still create only one instance.
 */
package com.velrorex.oversea.sdk.module.login.newLogin;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.ResourceUtil;

public class NeoAccountUpdate {
    private Activity mAct;

    private static NeoAccountUpdate updateView;
    private NeoAccountUpdate (){

    }

    public static synchronized NeoAccountUpdate getInstance() {
        if (updateView == null) {
            updateView = new NeoAccountUpdate();
        }
        return updateView;
    }


    public void setUpdateView(final Activity act, final ResourceUtil mResourceUtil, final String server_id, final String role_id, final String role_name, final String custom_data){
        // mAct keeps the last activity passed in, but the listeners below use the captured act
        // parameter rather than this field.
        mAct = act;
        act.setContentView(mResourceUtil.getLayoutId("ema_update"));
        EMALog.i("setContentView ema_update over");
        Button update_now = act.findViewById(mResourceUtil.getIdentifier("update_now", "id"));
        TextView close_update = act.findViewById(mResourceUtil.getIdentifier("close_update","id"));

        close_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.finish();
            }
        });

        update_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The server, role and custom values are not read in this class; they are only
                // held by the listener until the tap and then forwarded unchanged.
                NeoUpdateSignUp.getInstance().setSignUp(act, mResourceUtil, server_id, role_id, role_name, custom_data);

            }
        });


    }


}
