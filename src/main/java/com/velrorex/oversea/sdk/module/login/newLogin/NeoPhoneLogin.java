/*
 * Builds a phone-number login screen on a given Activity and wires its controls: a country-code
 * field, a phone field, an SMS-code button with a resend countdown, an optional password field, a
 * terms checkbox and links. A single shared instance keeps the views found by setPhoneLogin in
 * fields, so countStart, checkPrivacy and the mode toggle act on the screen built most recently,
 * and setPhoneLogin must run before any of them. Login goes to LoginView.loginVerify with the
 * country code put in front of the number. Code requests go through NeoImgCodeDialog, either
 * directly with a captcha token or through its image-code dialog. The static changePhoneCode lets
 * other code write a new country code into the field.
 */
package com.velrorex.oversea.sdk.module.login.newLogin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.Country;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.callback.BaseResultCallBack;
import com.velrorex.oversea.sdk.callback.HttpCallback2;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.login.PhoneCodeListManager;
import com.velrorex.oversea.sdk.module.view.CodeListActivity;
import com.velrorex.oversea.sdk.module.view.EMADialog;
import com.velrorex.oversea.sdk.module.view.NeoImgCodeDialog;

public class NeoPhoneLogin {
    /**
     * View fields are bound by setPhoneLogin and its helpers; they stay null until the first call
     * and are replaced on each later call.
     */
    EditText phone, verifyCode, passWordEd;
    ImageButton showPassWord;
    CheckBox checkBox;
    Button confirm, codeView;
    /**
     * Static so the static changePhoneCode can reach it without an instance. It holds the view
     * from the most recent setPhoneLogin call and is null before the first one.
     */
    static TextView phoneCode;
    TextView checkText1, checkText2, checkText3, checkText4;
    /**
     * The running resend timer, kept so that a new code request can cancel the old one.
     */
    CountDownTimer count;
    /**
     * Length of the resend wait in seconds; countStart multiplies it by 1000, so 120 gives a
     * 120000 ms timer.
     */
    int mTime = 120;
    Activity mAct;
    /**
     * True while password mode is shown and false in SMS-code mode; loginClick reads it to choose
     * the login path, and setCheckPhone resets it to false each time the screen is built.
     */
    boolean[] isPassWord=new boolean[]{false};
    private static NeoPhoneLogin phoneLogin;

    private NeoPhoneLogin() {
    }

    /**
     * Creates the instance lazily; synchronized so that threads calling at the same time all get
     * the same object.
     */
    public synchronized static NeoPhoneLogin getInstance() {
        if (phoneLogin == null) {
            phoneLogin = new NeoPhoneLogin();
        }
        return phoneLogin;
    }

