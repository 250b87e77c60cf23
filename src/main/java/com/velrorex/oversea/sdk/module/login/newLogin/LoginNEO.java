/*
 * Builds the email-and-password login screen, prefills it from saved accounts, and hands valid
 * input to LoginView.loginVerify. setLoginNEO must run first: it stores the activity and resource
 * helper, finds the views and calls initData, and the other methods use those fields. A drop-down
 * popup lists saved accounts through SelectListAdapter. Its item and delete callbacks return here
 * to choose or remove an account, keeping mAccounts, saved storage and the input fields in step.
 * Tapping the captcha image fetches a new one and reveals it with its input field.
 */
package com.velrorex.oversea.sdk.module.login.newLogin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.callback.HttpCallback;
import com.velrorex.oversea.sdk.config.SdkConfig;

import java.util.ArrayList;

/**
 * oversea sdk Neo通行证登录框
 */
public class LoginNEO implements SelectListAdapter.OnItemClickListener, SelectListAdapter.OnDelBtnClickListener, PopupWindow.OnDismissListener {
    private static LoginNEO loginNeo;
    private EditText account;//通行证输入框
    private EditText passWord;//密码输入框
    Button log_in_neo;//登录按钮
    Button sign_up;//注册按钮
    TextView forgotPassword;//忘记密码
    private PopupWindow mSelectWindow;
    EditText verifyCode;//验证码
    ImageView codeView;//验证码显示
    /**
     * Set true when this screen is built or the captcha is tapped, and false when the user leaves
     * for sign-up, back or forgot password; read through isNeo().
     */
    private boolean isNeo = false;//判断是否为Neo登录
    private ResourceUtil mResource;//资源转化
    private LayoutInflater mInflater;
    /**
     * Saved account names in display order; index 0 is the one prefilled and the slot listSort
     * moves a chosen account into.
     */
    private ArrayList<String> mAccounts;
    Activity mAct;
    private TextView checkText;//记住密码说明文本
    private CheckBox checkBox;//记住密码选择框
    private ImageButton mArrow;

    private LoginNEO() {

    }

    public static synchronized LoginNEO getInstance() {
        if (loginNeo == null) {
            loginNeo = new LoginNEO();
        }
        return loginNeo;
    }

