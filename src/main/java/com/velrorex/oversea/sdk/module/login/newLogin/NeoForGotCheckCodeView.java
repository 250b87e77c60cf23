/*
 * Shows a non-cancelable dialog for entering a six-character verification code, one character per
 * EditText, and submits it once every box holds text. showView must run first: it builds the
 * dialog, binds the boxes, the countdown label and the listeners, and starts a 60-second
 * countdown. The countdown timer field also works as a lock: while it is non-null, resendCode
 * returns at once, and only the timer's onFinish clears it. NeoForGotView's shared instance makes
 * the network calls for both checking and resending. All state lives in one instance from
 * getInstance, so a later showView replaces the dialog and boxes of the earlier one.
 */
package com.velrorex.oversea.sdk.module.login.newLogin;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.callback.BaseResultCallBack;
import com.velrorex.oversea.sdk.callback.HttpCallback;
import com.velrorex.oversea.sdk.callback.HttpCallback2;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.view.NeoImgCodeDialog;

public class NeoForGotCheckCodeView {
    /**
     * The current dialog; showView dismisses any earlier one before replacing it, and the
     * listeners dismiss whatever this field holds when they run.
     */
    Dialog dialog;
    ResourceUtil mResourceUtil;
    TextView countdownText;
    /**
     * Set by each showView call and forwarded unchanged to getRoleHttp when the code is complete.
     */
    int type;
    /**
     * The six one-character boxes, chained in order from et1 to et6: input moves focus forward and
     * delete on an empty box moves it back.
     */
    private EditText et1, et2, et3, et4, et5, et6;
    private CountDownTimer phoneCountDownTimer;//点击计时器
    Activity act;
    private static NeoForGotCheckCodeView neoView;

    private NeoForGotCheckCodeView() {

    }

    public static NeoForGotCheckCodeView getInstance() {
        if (neoView == null) {
            neoView = new NeoForGotCheckCodeView();
        }
        return neoView;
    }

