/*
 * Builds the email sign-up screen inside a host Activity, wires its input rules and click
 * handlers, and tracks whether that screen is showing. One shared instance keeps the views found
 * by the most recent setSignUp(Activity, ResourceUtil) call, and countStart, setLayout and
 * checkPrivacy all read those fields, so that setup must run first. Requesting an email code goes
 * through either a captcha token or an image-code dialog, and success starts a two-minute resend
 * countdown. Confirming validates the email, password and code before handing them to
 * LoginView.loginVerify, and the back link returns to the login screen.
 */
package com.velrorex.oversea.sdk.module.login.newLogin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.NetWorkUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.callback.BaseResultCallBack;
import com.velrorex.oversea.sdk.callback.HttpCallback;
import com.velrorex.oversea.sdk.callback.HttpCallback2;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.view.EMADialog;
import com.velrorex.oversea.sdk.module.view.NeoImgCodeDialog;

public class SignUp {
    private static SignUp signUp;

    private SignUp() {
    }

    /**
     * Lazily creates the single instance, and synchronized keeps two threads from each creating
     * one; every caller then shares the same view fields and sign-up flag.
     */
    public static synchronized SignUp getInstance() {
        if (signUp == null) {
            signUp = new SignUp();
        }

        return signUp;
    }

    /**
     * The view fields below are overwritten on each setSignUp call, so they always refer to the
     * layout most recently set on an Activity.
     */
    Activity mAct;
    EditText account;
    EditText verifyCode;
    CheckBox checkBox;
    TextView checkText1;
    TextView checkText2;
    TextView checkText3;
    TextView checkText4;
    ImageView codeView;
    Button confirm;
    Button reCode;
    /**
     * True while the sign-up layout is meant to be showing; set on setup and on image-code
     * refresh, and cleared by the back link or by setSignUp(boolean).
     */
    private boolean isSignUp = false;
    /**
     * Replaces the Activity's whole content with the sign-up layout, then looks up each view by
     * resource name and attaches its listeners; any listener that needs the Activity captures the
     * act parameter.
     */
    public void setSignUp(Activity act, ResourceUtil mResourceUtil) {

        mAct = act;
        act.setContentView(mResourceUtil.getLayoutId("ema_signup"));

        isSignUp = true;
        TextView backView = act.findViewById(mResourceUtil.getIdentifier("back_loginneo", "id"));

        checkText1 = act.findViewById(mResourceUtil.getIdentifier("terms_text1", "id"));
        checkText2 = act.findViewById(mResourceUtil.getIdentifier("terms_text2", "id"));
        checkText3 = act.findViewById(mResourceUtil.getIdentifier("terms_text3", "id"));
        checkText4 = act.findViewById(mResourceUtil.getIdentifier("terms_text4", "id"));

        checkBox = act.findViewById(mResourceUtil.getIdentifier("checkBox", "id"));

        confirm = act.findViewById(mResourceUtil.getIdentifier("confirm", "id"));
        account = act.findViewById(mResourceUtil.getIdentifier("sign_email", "id"));
        // Only the account field gets an explicit text direction for both layouts; the password
        // field below uses start alignment in RTL and only sets LTR direction otherwise.
        if (EMAUtil.isRtl(account.getContext())) {
            account.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            account.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        EditText passWord = act.findViewById(mResourceUtil.getIdentifier("sign_password", "id"));
        passWord.setSingleLine();
        if (EMAUtil.isRtl(passWord.getContext())) {
            passWord.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        } else {
            passWord.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        // The filter checks each inserted chunk as a whole: typing "a" passes because null keeps
        // the input, but pasting "ab!c" matches nothing and the empty return drops the entire
        // paste, not just the "!".
        passWord.setFilters(new InputFilter[] {new InputFilter() {
                @Override
                public CharSequence filter(
                    CharSequence source, int start, int end, Spanned dest, int dstart, int dend
                ) {
                    String allowed = "[A-Za-z0-9@#_\\-\\.]*";
                    if (source.toString().matches(allowed)) {
                        return null;
                    }
                    return "";
                }
            }
        });
        //验证码布局
        verifyCode = act.findViewById(mResourceUtil.getIdentifier("signverify_code", "id"));
        codeView = act.findViewById(mResourceUtil.getIdentifier("signcode_view", "id"));
        // Both code views start invisible; the verification flag below, or a later setLayout call,
        // decides which of them become visible.
        verifyCode.setVisibility(View.INVISIBLE);
        codeView.setVisibility(View.INVISIBLE);

        //显示密码的ImageView
        ImageView showView = act.findViewById(mResourceUtil.getIdentifier("show_view", "id"));

        /**密码的的显示与隐藏*/
        boolean[] isShow = {false};
        showView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click flips the state, swapping both the eye icon and the
                    // transformation; PasswordTransformationMethod masks the characters, while
                    // HideReturnsTransformationMethod shows them in plain text.
                    if (isShow[0]) {
                        isShow[0] = false;
                        showView.setBackgroundResource(
                            mResourceUtil.getIdentifier("show_view_off", "drawable")
                        );
                        passWord.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    } else {
                        isShow[0] = true;
                        showView.setBackgroundResource(
                            mResourceUtil.getIdentifier("show_view", "drawable")
                        );
                        passWord.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    }
                }
            }
        );
        //重新获取验证码
        reCode = act.findViewById(mResourceUtil.getIdentifier("signcode_textView", "id"));
        // With registration verification off, the resend control is removed from the layout; with
        // it on, the code input is shown at once instead of waiting for setLayout.
        if (! InitManager.getInstance().isOpenRegVerification()) {
            reCode.setVisibility(View.GONE);
        } else {
            verifyCode.setVisibility(View.VISIBLE);
        }
        reCode.setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EMALog.i("get bind code");
                    // Checks run in this order: privacy consent, email format, emptiness, then
                    // network; the first one that fails shows its toast, or shakes the consent
                    // views, and no code is requested.
                    if (!checkPrivacy()) {
                        return;
                    }
                    String email = account.getText().toString().trim().replaceAll(" ", "");
                    if (!LoginNEO.getInstance().isEmail(email)) {
                        ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_email_null"));
                        return;
                    }

