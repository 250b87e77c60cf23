/*
 * Startup screen that gates the app on a set of permissions chosen by Android version. It asks
 * GrantManager for each one and tracks answers in a pending list and a denied list. Once the
 * pending list empties, a result with no denials starts the activity class named in a string
 * resource. Any denial shows a tappable image and starts a five-second timer, and whichever of the
 * tap or the timer comes first runs requestPermission, which asks again through GrantDelegate and
 * exits the process if refused. The Timer thread never touches views; it posts to a Handler
 * created on the main thread.
 */
package com.torbenix.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class LaunchActivity extends Activity {

    /**
     * Set to null in onDestroy; isActivityEnabled reads it so that late timer tasks stop.
     */
    Activity mActivity;
    Context mContext;
    Timer mTimer;
    ImageView m_bgImage;
    /**
     * Created in onCreate on the main thread, so its messages are handled there.
     */
    public UIHandler uiHandler;

    String[] m_permissions;
    /**
     * Permissions still waiting for an answer; checkListDone acts only once this is empty.
     */
    ArrayList<String> m_checkList = new ArrayList<>();
    /**
     * Permissions answered with either kind of denial; a non-empty list sends the screen down the
     * retry path.
     */
    ArrayList<String> m_denyList = new ArrayList<>();

    protected void log(String msg) {
        Log.d("LssLaunchActivity", msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log("onCreate");
        mActivity = this;
        mContext = getApplicationContext();

        // requestFeature must come before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_launch);

        m_bgImage = mActivity.findViewById(R.id.image_pm);
        // Hidden until a permission is denied; checkListDone makes it visible.
        m_bgImage.setVisibility(View.INVISIBLE);
        m_bgImage.setOnClickListener(new OnClick());

        mTimer = new Timer();
        uiHandler = new UIHandler();

        // On Android 13+ with a target SDK of 13+, the set is empty and nothing is requested here;
        // older devices read a resource array, with a separate list for API 30 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getApplicationInfo().targetSdkVersion>=Build.VERSION_CODES.TIRAMISU){
            m_permissions = new String[0];
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            m_permissions = mContext.getResources().getStringArray(R.array.permission_essential_30);
        } else {
            m_permissions = mContext.getResources().getStringArray(R.array.permission_essential);
        }

        // Seeds the pending list with every requested permission; each callback removes one.
        m_checkList.addAll(Arrays.asList(m_permissions));

        GrantManager.initGrantManager(mActivity);

        checkPermission();
    }

    @Override
    protected void onDestroy() {
        // Cancelling drops any scheduled retry; nulling mActivity makes a task that has already
        // started return early.
        mTimer.cancel();
        mActivity = null;
        super.onDestroy();
    }

    boolean isActivityEnabled() {
        return mActivity != null && !mActivity.isFinishing();
    }


    protected void checkPermission() {
        GrantManager.checkPermissions(mActivity, m_permissions, new GrantCallback() {
            @Override
            public void onGranted(String permission) {
                // remove drops one matching entry and ignores names that are not in the list, so
                // checkListDone is still called.
                m_checkList.remove(permission);
                checkListDone();
            }

            @Override
            public void onDeny(String permission) {
                // Plain denial and never-ask denial are handled the same way: both count as
                // denied.
                m_checkList.remove(permission);
                m_denyList.add(permission);
                checkListDone();
            }

            @Override
            public void onDenyNeverAsk(String permission) {
                m_checkList.remove(permission);
                m_denyList.add(permission);
                checkListDone();
            }
        });
    }

    void checkListDone() {
        // Returns until every permission has answered. Example: with [A, B], A granted leaves [B]
        // and returns; B denied then empties the list with denyList [B], so the image appears and
        // the timer starts.
        if (m_checkList.size() > 0) return;
        if (m_denyList.size() == 0) {//all permission pass
            log("all permission pass");
            launchActivity();
        } else {
            log("not all permission pass: "+m_denyList.toString());
            m_bgImage.setVisibility(View.VISIBLE);
            int delay = 5000;
            log("timer schedule: "+delay);
            // The TimerTask runs on the Timer's own thread, so it only posts an empty Message, and
            // UIHandler then calls requestPermission on the main thread.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(!isActivityEnabled()) return;
                    log("timer done: "+delay);
                    uiHandler.sendMessage(new Message());
                }
            }, delay);
        }
    }

    protected void launchActivity() {
        GrantManager.clearFragment();
        try {
            // The target class is named in a string resource and loaded by reflection; if loading
            // or starting fails, the exception is only printed and this screen stays open without
            // finishing.
            String className = LaunchActivity.this.mActivity.getApplicationContext().getString(R.string.UnityPlayerActivity2);
            Class activityClass = Class.forName(className);
            Log.d("LssLaunchActivity", "Starting activity: " + className);
            Intent intent = new Intent(this, activityClass);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestPermission() {
        // Cancelled first so that a tap and the timer cannot both start a request; a cancelled
        // Timer accepts no new tasks.
        mTimer.cancel();
        if(!isActivityEnabled()) return;
        GrantDelegate.DialogSettings dialogSettings = new GrantDelegate.DialogSettings();
        dialogSettings.title = mContext.getString(R.string.permission_title);
        dialogSettings.msg = mContext.getString(R.string.permission_msg);
        dialogSettings.okBtn = mContext.getString(R.string.permission_btn_ok);
        dialogSettings.cancelBtn = mContext.getString(R.string.permission_btn_cancel);
        dialogSettings.rejectTitle = mContext.getString(R.string.permission_reject_title);
        dialogSettings.rejectMsg = mContext.getString(R.string.permission_reject_msg);
        dialogSettings.rejectOkBtn = mContext.getString(R.string.permission_reject_ok_btn);
        dialogSettings.rejectCancelBtn = mContext.getString(R.string.permission_reject_cancel_btn);
        dialogSettings.titleGoSet = mContext.getString(R.string.permission_go_setting_title);
        dialogSettings.msgGoSet = mContext.getString(R.string.permission_go_setting_msg);
        dialogSettings.okBtnGoSet = mContext.getString(R.string.permission_go_setting_ok);
        dialogSettings.cancelBtnGoSet = mContext.getString(R.string.permission_go_setting_cancel);

        // Any refusal ends the whole process with exit code 0 instead of returning to this screen.
        GrantDelegate.Callback callback = new GrantDelegate.Callback() {
            @Override
            public void onGranted() {
                log("Check essential permission granted!");
                launchActivity();
            }

            @Override
            public void onDeny() {
                log("Check essential permission denied!");
                System.exit(0);
            }

            @Override
            public void onDenyNeverAsk() {
                log("Check essential permission denied!");
                System.exit(0);

            }
        };
        GrantDelegate.checkPermission(mActivity, dialogSettings, m_permissions, callback, true);
    }

    private class OnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Taps count only after a denial; the image is also invisible before then.
            if (m_denyList.size() == 0) return;
            int id = v.getId();
            log("onClick: " + id);
            if (id == R.id.image_pm) {
                requestPermission();
            }
        }
    }

    class UIHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            requestPermission();
        }
    }
}