    /**
     * oversea sdk用户登录模块
     */
    public void setLoginNEO(final Activity act, ResourceUtil mResourceUtil) {
        mAct = act;
        mResource = mResourceUtil;
        act.setContentView(mResourceUtil.getLayoutId("ema_loginneo"));
        account = act.findViewById(mResourceUtil.getIdentifier("neo_email", "id"));
        passWord = act.findViewById(mResourceUtil.getIdentifier("neo_password", "id"));

        EMALog.e("isRtl:" + EMAUtil.isRtl(act));
        if (EMAUtil.isRtl(account.getContext())) {
            account.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            account.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        passWord.setSingleLine();//设置密码不能多行显示
        // In right-to-left layouts the password field is aligned to the view start, while the
        // other fields get an explicit text direction.
        if (EMAUtil.isRtl(passWord.getContext())) {
            passWord.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        } else {
            passWord.setTextDirection(View.TEXT_DIRECTION_LTR);
        }


        isNeo = true;
        checkText = act.findViewById(mResourceUtil.getIdentifier("neo_text", "id"));
        checkBox = act.findViewById(mResourceUtil.getIdentifier("checkBoxneo", "id"));
        sign_up = act.findViewById(mResourceUtil.getIdentifier("sign_up", "id"));//注册
        log_in_neo = act.findViewById(mResourceUtil.getIdentifier("log_in_neo", "id"));//登录
        TextView back = act.findViewById(mResourceUtil.getIdentifier("back_login", "id"));
        forgotPassword = act.findViewById(mResourceUtil.getIdentifier("forgot", "id"));//忘记密码
        verifyCode = act.findViewById(mResourceUtil.getIdentifier("verify_code", "id"));//验证码输入框
        codeView = act.findViewById(mResourceUtil.getIdentifier("code_view", "id"));//验证码显示
        // INVISIBLE keeps the captcha image and input hidden but still taking space, until
        // setLayout shows them after a captcha arrives.
        codeView.setVisibility(View.INVISIBLE);
        verifyCode.setVisibility(View.INVISIBLE);
        mArrow = act.findViewById(mResourceUtil.getIdentifier("input_arrow", "id"));
        //验证码默认语言设置
        if (EMAUtil.isRtl(verifyCode.getContext())) {
            verifyCode.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            verifyCode.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        //密码的显示和隐藏
        final ImageView showView = act.findViewById(mResourceUtil.getIdentifier("show_view", "id"));
        passWord.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // A one-element array lets the click listener flip the shown/hidden state, because a
        // captured local must be effectively final.
        final boolean[] isShow = {false};//隐藏
        showView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShow[0] == true) {//可见--》不可见
                    isShow[0] = false;
                    showView.setBackgroundResource(mResourceUtil.getIdentifier("show_view_off", "drawable"));
                    passWord.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {//不可见--》可见
                    isShow[0] = true;
                    showView.setBackgroundResource(mResourceUtil.getIdentifier("show_view", "drawable"));
                    passWord.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });
        // initData needs account and passWord found above, since it writes the saved name and
        // password into them.
        initData(act);
        //注册具体业务逻辑实现
        int status = 0;
        try {
            status = Integer.valueOf(SdkConfig.getInstance().getStatus().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (status >= 4) {
            sign_up.setBackgroundColor(Color.GRAY);
        } else {
            sign_up.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SignUp.getInstance().setSignUp(act, mResourceUtil);
                    isNeo = false;
                }
            });
        }
        mArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow opens the popup only when at least one saved account exists; mAccounts
                // was filled by initData.
                if (mAccounts.size() != 0) {
                    mArrow.setBackgroundResource(mResourceUtil.getIdentifier("dropup", "drawable"));
                    showAccountChoiceWindow(mResourceUtil);

                }
            }
        });
        //登录点击事件
        log_in_neo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Spaces are stripped from all three inputs; an empty captcha is passed on as an
                // empty string.
                String userName = account.getText().toString().trim().replaceAll(" ", "");
                String password = passWord.getText().toString().trim().replaceAll(" ", "");
                String securityCode1 = verifyCode.getText().toString().trim().replaceAll(" ", "");
                String securityCode = "";
                if (!TextUtils.isEmpty(securityCode1)) {
                    securityCode = securityCode1;
                }

                // 判断用户名为空
                if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
                    ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_account_null"));
                } else {
                    if (!isEmail(userName)) {//不是邮箱格式
                        ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_not_email"));
                        return;
                    } else {
                        //登录操作
                        LoginView.getInstance().loginVerify(userName, password, "0", securityCode, CheckUrl.checkLogin());
                    }
                }
            }
        });
        //返回
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoginView.getInstance().setLoginView(act, mResourceUtil);
                isNeo = false;
            }
        });
        //忘记密码点击事件
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NeoForGotView.getInstance().forgotView(act, mResourceUtil);//忘记密码模块
                isNeo = false;
            }
        });

        //验证码点击显示
        codeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isNeo = true;
                // The new bitmap is posted to the UI thread before it is shown; a null bitmap
                // leaves the captcha hidden.
                EMAUtil.refreshCode(act, new HttpCallback<Bitmap>() {
                    @Override
                    public void callback(Bitmap bitmap) {
                        if (bitmap != null) {
                            ThreadUtil.runInUiThread(() -> setLayout(act, bitmap));
                        }
                    }
                });
            }
        });
        EMALog.i("login_neo click over");
    }

    /**
     * Uses the checkBox found by setLoginNEO. When "remember" is unchecked the account is still
     * saved, but with an empty password, so the name reappears in the list with no password.
     */
    public void saveAccountInfo(String userNeo, String passwordNeo) {
        if (checkBox.isChecked()) {
            SaveUserInfo.getInstance().setAccountInfo(mAct, userNeo, passwordNeo, System.currentTimeMillis());
        } else {
            SaveUserInfo.getInstance().setAccountInfo(mAct, userNeo, "", System.currentTimeMillis());
        }
    }

    /**
     * 初始化显示邮箱和密码
     */
    private void initData(Activity activity) {
        try {
            mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mAccounts = new ArrayList<>();
            // The returned list replaces the empty one passed in. The first account and, if the
            // account map exists, its stored password prefill the fields. Any exception is only
            // logged, leaving the fields as they were.
            mAccounts = SaveUserInfo.getInstance().getAccountInfo(activity, mAccounts);
            if (mAccounts.size() != 0) {
                account.setText(mAccounts.get(0));
                if (SaveUserInfo.getInstance().getAccountMap() != null) {
                    passWord.setText(SaveUserInfo.getInstance().getAccountMap().get(mAccounts.get(0)));
                }
            }
        } catch (Exception e) {
            EMALog.i("login_neo initData account Exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * 弹窗显示账号密码
     *
     * @param mResourceUtil
     */
    private void showAccountChoiceWindow(final ResourceUtil mResourceUtil) {

        View mInflaterView = mInflater.inflate(mResourceUtil.getLayoutId("ema_mylist"), null);

        RelativeLayout listLayout = mInflaterView.findViewById(mResourceUtil.getIdentifier("input_select_listlayout", "id"));

        ListView listView = mInflaterView.findViewById(mResourceUtil.getIdentifier("input_select_list", "id"));
        listView.setDividerHeight(0);
        SelectListAdapter mAdapter = new SelectListAdapter(mAct, mAccounts);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnDelBtnClickListener(this);
        listView.setAdapter(mAdapter);

        // The popup matches the measured width of the account field and drops directly below it;
        // outside touches close it, which fires onDismiss.
        mSelectWindow = new PopupWindow(listLayout, account.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mSelectWindow.setOutsideTouchable(true);
        mSelectWindow.setFocusable(true);
        mSelectWindow.setOnDismissListener(this);
        mSelectWindow.showAsDropDown(account, 0, 0);
    }

    public boolean isEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    //把验证码转成图片显示
    public void setLayout(final Activity activity, final Bitmap bitmap) {
        // Posts to mAct's UI thread, so callers on other threads can use it.
        mAct.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                codeView.setImageBitmap(bitmap);
                verifyCode.setVisibility(View.VISIBLE);
                codeView.setVisibility(View.VISIBLE);

            }
        });
    }

    public boolean isNeo() {
        return isNeo;
    }

    public void setNeo(boolean neo) {
        isNeo = neo;
    }

    @Override
    public void onDismiss() {

        // Restores the down arrow that was swapped for the up arrow when the popup opened.
        mArrow.setBackgroundResource(mResource.getIdentifier("dropdown", "drawable"));
    }

    @Override
    public void onItemClicked(int position) {
        // The popup closes first. The chosen account and its saved password then fill the fields,
        // and the account moves to the front of the list.
        mSelectWindow.dismiss();
        account.setText(mAccounts.get(position));
        if (SaveUserInfo.getInstance().getAccountMap() != null)
            passWord.setText(SaveUserInfo.getInstance().getAccountMap().get(mAccounts.get(position)));
        listSort(mAccounts.get(position));

    }

    @Override
    public void onDelBtnClicked(int position) {

        // The account is removed from storage, from the password map when present, and from
        // mAccounts. The fields change only if it was the name in the account field: they then
        // switch to the new first account, or to empty when none remain.
        mSelectWindow.dismiss();
        SaveUserInfo.getInstance().deleteAccountInfo(mAct, mAccounts.get(position));
        if (SaveUserInfo.getInstance().getAccountMap() != null)
            SaveUserInfo.getInstance().deleteFromMap(mAccounts.get(position));
        // remove returns the deleted name, which is compared with the field text.
        if (account.getText().toString().equals(mAccounts.remove(position))) {
            EMALog.d("onDelBtnClicked:");
            String name = "";
            if (mAccounts.size() != 0) {
                name = mAccounts.get(0);
            }
            account.setText(name);
            if (SaveUserInfo.getInstance().getAccountMap() != null)
                passWord.setText(SaveUserInfo.getInstance().getAccountMap().get(name));
        }

    }

    public void listSort(String name) {
        // Swaps the matching entry with index 0 rather than shifting the others; for example
        // [a,b,c] with "c" becomes [c,b,a], and a name already at index 0 leaves the list
        // unchanged.
        if (mAccounts != null && mAccounts.size() > 0) {
            int size = mAccounts.size();
            for (int i = 0; i < size; i++) {

                if (name.equals(mAccounts.get(i))) {
                    String temp = mAccounts.get(0);
                    mAccounts.set(0, mAccounts.get(i));
                    mAccounts.set(i, temp);

                }
            }
        }
    }
}