    /**
     * Must be called each time the screen is shown, because every field then points at the views
     * of this new layout. The steps run in order: bind views, fill the code field, attach
     * listeners, then the user-center, password and mode helpers.
     */
    public void setPhoneLogin(final Activity act, final ResourceUtil mResourceUtil) {
        mAct = act;
        int layoutId = mResourceUtil.getLayoutId("ema_phone_login");
        // setContentView replaces whatever the activity showed before, so every findViewById below
        // resolves against this layout.
        act.setContentView(layoutId);

        int term1 = mResourceUtil.getIdentifier("terms_text1", "id");
        int term2 = mResourceUtil.getIdentifier("terms_text2", "id");
        int term3 = mResourceUtil.getIdentifier("terms_text3", "id");
        int term4 = mResourceUtil.getIdentifier("terms_text4", "id");
        checkText1 = act.findViewById(term1);
        checkText2 = act.findViewById(term2);
        checkText3 = act.findViewById(term3);
        checkText4 = act.findViewById(term4);

        int checkId = mResourceUtil.getIdentifier("checkBox", "id");
        checkBox = act.findViewById(checkId);

        int confirmId = mResourceUtil.getIdentifier("confirm", "id");
        confirm = act.findViewById(confirmId);


        int phoneCodeId = mResourceUtil.getIdentifier("phone_code", "id");
        phoneCode = act.findViewById(phoneCodeId);

        int phoneid = mResourceUtil.getIdentifier("sign_phone", "id");
        phone = act.findViewById(phoneid);

        int toEmailId = mResourceUtil.getIdentifier("to_email", "id");
        TextView toEmail = act.findViewById(toEmailId);
        // Forced left-to-right so the link text keeps its order in right-to-left locales.
        toEmail.setTextDirection(View.TEXT_DIRECTION_LTR);

        if (PhoneCodeListManager.getInstance().isOk()){
            // phoneCode is already bound above, so this call fills the field instead of hitting
            // the exception that changePhoneCode swallows.
            changePhoneCode(PhoneCodeListManager.getInstance().getDefaultPhoneData());
        } else {
            // The country list is not ready yet, so the field keeps its layout text until
            // changePhoneCode is called later.
            PhoneCodeListManager.getInstance().callPhoneCodeList(act);
        }


        // Only opens the country list; it is changePhoneCode that writes a new code into this
        // field.
        phoneCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent countryCode = new Intent(act, CodeListActivity.class);
                act.startActivity(countryCode);
            }
        });
        toEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Rebuilds the activity content as the email login screen, so the views held here
                // no longer appear on screen.
                LoginView.getInstance().setLoginView(act, mResourceUtil);

            }
        });

        int signcode = mResourceUtil.getIdentifier("signverify_code", "id");
        verifyCode = act.findViewById(signcode);

        int getcode = mResourceUtil.getIdentifier("signcode_view", "id");
        codeView = act.findViewById(getcode);
        // A code request passes three gates in order: the terms box must be ticked,
        // EMAUtil.onCheck must return false, and the phone field must not be empty.
        codeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!checkPrivacy()) {
                    return;
                }

                // A true result stops the request with no toast from this method.
                if (EMAUtil.onCheck("send-message", act, false)) {
                    return;
                }

                EMALog.i("setPhoneRefresh get phoneId");
                // Inner spaces are removed as well as outer ones, e.g. "7700 900 123" becomes
                // "7700900123".
                final String phoneId = phone.getText().toString().trim().replaceAll(" ", "");
                EMALog.i("setPhoneRefresh get phoneId:" + phoneId);
                // The field text is written as " +<code>" by changePhoneCode, so trimming and
                // dropping "+" leaves only the digits, e.g. " +44" becomes "44".
                final String phoneCodeStr = phoneCode.getText().toString().trim().replace("+", "");
                if (TextUtils.isEmpty(phoneId)) {
                    ToastHelper.toast(act, mResourceUtil.getString("Neo_EMPTY_PHONE"));
                    return;
                }
                // The captcha setting picks the flow: a token from LoginView sent straight to
                // phoneCodeHttp, or the image-code dialog.
                if (InitManager.getInstance().getCaptchaMethod()){
                    LoginView.getInstance().getCloudflareToken(act, new BaseResultCallBack() {
                        @Override
                        public void didSuccess(String token) {
                            // The countdown starts whatever code and message the request returns,
                            // because the callback ignores both.
                            NeoImgCodeDialog.phoneCodeHttp(act, phoneId, phoneCodeStr, "", new HttpCallback2<String>() {
                                @Override
                                public void callback(int code, String message) {
                                    countStart(act);
                                }
                            }, token);
                        }
                        @Override
                        public void didFail(int error, String msg) {
                            // A token failure only shows its message; no request is sent and no
                            // countdown starts.
                            ToastHelper.toast(act, msg);
                        }
                    });
                } else {
                    NeoImgCodeDialog dialog = new NeoImgCodeDialog(act);
                    // The number and bare country code are handed over separately; the dialog's
                    // callback is what starts the countdown.
                    dialog.setVerifyContent(1, phoneId, phoneCodeStr);
                    dialog.setClick(new NeoImgCodeDialog.ImgCallBack() {
                        @Override
                        public void callBack(String s) {
                            countStart(act);
                        }
                    });

                    dialog.show();
                }
            }
        });

        // Shows the terms page in an EMADialog, posted to the UI thread.
        checkText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EMALog.i("#############show terms###########");
                ThreadUtil.runInUiThread(new Runnable() {
                    @Override
                    public void run() {

                        WebView webView = new WebView(act);
                        webView.destroy();

                        EMADialog dialog = new EMADialog(act, CheckUrl.terms(act), false);
                        dialog.show();
                    }


                });


            }
        });
        // Same as the terms link but loads the privacy URL.
        checkText4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EMALog.i("#############show privacy###########");
                ThreadUtil.runInUiThread(new Runnable() {
                    @Override
                    public void run() {

                        WebView webView = new WebView(act);
                        webView.destroy();

                        EMADialog dialog = new EMADialog(act, CheckUrl.privacy(act), false);
                        dialog.show();
                    }


                });

            }
        });


        // The confirm button starts dark with no click listener. loginClick is attached only while the
        // checkbox is ticked, so confirm does nothing until the terms are accepted.
        GradientDrawable myGrad = new GradientDrawable();
        // GradientDrawable takes the radius in pixels, so the corner size changes with screen
        // density.
        myGrad.setCornerRadius(12);
        myGrad.setColor(act.getColor(ResourceUtil.getInstance(act).getIdentifier("neo_dark_color", "color")));
        confirm.setBackground(myGrad);

        // Checks in order: phone, country code, then either password or SMS code. The account sent
        // is code plus number, e.g. "44" + "7700900123" gives "447700900123". Empty phone, code or
        // password all show ema_account_null; an empty SMS code shows ema_code_null.
        View.OnClickListener loginClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phoneId = phone.getText().toString().trim().replaceAll(" ", "");
                EMALog.i("setPhoneRefresh get phoneId:" + phoneId);
                final String phoneCodeStr = phoneCode.getText().toString().trim().replace("+", "");
                if (TextUtils.isEmpty(phoneId)) {
                    ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_account_null"));
                    return;
                }
                if (TextUtils.isEmpty(phoneCodeStr)) {
                    ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_account_null"));
                    return;
                }
                if (isPassWord[0]) {
                    final String psw = passWordEd.getText().toString().trim().replaceAll(" ", "");
                    if (TextUtils.isEmpty(psw)) {
                        ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_account_null"));
                        return;
                    }
                    // Password login passes the password and "0" in the code slot.
                    LoginView.getInstance().loginVerify(phoneCodeStr + phoneId, psw,
                            "12", "", CheckUrl.checkLogin(), phoneCodeStr, "0", "");
                } else {

                    String code = verifyCode.getText().toString().trim().replaceAll(" ", "");
                    if (TextUtils.isEmpty(code)) {
                        ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_code_null"));
                        return;
                    }
                    // SMS login passes an empty password and the entered code.
                    LoginView.getInstance().loginVerify(phoneCodeStr + phoneId, "",
                            "12", "", CheckUrl.checkLogin(), phoneCodeStr, code, "");
                }

            }
        };

        // Ticking attaches loginClick and the normal button style; unticking restores the dark
        // look and removes the listener, so confirm ignores taps again.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {


                if (isChecked) {
                    confirm.setBackground(act.getResources().getDrawable(mResourceUtil.getIdentifier("button_styles", "drawable")));
                    confirm.setOnClickListener(loginClick);
                } else {
                    GradientDrawable myGrad = new GradientDrawable();
                    myGrad.setCornerRadius(12);
                    myGrad.setColor(act.getColor(ResourceUtil.getInstance(act).getIdentifier("neo_dark_color", "color")));
                    confirm.setBackground(myGrad);
                    confirm.setOnClickListener(null);
                }
            }
        });
        setUserCenter(mAct, mResourceUtil);

        setPassWord(mAct, mResourceUtil);
        setCheckPhone(mAct, mResourceUtil);
    }

    /**
     * Timer creation is posted to the UI thread because the HTTP and dialog callbacks may call
     * from elsewhere; a CountDownTimer sends its callbacks through the looper of the thread that
     * created it.
     */
    private void countStart(final Activity act) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A timer of an earlier request is stopped first, so only this one re-enables the
                // button.
                if (count != null) count.cancel();
                // Ticks every 1000 ms; each tick shows the whole seconds left, e.g. 119500 ms
                // remaining shows "119".
                count = new CountDownTimer(mTime * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        ResourceUtil.getInstance(act).getString("ema_refreshcode");
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The button stays disabled for the whole countdown, so no
                                    // second request can be made until onFinish.
                                    codeView.setEnabled(false);
                                    codeView.setText(millisUntilFinished / 1000 + "");
                                } catch (Exception e) {
                                    EMALog.e("Exception:" + e.getLocalizedMessage());
                                }
                            }
                        });
                    }

                    @Override
                    public void onFinish() {
                        String refreshText = ResourceUtil.getInstance(act).getString("ema_refreshcode");
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The finish step enables the button again and puts back the
                                    // resend label.
                                    codeView.setEnabled(true);
                                    codeView.setText(refreshText);
                                } catch (Exception e) {
                                    EMALog.e("Exception:" + e.getLocalizedMessage());
                                }
                            }
                        });

                    }

                }.start();

            }
        });
    }

    /**
     * The " +" prefix is stripped again by the click handlers, so only the numeric code matters.
     * Any exception, such as a null field before setPhoneLogin, is logged and ignored.
     */
    public static void changePhoneCode(Country data) {
        try {
            phoneCode.setText(" +" + data.getCode());
        } catch (Exception e) {
            EMALog.i("Exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * Shakes the checkbox and all four term texts when the box is unticked, then returns the
     * ticked state. Only the code button calls it; confirm is blocked by having no listener
     * instead.
     */
    private boolean checkPrivacy() {
        if (checkBox.isChecked() == false) {
            EMAUtil.shakeView(checkBox);
            EMAUtil.shakeView(checkText1);
            EMAUtil.shakeView(checkText2);
            EMAUtil.shakeView(checkText3);
            EMAUtil.shakeView(checkText4);
        }
        return checkBox.isChecked();
    }

    /**
     * Opens a fixed web page outside the app through ACTION_VIEW; FLAG_ACTIVITY_NEW_TASK starts it
     * as a separate task.
     */
    private void setUserCenter(final Activity act, final ResourceUtil util) {
        int userCenterId = util.getIdentifier("user_center", "id");
        TextView usCenter = act.findViewById(userCenterId);
        usCenter.setTextDirection(View.TEXT_DIRECTION_LTR);
        usCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent web = new Intent(Intent.ACTION_VIEW);
                web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                web.setData(Uri.parse("https://accounts.example/"));
                act.startActivity(web);
            }
        });
    }

    private int hight = 37;
    private int buttonW = 260;

    /**
     * Binds the password field; in right-to-left layouts it aligns text to the view start,
     * otherwise it forces left-to-right direction.
     */
    private void setPassWord(Activity activity, ResourceUtil util) {

        int passwordId = util.getIdentifier("neo_password", "id");
        passWordEd = activity.findViewById(passwordId);
        if (EMAUtil.isRtl(passWordEd.getContext())) {
            passWordEd.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        } else {
            passWordEd.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        setShowPassWord(activity, util);
    }

    /**
     * The field starts masked, and each tap on the eye button flips masking and icon. isShow is a
     * one-element array because the anonymous listener cannot reassign a captured local.
     */
    private void setShowPassWord(final Activity act, final ResourceUtil mResourceUtil) {
        int showPasswordId = mResourceUtil.getIdentifier("show_view", "id");
        showPassWord = act.findViewById(showPasswordId);
        passWordEd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        boolean[] isShow = new boolean[]{false};


        showPassWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShow[0]) {
                    isShow[0] = false;
                    showPassWord.setBackgroundResource(mResourceUtil.getIdentifier("show_view_off",
                            "drawable"));
                    passWordEd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    isShow[0] = true;
                    showPassWord.setBackgroundResource(mResourceUtil.getIdentifier("show_view",
                            "drawable"));
                    passWordEd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });


        //隐藏
        passWordEd.setVisibility(View.GONE);
        // Both password views start hidden to match the SMS mode that setCheckPhone sets right
        // after.
        showPassWord.setVisibility(View.GONE);

    }
    /**
     * Toggles between SMS-code and password login. It swaps which inputs are visible and sets the
     * label to name the other mode, the one a tap would switch to.
     */
    private void setCheckPhone(final Activity activity, final ResourceUtil mResourceUtil) {
        int checkLogin = mResourceUtil.getIdentifier("check_login", "id");
        final TextView check = activity.findViewById(checkLogin);
        check.setTextDirection(View.TEXT_DIRECTION_LTR);
        EMAUtil.setOnTouch(check);
        // Reset on every build because the shared instance would otherwise carry password mode
        // over while the new layout shows the SMS inputs.
        isPassWord[0] = false;
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPassWord[0]) {

                    // Back to SMS mode: the code inputs return and the password views are hidden
                    // again.
                    codeView.setVisibility(View.VISIBLE);
                    verifyCode.setVisibility(View.VISIBLE);
                    passWordEd.setVisibility(View.GONE);
                    showPassWord.setVisibility(View.GONE);
                    isPassWord[0] = false;
                    check.setText(ResourceUtil.getInstance(mAct).getString("Neo_User_PassWord_Login"));

                } else {

                    // Into password mode: the code button and code field are hidden, so loginClick
                    // now reads only the password.
                    codeView.setVisibility(View.GONE);
                    verifyCode.setVisibility(View.GONE);

                    passWordEd.setVisibility(View.VISIBLE);
                    showPassWord.setVisibility(View.VISIBLE);
                    isPassWord[0] = true;
                    check.setText(ResourceUtil.getInstance(mAct).getString("Neo_User_SMS_Login"));

                }
            }
        });
    }
}