                    if (TextUtils.isEmpty(email)) {
                        ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_email_null"));
                        return;
                    }
                    if (!NetWorkUtil.isNetworkAvailable(act)) {
                        ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_unNetwork"));
                        return;
                    }

                    // The captcha method setting picks the route: either fetch a token first and
                    // send it with the email-code request, or open an image-code dialog that
                    // starts the countdown from its own callback.
                    if (InitManager.getInstance().getCaptchaMethod()) {
                        LoginView.getInstance().getCloudflareToken(act, new BaseResultCallBack() {
                            @Override
                            public void didSuccess(String value) {
                                NeoImgCodeDialog.registerNewSendEmailCode(act, email, "", "", new HttpCallback2<String>() {
                                    @Override
                                    public void callback(int code, String msg) {
                                        // A result code of 0 counts as sent and starts the resend
                                        // countdown; any other code shows the server message
                                        // instead.
                                        if (code == 0) {
                                            countStart(act);
                                        } else {
                                            try {
                                                ToastHelper.toast(act, msg);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }, value);
                            }

                            @Override
                            public void didFail(int code, String error) {
                                ToastHelper.toast(act, error);
                            }
                        });
                    } else {
                        // Type 2 is passed to the dialog together with the email; the countdown
                        // starts only when the dialog reports back through setClick.
                        NeoImgCodeDialog dialog = new NeoImgCodeDialog(act);
                        dialog.setVerifyContent(
                                2, email, "");
                        dialog.setClick(
                                new NeoImgCodeDialog.ImgCallBack() {
                                    @Override
                                    public void callBack(String data) {
                                        countStart(act);
                                    }
                                });
                        dialog.show();
                        }
                }
            }
        );
        /** 看不清，刷新验证码 */
        codeView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refreshing the image code also marks the sign-up screen as active again. A
                    // null bitmap is ignored, so the old image stays in place.
                    isSignUp = true;
                    EMAUtil.refreshCode(
                        act,
                        new HttpCallback<Bitmap>() {
                            @Override
                            public void callback(Bitmap bitmap) {
                                if (bitmap == null) {
                                    return;
                                }
                                ThreadUtil.runInUiThread(() -> setLayout(act, bitmap));
                            }
                        }
                    );
                }
            }
        );

        //服务条款
        checkText2.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EMALog.i("#############show terms###########");
                    act.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is skipped if the Activity is finishing or already
                                // destroyed, because showing a dialog on a dead window would fail.
                                if (! act.isFinishing() && ! act.isDestroyed()) {
                                    new EMADialog(act, CheckUrl.terms(act), false).show();
                                }
                            }
                        }
                    );
                }
            }
        );

        //隐私政策
        checkText4.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EMALog.i("#############show privacy###########");
                    act.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (! act.isFinishing() && ! act.isDestroyed()) {
                                    new EMADialog(act, CheckUrl.privacy(act), false).show();
                                }
                            }
                        }
                    );
                }
            }
        );

        // Until the consent box is checked, confirm gets a flat dark rounded background and no
        // click listener, so tapping it does nothing.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(12.0f);
        drawable.setColor(act.getColor(ResourceUtil.getInstance(act).getIdentifier("neo_dark_color", "color")));
        confirm.setBackground(drawable);

        //注册
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = account.getText().toString().trim().replaceAll(" ", "");
                String password = passWord.getText().toString().trim().replaceAll(" ", "");
                // Email and password are trimmed and have all spaces removed, just like the resend
                // path, before the emptiness and format checks.
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                    ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_account_null"));
                    return;
                }
                if (!LoginNEO.getInstance().isEmail(email)) {
                    ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_not_email"));
                    return;
                }
                String code = verifyCode.getText().toString().trim().replaceAll(" ", "");
                if (TextUtils.isEmpty(code)) {
                    code = "";
                }
                // An empty code blocks submission only when registration verification is on;
                // otherwise the empty string is passed along.
                if (InitManager.getInstance().isOpenRegVerification() && TextUtils.isEmpty(code)) {
                    ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_code_null"));
                    return;
                }

                // The && short-circuits, so the ditto check runs only after the length check
                // passes; if either fails, the ema_password_ditto toast is shown.
                if (EMAUtil.checkPasswordlength(act, password) && EMAUtil.checkPasswordditto(act, password)) {
                    // The two loginVerify overloads take the code in different argument positions,
                    // both aimed at the register check URL; the verification flag decides which
                    // one is used.
                    if (InitManager.getInstance().isOpenRegVerification()) {
                        LoginView.getInstance().loginVerify(email, password, "", "", CheckUrl.checkRegister(), "", "", code);
                    } else {
                    LoginView.getInstance().loginVerify(email, password, "", code, CheckUrl.checkRegister());
                    }
                    return;
                }
                act.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    act,
                                    ResourceUtil.getInstance(act).getString("ema_password_ditto"),
                                    Toast.LENGTH_LONG
                                )
                                .show();
                        }
                    }
                );
            }
        };
        // Checking the box gives confirm the styled drawable and the submit listener; unchecking
        // rebuilds the dark rounded background and sets the listener to null, so only a checked
        // box allows submission.
        checkBox.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {

                        confirm.setBackground(act.getResources().getDrawable(mResourceUtil.getIdentifier("button_styles", "drawable")));
                        confirm.setOnClickListener(onClickListener);

                    } else {
                        GradientDrawable drawable1 = new GradientDrawable();
                        drawable1.setCornerRadius(12.0f);
                        drawable1.setColor(act.getColor(ResourceUtil.getInstance(act).getIdentifier("neo_dark_color", "color")));
                        confirm.setBackground(drawable1);
                        confirm.setOnClickListener(null);
                    }
                }
            }
        );

        //返回
        backView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The login layout replaces this one through LoginNEO, and the flag is
                        // cleared so callers of isSignUp() see that sign-up is no longer showing.
                        LoginNEO.getInstance().setLoginNEO(act, mResourceUtil);
                        isSignUp = false;
                    }
                }
        );
    }

    /**
     * Runs the timer setup on the UI thread, because a CountDownTimer created there delivers its
     * callbacks on that thread's Looper.
     */
    private void countStart(Activity act) {
        act.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Counts down 120000 ms in 1000 ms steps; each tick shows the whole
                        // seconds left, for example 119999 ms / 1000 = "119", and keeps the resend
                        // control disabled until onFinish re-enables it.
                        CountDownTimer count = new CountDownTimer(120000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                String refreshText = ResourceUtil.getInstance(act).getString("ema_refreshcode");
                                act.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // This writes to the reCode field, which belongs to
                                                // the most recent sign-up layout, so a countdown
                                                // started earlier updates whichever view is current;
                                                // any exception here is only logged.
                                                reCode.setEnabled(false);
                                                reCode.setText(millisUntilFinished / 1000 + "");
                                            } catch (Exception e) {
                                                EMALog.e("Exception:" + e.getLocalizedMessage());
                                            }
                                        }
                                    }
                                );
                            }

                            @Override
                            public void onFinish() {
                                String refreshText = ResourceUtil.getInstance(act).getString("ema_refreshcode");
                                act.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                reCode.setEnabled(true);
                                                // Once the countdown ends, the control is enabled
                                                // again and shows the refresh string instead of a
                                                // number.
                                                reCode.setText(refreshText);
                                            } catch (Exception e) {
                                                EMALog.e("Exception:" + e.getLocalizedMessage());
                                            }
                                        }
                                    }
                                );
                            }
                        };
                        count.start();
                    }
                }
        );
    }

    /**
     * Posts through mAct rather than the act parameter. With verification off, the fetched bitmap
     * is shown in the image-code view; with it on, only the resend control is revealed, and the
     * code input becomes visible in both cases.
     */
    public void setLayout(Activity act, Bitmap bitmap) {
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (! InitManager.getInstance().isOpenRegVerification()) {
                    codeView.setImageBitmap(bitmap);
                    codeView.setVisibility(View.VISIBLE);
                } else {
                    reCode.setVisibility(View.VISIBLE);
                }
                verifyCode.setVisibility(View.VISIBLE);
            }
        });
    }

    public boolean isSignUp() {
        return isSignUp;
    }

    /**
     * Lets outside code override the flag without touching the layout; it does not change what is
     * on screen.
     */
    public void setSignUp(boolean signUp) {
        isSignUp = signUp;
    }

    /**
     * 检查是否勾选隐私
     * @return true 已勾选
     */
    private boolean checkPrivacy() {
        // When unconsented, the checkbox and all four terms texts are shaken to draw attention.
        // The return value rereads the box, so a checked box returns true with no animation.
        if (!checkBox.isChecked()) {
            EMAUtil.shakeView(checkBox);
            EMAUtil.shakeView(checkText1);
            EMAUtil.shakeView(checkText2);
            EMAUtil.shakeView(checkText3);
            EMAUtil.shakeView(checkText4);
        }
        return checkBox.isChecked();
    }
}
