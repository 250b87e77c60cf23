/*
 * Shows a dialog that cannot be cancelled, where the user enters a new password, confirms it and
 * submits it to the server. showView stores the account, code, token and mode on the shared
 * instance, builds new views, and wires the visibility toggles, an input filter, a strength meter
 * and the submit button. Typing in the first field runs getPasswordStrength and repaints a
 * three-block indicator through setPasswordStrength, which needs initPasswordStrength to have
 * created those blocks first. When the fields match and isSetting is false, rePassWordHttp posts a
 * signed form on a worker thread. On code 0 it closes the dialog and opens the login view.
 */
package com.velrorex.oversea.sdk.module.login.newLogin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.ProgressUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.config.SdkConfig;

import java.util.HashMap;

import org.json.JSONObject;

public class NeoForGotRePassView {
    Dialog dialog;
    ResourceUtil mResourceUtil;
    /**
     * One shared instance: every showView call overwrites the fields below, so handlers read the
     * account, code and token passed by the most recent call.
     */
    private static NeoForGotRePassView neoView = null;
    Activity act;
    private ImageButton togglePassword;
    private ImageButton toggleConfirm;
    private TextView enoughText;
    private TextView mediumText;
    private TextView strongText;
    /**
     * Horizontal container that receives three equal-weight blocks from addColorBlock;
     * setColorBlocks reads its children at indexes 0 to 2 directly.
     */
    private LinearLayout colorIndicator;
    private EditText password_edit1;
    private EditText password_edit2;
    private String token;
    private String account;
    private String sendCode;
    private Button btn_re_pass;
    private boolean isSetting = false;
    private NeoOKCallBack mOkCallBack;

    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static NeoForGotRePassView getInstance() {
        if (neoView == null) {
            neoView = new NeoForGotRePassView();
        }
        return neoView;
    }

    private NeoForGotRePassView() {
    }


    /**
     * Builds a new dialog on every call. If isSetting is true, submit sends token; otherwise it
     * sends sendCode. Empty editTitle or prompt keeps the layout's own text.
     */
    public void showView(final Activity act, String account, String sendCode, String token, String editTitle, String prompt, boolean isSetting, NeoOKCallBack mOkCallBack) {
        this.mOkCallBack = mOkCallBack;
        this.account = account;
        this.token = token;
        this.sendCode = sendCode;
        this.isSetting = isSetting;
        // Dismisses a dialog left from an earlier call before the field is replaced, so only the
        // newest one stays on screen.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new Dialog(act);
        // Back presses and outside touches do not close it; the ivBack listener below is the way
        // out.
        dialog.setCancelable(false);
        this.act = act;
        mResourceUtil = ResourceUtil.getInstance(act);
        // Every view lookup below depends on this layout, with resource ids resolved by name at
        // runtime through ResourceUtil.
        dialog.setContentView(mResourceUtil.getLayoutId("ema_forgot_input"));
        int ivBack = mResourceUtil.getIdentifier("ivBack", "id");
        dialog.findViewById(ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView tvTitle = dialog.findViewById(mResourceUtil.getIdentifier("tvTitle", "id"));
        if (!TextUtils.isEmpty(editTitle)) {
            tvTitle.setText(editTitle);
        }

        TextView tvPrompt = dialog.findViewById(mResourceUtil.getIdentifier("tvPrompt", "id"));
        if (!TextUtils.isEmpty(prompt)) {
            tvPrompt.setText(prompt);
        }

        password_edit1 = dialog.findViewById(mResourceUtil.getIdentifier("etPassword", "id"));
        password_edit2 = dialog.findViewById(mResourceUtil.getIdentifier("etConfirm", "id"));
        password_edit1.setSingleLine();
        password_edit2.setSingleLine();
        btn_re_pass = dialog.findViewById(mResourceUtil.getIdentifier("btnSubmit", "id"));
        togglePassword = dialog.findViewById(mResourceUtil.getIdentifier("btnTogglePwd", "id"));
        toggleConfirm = dialog.findViewById(mResourceUtil.getIdentifier("btnToggleConfirm", "id"));
        password_edit1.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password_edit2.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // Single-element arrays let the anonymous listeners flip the flag, because captured locals
        // must be effectively final; false matches the masked state set just above.
        final boolean[] isShow = {false};
        togglePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShow[0]) {
                    isShow[0] = false;
                    togglePassword.setBackgroundResource(mResourceUtil.getIdentifier("show_view_off", "drawable"));
                    password_edit1.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    isShow[0] = true;
                    togglePassword.setBackgroundResource(mResourceUtil.getIdentifier("show_view", "drawable"));
                    password_edit1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });

        final boolean[] isShow2 = {false};
        toggleConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShow2[0]) {
                    isShow2[0] = false;
                    toggleConfirm.setBackgroundResource(mResourceUtil.getIdentifier("show_view_off", "drawable"));
                    password_edit2.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    isShow2[0] = true;
                    toggleConfirm.setBackgroundResource(mResourceUtil.getIdentifier("show_view", "drawable"));
                    password_edit2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });

        // Accepts an insertion only if every character is an ASCII letter, a digit or one of @ # _
        // - . and otherwise replaces the whole chunk with an empty string, so pasting "ab c"
        // inserts nothing.
        InputFilter stringFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.toString().matches("[A-Za-z0-9@#_\\-\\.]*")) {
                    return null;
                }
                return "";
            }
        };
        // The filter and the 20-character cap apply to the first field only; 20 matches the upper
        // bound checked in getPasswordStrength.
        password_edit1.setFilters(new InputFilter[]{stringFilter, new InputFilter.LengthFilter(20)});

        password_edit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Recomputed on every change: below 8 characters the score is -1, which
                // setPasswordStrength paints all grey.
                String password = s.toString();
                int strength = getPasswordStrength(password); // 计算密码强度

                // The score is computed here and the repaint is queued through ThreadUtil;
                // strength is captured as an effectively final local.
                ThreadUtil.runInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPasswordStrength(strength);
                    }
                });

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btn_re_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = password_edit1.getText().toString();
                String confirm = password_edit2.getText().toString();
                EMALog.i("str1 length:" + password.length() + " , str2 length:" + confirm.length());
                // Two empty fields count as equal and are still submitted; the log records only
                // the lengths, not the text.
                if (password.equals(confirm)) {
                    if (NeoForGotRePassView.this.isSetting) {
                        setPassWordHttp(NeoForGotRePassView.this.act, account, token, password_edit1.getText().toString(), password_edit2.getText().toString());
                    } else {
                        rePassWordHttp(NeoForGotRePassView.this.act, account, sendCode, password_edit1.getText().toString(), password_edit2.getText().toString());
                    }
                } else {
                    ToastHelper.toast(NeoForGotRePassView.this.act, ResourceUtil.getInstance(NeoForGotRePassView.this.act).getString("Neo_password_error"));
                }
            }
        });

        // Must run after setContentView and after act is assigned, because it looks up the
        // indicator views in this dialog and reads strings through act.
        initPasswordStrength(dialog, mResourceUtil);
        dialog.show();
    }


    /**
     * Binds the meter's label and indicator views, fills the labels from string resources, and
     * adds three grey blocks so setColorBlocks has children to paint. The blocks are created with
     * this.dialog's context rather than the parameter's; from showView both are the same dialog.
     */
    public void initPasswordStrength(Dialog dialog, ResourceUtil mResourceUtil) {
        int color_indicatorId = mResourceUtil.getIdentifier("color_indicator", "id");
        int enough_textId = mResourceUtil.getIdentifier("enough_text", "id");
        int medium_textId = mResourceUtil.getIdentifier("medium_text", "id");
        int strong_textId = mResourceUtil.getIdentifier("strong_text", "id");
        colorIndicator = dialog.findViewById(color_indicatorId);
        enoughText = dialog.findViewById(enough_textId);
        mediumText = dialog.findViewById(medium_textId);
        strongText = dialog.findViewById(strong_textId);

        enoughText.setText(ResourceUtil.getInstance(act).getString("Neo_enough_text"));
        mediumText.setText(ResourceUtil.getInstance(act).getString("Neo_medium_text"));
        strongText.setText(ResourceUtil.getInstance(act).getString("Neo_strong_text"));

        // 初始化为灰色
        for (int i = 0; i < 3; i++) {
            addColorBlock(this.dialog.getContext(), Color.GRAY); // 默认灰色
        }
        setColorBlocks(Color.GRAY, Color.GRAY, Color.GRAY);
    }

    /**
     * Maps a level from getPasswordStrength to colours. At 0 the first block and the "enough"
     * label are red; 1 adds an orange second block and an orange "medium" label; 2 adds a green
     * third block and a green "strong" label. -1 or any other value resets everything to grey.
     * Only one label is coloured at a time.
     */
    public void setPasswordStrength(int level) {
        switch (level) {
            case 0:
                setColorBlocks(Color.RED, Color.GRAY, Color.GRAY);
                enoughText.setTextColor(Color.RED);
                mediumText.setTextColor(Color.GRAY);
                strongText.setTextColor(Color.GRAY);
                break;
            case 1:
                setColorBlocks(Color.RED, Color.parseColor("#FFA500"), Color.GRAY); // Orange
                enoughText.setTextColor(Color.GRAY);
                mediumText.setTextColor(Color.parseColor("#FFA500"));
                strongText.setTextColor(Color.GRAY);
                break;
            case 2:
                setColorBlocks(Color.RED, Color.parseColor("#FFA500"), Color.GREEN);
                enoughText.setTextColor(Color.GRAY);
                mediumText.setTextColor(Color.GRAY);
                strongText.setTextColor(Color.GREEN);
                break;
            default:
                setColorBlocks(Color.GRAY, Color.GRAY, Color.GRAY);
                enoughText.setTextColor(Color.GRAY);
                mediumText.setTextColor(Color.GRAY);
                strongText.setTextColor(Color.GRAY);
                break;
        }
    }

    /**
     * Rebuilds the outer blocks' drawables on each call so that the ends keep rounded corners,
     * while the middle block gets a plain colour. colorIndicator must already hold at least three
     * children.
     */
    private void setColorBlocks(int color1, int color2, int color3) {
        // 第一个色块（左端圆角）
        GradientDrawable block1 = new GradientDrawable();
        block1.setShape(GradientDrawable.RECTANGLE);
        block1.setColor(color1);
        // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the left corners are rounded, by 20 px.
        block1.setCornerRadii(new float[]{20, 20, 0, 0, 0, 0, 20, 20}); // 左端圆角
        colorIndicator.getChildAt(0).setBackground(block1);

        // 第二个色块（无圆角）
        colorIndicator.getChildAt(1).setBackgroundColor(color2);

        // 第三个色块（右端圆角）
        GradientDrawable block3 = new GradientDrawable();
        block3.setShape(GradientDrawable.RECTANGLE);
        block3.setColor(color3);
        // Same ordering as above: only the top-right and bottom-right corners are rounded.
        block3.setCornerRadii(new float[]{0, 0, 20, 20, 20, 20, 0, 0}); // 右端圆角
        colorIndicator.getChildAt(2).setBackground(block3);
    }

    private void addColorBlock(Context context, int color) {
        TextView block = new TextView(context);
        block.setBackgroundColor(color);
        // Width 0 with weight 1 splits the container evenly among the blocks.
        block.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        colorIndicator.addView(block);
    }


    /**
     * 检查密码强度
     *
     * @param password
     * @return -1: 长度不符合, 0: 红色, 1: 黄色, 2: 绿色
     */
    public int getPasswordStrength(String password) {
        // Adds one point for each character class found, plus one if no run of four identical
        // characters occurs, then maps 0–2 points to 0, 3–4 to 1 and 5 to 2. For example,
        // "Abcdefg1" has upper, lower and digit plus the run bonus, giving 4 points and returning
        // 1; "Abc@1234" scores 5 and returns 2.
        int length = password.length();

        // 检查长度是否在 8 到 20 之间
        if (length < 8 || length > 20) {
            return -1; // 密码长度不符合要求
        }

        boolean hasUpper = false;
        boolean hasLower = false;
        boolean hasDigit = false;
        boolean hasSpecial = false;
        boolean hasFourSameChars = false;

        // 检查密码包含的字符类型
        char lastChar = 0;
        // Length of the current run of identical characters; lastChar starts at 0, so an ordinary
        // first character starts a new run of 1.
        int sameCharCount = 1; // 同一字符的计数

        // The loop stops at the fourth identical character, so classes that appear after that
        // point are not counted: "aaaa1234" registers only lowercase, scores 1 and returns 0.
        for (char c : password.toCharArray()) {
            if (Character.isUpperCase(c)) {
                hasUpper = true;
            } else if (Character.isLowerCase(c)) {
                hasLower = true;
            } else if (Character.isDigit(c)) {
                hasDigit = true;
            } else {
                hasSpecial = true; // 其他都算特殊字符
            }

            // 检查是否有连续四个相同字符，出现即停止检查
            if (c == lastChar) {
                sameCharCount++;
                if (sameCharCount >= 4) {
                    hasFourSameChars = true;
                    break;
                }
            } else {
                sameCharCount = 1; // 重置计数器
                lastChar = c;
            }
        }

        // 计算强度
        int strength = 0;

        if (hasUpper) strength++;
        if (hasLower) strength++;
        if (hasDigit) strength++;
        if (hasSpecial) strength++;

        // 没有连续相同字符时加一分
        if (!hasFourSameChars) {
            strength++;
        }

        // 按规则生成灯光色
        if (strength <= 2) {
            return 0; // 红色
        } else if (strength <= 4) {
            return 1; // 黄色
        } else {
            return 2; // 绿色
        }
    }

    /**
     * Opens the progress dialog on the calling thread, then performs the network call on a worker
     * thread through ThreadUtil. The response must be JSON with an integer code and a string msg;
     * a parse or network failure is only logged.
     */
    public void rePassWordHttp(final Activity activity, String account, String sendCode, String newPassword, String confirmPassword) {
        ProgressUtil.getInstance().openProgressDialog(activity);
        ThreadUtil.runInSubThread(new Runnable() {
            public void run() {
                try {
                    EMALog.i("rePassWordHttp goto rePassWordHttp sendCode:" + sendCode);
                    String timestamp = EMAUtil.getTimestamp(false);
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("client_id", SdkConfig.getInstance().getClient_id());
                    params.put("op_id", ResourceUtil.getOpId(activity) + "");
                    params.put("game_id", ResourceUtil.getGameId(activity) + "");
                    params.put("timestamp", timestamp);
                    params.put("code", sendCode);
                    params.put("account", account);
                    params.put("newpwd", newPassword);
                    params.put("newpwd1", confirmPassword);
                    // Calculate signature
                    String sig = EMAUtil.getSign(params);
                    params.put("sign", sig);

                    HttpRequestor http = new HttpRequestor();
                    String result = http.doPost(CheckUrl.forgotRePassWord(), params);
                    EMALog.i("rePassWordHttp goto rePassWordHttp result:" + result);

                    JSONObject resultJson = new JSONObject(result);
                    int code = resultJson.getInt("code");
                    String msg = resultJson.getString("msg");
                    // On code 0 the server message is shown, and on the UI thread this dialog is
                    // dismissed and LoginNEO is shown with the stored ResourceUtil. Any other code
                    // goes to EMAUtil.showToast together with the message.
                    if (code == 0) {
                        ProgressUtil.getInstance().closeProgressDialog();
                        ToastHelper.toast(activity, msg);
                        ThreadUtil.runInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                LoginNEO.getInstance().setLoginNEO(activity, mResourceUtil);
                            }
                        });
                        EMALog.i("rePassWordHttp result succes !");
                    } else {
                        EMAUtil.showToast(activity, msg, code);
                    }
                    ProgressUtil.getInstance().closeProgressDialog();
                } catch (Exception e) {
                    EMALog.e("rePassWordHttp HttpResult error：" + e);
                }
                // Runs after both the normal path and a caught exception, so the progress dialog
                // is closed even when the request fails.
                ProgressUtil.getInstance().closeProgressDialog();
            }
        });
    }

    public void setPassWordHttp(Context context, String account, String token, String newPassword, String confirmPassword) {
    }

}
