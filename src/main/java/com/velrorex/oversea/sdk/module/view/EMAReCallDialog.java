/*
 * Shows a full-screen dialog that the user cannot cancel, holding a language-specific image from
 * assets with a five-second countdown on its close control. Dismissing it after setup stores
 * "true" under "set_recall" and passes the user's stored login info to LoginManager.success.
 * mContext is the owning Activity and supplies the UI thread, the resources and the preferences. A
 * failure anywhere in setup is logged and the dialog is dismissed.
 */
package com.velrorex.oversea.sdk.module.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.NEOChangeLanguage;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.sharePreferences.PreferencesUtils;
import com.velrorex.oversea.sdk.module.login.EMAUser;
import com.velrorex.oversea.sdk.module.login.LoginManager;

import java.util.Arrays;
import java.util.List;

public class EMAReCallDialog extends AlertDialog {
    private Activity mContext;
    private SubsamplingScaleImageView imageView;
    /**
     * Registered only at the end of onCreate, so a dismiss caused by an earlier setup failure does
     * not run it.
     */
    private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            EMALog.i("On EMAReCallDialog DismissListener!!!!!!!");
            PreferencesUtils.savePreferences(mContext, "set_recall", "set_recall", "true");// 标记recall恢复
            LoginManager.getInstance().success(EMAUser.getInstance().getUserLoginInfo(mContext));
        }
    };

    public EMAReCallDialog(Activity context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            final ResourceUtil resourceUtil = ResourceUtil.getInstance(this.mContext.getApplicationContext());
            try {
                // If the layout cannot be set, onCreate returns at once: no image, no window
                // settings and no dismiss listener are applied.
                setContentView(resourceUtil.getLayoutId("ema_recall"));
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Languages that have a bundled recall image. "cn" is mapped to "zh" first, and any
            // other code falls back to "en". For example "cn" gives "reCall/recallImg_zh.jpg" and
            // "ja" gives "reCall/recallImg_en.jpg".
            String[] filter = {"en", "de", "ru", "fr", "pt", "tr", "es", "zh"};
            List<String> list = Arrays.asList(filter);
            String currentLanguage = NEOChangeLanguage.getLanguage(mContext);
            if ("cn".equals(currentLanguage)) {
                currentLanguage = "zh";
            }
            if (!list.contains(currentLanguage)) {
                currentLanguage = "en";
            }
            final String path = "reCall/recallImg_" + currentLanguage + ".jpg";
            EMALog.i("path:" + path);
            // runOnUiThread runs the block at once when called on the UI thread and posts it
            // otherwise. The views can only be found once setContentView above has succeeded.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    imageView = findViewById(resourceUtil.getViewId("recallView"));
                    imageView.setImage(ImageSource.asset(path));
                    imageView.setScaleAndCenter(1.0f, new PointF(0.0f, 0.0f));

                    final TextView mClose = findViewById(resourceUtil.getViewId("recall_close"));

                    // Runs 5000 ms in 1000 ms ticks, and integer division floors the label, so
                    // 4999 ms left shows "4s". On finish the text is cleared and the "re_back"
                    // drawable replaces it. Errors here are logged so the dialog stays open.
                    new CountDownTimer(5000, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            try {
                                mClose.setText(millisUntilFinished / 1000 + "s");
                            } catch (Exception e) {
                                EMALog.e("mClose.setText Exception:" + e.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void onFinish() {
                            try {
                                mClose.setText("");
                                Drawable drawable = mContext.getResources().getDrawable(resourceUtil.getIdentifier("re_back", "drawable"));
                                mClose.setBackground(drawable);
                            } catch (Exception e) {
                                EMALog.e(" mClose.setBackground:" + e.getLocalizedMessage());
                            }
                        }
                    }.start();
                    // Attached right away rather than in onFinish, so the user can close the
                    // dialog while the countdown is still running.
                    mClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
                }
            });


            Display display = getWindow().getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Both orientations set the window to the full display height and width.
            if (isLand(getContext())) {
                lp.height = display.getHeight();
                lp.width = display.getWidth();
            } else {
                lp.height = display.getHeight();
                lp.width = display.getWidth();
            }
            getWindow().setAttributes(lp);
            // With back-key and outside-touch cancel turned off, the close control and the error
            // path are the only dismissals in this class.
            setCancelable(false);
            setCanceledOnTouchOutside(false);

            getWindow().setBackgroundDrawableResource(android.R.color.transparent);//去掉系统提供的阴影
            // Clearing these flags lets the dialog window take focus and interact with the input
            // method.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);


            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            getWindow().setGravity(Gravity.CENTER_VERTICAL);

            setOnDismissListener(mDismissListener);


        } catch (Exception e) {
            EMALog.e("mClose.setText Exception:" + e.getLocalizedMessage());
            // Setup stops at the failing step, so the window settings and dismiss listener after
            // it may not be applied.
            dismiss();
        }
    }


    /**
     * Returns true only for ORIENTATION_LANDSCAPE; portrait and undefined orientations give false.
     */
    public static boolean isLand(Context context) {
        int ori = context.getResources().getConfiguration().orientation;//获取屏幕方向
        return ori == Configuration.ORIENTATION_LANDSCAPE;
    }


}