    public void showView(Activity act, String account, int type) {
        this.type = type;
        if(dialog!=null){
            dialog.dismiss();
        }
        dialog = new Dialog(act);
        // Not cancelable, so back presses and outside taps do not close it; ivBack, a check result
        // of "0" and the next showView call dismiss it.
        dialog.setCancelable(false);
        this.act = act;
        mResourceUtil = ResourceUtil.getInstance(act);
        dialog.setContentView(mResourceUtil.getLayoutId("ema_forgot_check_code"));
        TextView tvTitle = dialog.findViewById(mResourceUtil.getIdentifier("tvTitle", "id"));
        tvTitle.setText(account);


        ImageView ivBack = dialog.findViewById(mResourceUtil.getIdentifier("ivBack", "id"));

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        et1 = dialog.findViewById(mResourceUtil.getIdentifier("editText1", "id"));
        et2 = dialog.findViewById(mResourceUtil.getIdentifier("editText2", "id"));
        et3 = dialog.findViewById(mResourceUtil.getIdentifier("editText3", "id"));
        et4 = dialog.findViewById(mResourceUtil.getIdentifier("editText4", "id"));
        et5 = dialog.findViewById(mResourceUtil.getIdentifier("editText5", "id"));
        et6 = dialog.findViewById(mResourceUtil.getIdentifier("editText6", "id"));

        et1.requestFocus();

        countdownText = dialog.findViewById(mResourceUtil.getIdentifier("doajishi", "id"));

        countdownText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap is dropped when EMAUtil.onCheck returns true for this key; otherwise
                // resendCode decides, and it also returns at once while a countdown is running.
                if(EMAUtil.onCheck("doajishi",act,false)){
                    return;
                }
                resendCode(NeoForGotCheckCodeView.this.act, type);
            }
        });

        // Starting at 60 seconds means a new dialog cannot request another code until this timer
        // finishes and clears the field.
        startCount(60);



        Button btnSubmit = dialog.findViewById(mResourceUtil.getIdentifier("btnSubmit", "id"));
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // On any dismissal, cancelCountDown swaps a running countdown for a 3-second one; if no
        // timer is running, nothing changes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                cancelCountDown();
            }
        });

        et1.addTextChangedListener(createTextWatcher(et1, et2));
        et2.addTextChangedListener(createTextWatcher(et2, et3));
        et3.addTextChangedListener(createTextWatcher(et3, et4));
        et4.addTextChangedListener(createTextWatcher(et4, et5));
        et5.addTextChangedListener(createTextWatcher(et5, et6));
        et6.addTextChangedListener(createTextWatcher(et6, null));

        et1.setOnKeyListener(((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (et1.getText().length() == 0) {
                } else {
                }
            }
            return false;
        }));

        // Delete on an empty box moves focus back one box and consumes the key; on a non-empty box
        // it returns false, so the EditText deletes as usual. For example, with et3 focused and
        // empty, delete focuses et2.
        et2.setOnKeyListener(((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (et2.getText().length() == 0) {
                    et1.requestFocus();
                    return true;
                }
            }
            return false;
        }));

        et3.setOnKeyListener(((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (et3.getText().length() == 0) {
                    et2.requestFocus();
                    return true;
                }
            }
            return false;
        }));

        et4.setOnKeyListener(((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (et4.getText().length() == 0) {
                    et3.requestFocus();
                    return true;
                }
            }
            return false;
        }));

        et5.setOnKeyListener(((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (et5.getText().length() == 0) {
                    et4.requestFocus();
                    return true;
                }
            }
            return false;
        }));

        et6.setOnKeyListener(((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (et6.getText().length() == 0) {
                    et5.requestFocus();
                    return true;
                }
            }
            return false;
        }));
        dialog.show();


    }


    /**
     * After a change that leaves exactly one character, focus moves to nextEditText, which is null
     * for the last box. After every change, it also checks whether all six boxes have text and, if
     * so, sends the joined code.
     */
    private TextWatcher createTextWatcher(EditText currentEditText, EditText nextEditText) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Two characters in one box give length 2, so focus stays where it is.
                if (s.length() == 1) {
                    if (nextEditText != null) {
                        nextEditText.requestFocus();
                    }
                }

                // 检查所有字段是否已填满
                if (isAllFieldsFilled()) {
                    EMALog.i("InputCheck 输入完毕");
                    // Each change that leaves all six boxes filled sends one request. For example,
                    // typing the last digit into et6 sends the six characters joined from et1
                    // through et6.
                    NeoForGotView.getInstance().getRoleHttp(act, type, getAllFieldsAsString(), new HttpCallback<String>() {
                        @Override
                        public void callback(String result) {
                            // A result of "0" dismisses the dialog and clears the boxes at once.
                            // Any result also schedules another clear 1000 ms later, so a rejected
                            // code empties the boxes after one second for a new try.
                            if (result.equals("0")) {
                                dialog.dismiss();
                                clearAllFields();
                            }
                            ThreadUtil.runPostDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    clearAllFields();
                                }
                            }, 1000L);
                        }
                    });
                }
            }
        };
    }

    /**
     * Setting each box to empty text fires the watchers, but the all-filled check then fails, so
     * clearing never sends a request.
     */
    public void clearAllFields() {
        et1.setText("");
        et2.setText("");
        et3.setText("");
        et4.setText("");
        et5.setText("");
        et6.setText("");
    }

    /**
     * Joins the boxes in order with no separator; an empty box adds nothing, so the result is
     * shorter than six characters if some box is empty.
     */
    public String getAllFieldsAsString() {
        String text1 = et1.getText().toString();
        String text2 = et2.getText().toString();
        String text3 = et3.getText().toString();
        String text4 = et4.getText().toString();
        String text5 = et5.getText().toString();
        String text6 = et6.getText().toString();
        return text1 + text2 + text3 + text4 + text5 + text6;
    }

    /**
     * True only when each of the six boxes holds at least one character.
     */
    private boolean isAllFieldsFilled() {
        return !et1.getText().toString().isEmpty() &&
                !et2.getText().toString().isEmpty() &&
                !et3.getText().toString().isEmpty() &&
                !et4.getText().toString().isEmpty() &&
                !et5.getText().toString().isEmpty() &&
                !et6.getText().toString().isEmpty();
    }

    public void startCount(int count) {
        // Runs for count seconds with one tick per second, e.g. 60 gives 60000 ms and the label
        // counts down from about 60. A timer still running is stopped first, so only this one
        // can finish and open resend.
        if (phoneCountDownTimer != null) phoneCountDownTimer.cancel();
        phoneCountDownTimer = new CountDownTimer(count * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick greys the label and shows the remaining whole seconds; the division
                // truncates, so 4500 ms shows 4.
                countdownText.setBackground(EMAUtil.createRectangleDrawable(Color.parseColor("#8d8d8d"), Color.parseColor("#8d8d8d"), 0, 20f));
                countdownText.setText(mResourceUtil.getString("ema_getbindcode") + "(" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
                // When the timer finishes, the label turns blue and loses the seconds suffix,
                // which signals that a new code can be requested.
                countdownText.setBackground(EMAUtil.createRectangleDrawable(Color.parseColor("#1D9BF0"), Color.parseColor("#1D9BF0"), 0, 20f));
                countdownText.setText(mResourceUtil.getString("ema_getbindcode"));
                // Resetting to null is what lets resendCode send again. While the field is
                // set, resend returns early.
                phoneCountDownTimer = null;
            }
        }.start();

    }

    /**
     * Only acts while a timer is running: it stops that timer and starts a 3-second one through
     * startCount. This keeps phoneCountDownTimer non-null, so resend stays blocked until the short
     * timer's onFinish clears it.
     */
    public void cancelCountDown() {
        if (phoneCountDownTimer != null) {
            phoneCountDownTimer.cancel();
            startCount(3);
        }
    }

    /**
     * 重新发送验证码（需先通过人机验证）
     */
    private void resendCode(Activity activity, int type) {
        if (phoneCountDownTimer != null) {
            return;
        }
        // getCaptchaMethod picks the check. True requests a Cloudflare token and sends it with an
        // empty image code; false opens NeoImgCodeDialog and sends the typed image code instead.
        if (InitManager.getInstance().getCaptchaMethod()) {
            LoginView.getInstance().getCloudflareToken(act, new BaseResultCallBack() {
                @Override
                public void didSuccess(String token) {
                    NeoForGotView.getInstance().sendCodeHttps(activity, type, "", new HttpCallback2<String>() {
                        @Override
                        public void callback(int code, String result) {
                            // Success restarts the 60-second lock; any other code shows the
                            // returned text as a toast and leaves the lock clear.
                            if(code == 0) {
                                startCount(60);
                            } else {
                                ToastHelper.toast(act,result);
                            }
                        }
                    }, token);
                }

                @Override
                public void didFail(int error, String msg) {
                    ToastHelper.toast(act, msg);
                }
            });
        } else {
            NeoImgCodeDialog dialog = new NeoImgCodeDialog(activity);
            dialog.setClick(new NeoImgCodeDialog.ImgCallBack() {
                @Override
                public void callBack(String imgCode) {
                    // This guard can drop a submit from the image dialog before any request is
                    // made.
                    if (EMAUtil.onCheck("NeoForGot", activity, false)) {
                        return;
                    }
                    NeoForGotView.getInstance().sendCodeHttps(activity, type, imgCode, new HttpCallback2<String>() {
                        @Override
                        public void callback(int code, String imgBase64) {
                            // Code 0 closes the image dialog and restarts the 60-second countdown.
                            // Code 127 passes the returned text to refreshBitmap, so the dialog
                            // stays open with a new image, and any exception it throws is only
                            // printed. Other codes change nothing here.
                            if(code == 0){
                                dialog.dismiss();
                                startCount(60);
                            } else if (code == 127) {//图形验证码
                                try {
                                    dialog.refreshBitmap(imgBase64);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            });
            dialog.show();
        }
    }

}
