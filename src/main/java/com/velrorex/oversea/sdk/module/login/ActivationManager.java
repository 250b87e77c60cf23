/*
 * Handles activation codes and gift codes for the logged-in user against the SDK's server.
 * showActivation shows a blocking dialog. Its confirm button validates the typed code with
 * checkActivation and passes it to activation, which signs and sends it on a background thread.
 * The result either completes login through LoginManager or clears the stored login.
 * activationAccount and giftCode make their requests synchronously on the calling thread and
 * return a numeric result instead of using callbacks. The requests read the current user from
 * EMAUser using the activity held by InitManager.
 */
package com.velrorex.oversea.sdk.module.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.EditText;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.ProgressUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.init.InitManager;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ActivationManager {

    private static ActivationManager activationManager;

    private ActivationManager() {

    }

    /**
     * Synchronized lazy creation; the keylistener field is built once, together with this single
     * instance.
     */
    public static synchronized ActivationManager getInstance() {
        if (activationManager == null) {
            activationManager = new ActivationManager();
        }
        return activationManager;
    }

    /**
     * @Title: showActivation
     * @Description: 显示激活码输入框
     * @param activity
     */
    public void showActivation(final Activity activity) {

        // Building the dialog is posted to the UI thread, so this method may be called from any
        // thread. A null activity is checked inside the posted task, so it simply does nothing.
        ThreadUtil.runInUiThread(new Runnable() {
            public void run() {

                if (activity == null) {
                    return;
                }

                EditText view = new EditText(activity);

                int style = ResourceUtil.getInstance(activity).getIdentifier("newDialog", "style");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, style);
                // Because the dialog is not cancelable and keylistener swallows the back key, it
                // closes only through one of its two buttons.
                builder.setCancelable(false);
                builder.setOnKeyListener(keylistener);
                builder.setTitle(ResourceUtil.getInstance(activity).getString("ema_activation"))
                        .setView(view)
                        .setNegativeButton(ResourceUtil.getInstance(activity).getString("ema_ok"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String code = view.getText().toString();
                                if (ActivationManager.this.checkActivation(code)) {
                                    ActivationManager.this.activation(activity, code);
                                } else {
                                	EMAUser.getInstance().clearLoginInfo(activity.getApplicationContext());
                                }
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(ResourceUtil.getInstance(activity).getString("ema_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            	EMAUser.getInstance().clearLoginInfo(activity.getApplicationContext());
                                dialogInterface.dismiss();
                            }
                        })
                .show();
            }
        });

    }

    /**
     * @Title: checkActivation
     * @Description: 检测激活码格式是否符合要求
     * @param activationCode
     * @return boolean
     */
    public boolean checkActivation(String activationCode) {
        // Pattern.matches requires the whole string to match, so the code must be one or more
        // ASCII letters or digits: "AB12" passes, while "AB-12", "AB 12" and "" fail. The regex
        // runs once for the log and again for the result.
        EMALog.d("matches:" + Pattern.matches("^([a-zA-Z0-9]+)", activationCode));
        return Pattern.matches("^([a-zA-Z0-9]+)", activationCode);
    }

    /**
     * @Title: activation
     * @Description: 激活该用户信息
     * @param activationCode
     */
    public void activation(final Activity activity, final String activationCode) {
        // An empty code stops here with a toast, before the progress dialog is opened, so nothing
        // needs closing.
        if (TextUtils.isEmpty(activationCode)) {
            ToastHelper.toast(activity, ResourceUtil.getInstance(activity).getString("ema_activation"));
            return;
        }

        ProgressUtil.getInstance().openProgressDialog();
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The user is read through InitManager's activity, not the one passed in.
                    // Without a token only a toast is shown and the stored login is kept, whereas
                    // the empty-timestamp case below clears it.
                    UserInfo user = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
                    if (user == null || user.getAccessToken() == null) {
                        ToastHelper.toast(InitManager.getInstance().getActivity(), ResourceUtil.getInstance(InitManager.getInstance().getActivity()).getString("ema_no_login"));
                        ProgressUtil.getInstance().closeProgressDialog();
                        return;
                    }

                    String timestamp = EMAUtil.getTimestamp();
                    if(TextUtils.isEmpty(timestamp)){
                    	EMAUser.getInstance().clearLoginInfo(activity.getApplicationContext());
                        EMALog.i("getTimestamp is null");
                        ProgressUtil.getInstance().closeProgressDialog();
                        return;
                    }
                    
                    HashMap<String, String> parameters = new HashMap<String, String>();
                    parameters.put("game_id", ResourceUtil.getGameId(InitManager.getInstance().getActivity()) + "");
                    parameters.put("code", activationCode);
                    parameters.put("accounts", user.getAccount());
                    parameters.put("timestamp", timestamp);
                    parameters.put("client_id",SdkConfig.getInstance(). getClient_id());
                    // The sign covers the four entries put above it; it must stay the last entry
                    // added.
                    parameters.put("sign", EMAUtil.getSign(parameters));

                    HttpRequestor requestor = new HttpRequestor();
                    String result = requestor.doGet(CheckUrl.activationUrl(), parameters);
                    
                    EMALog.d("activation:" + result);

                        JSONObject object = new JSONObject(result);
                        int code = object.getInt("code");
                        String msg = object.getString("msg");
                        // msg is toasted for every server code. Code 0 then finishes login with
                        // the same UserInfo that was read above, while any other code clears the
                        // stored login, as does any exception.
                        ToastHelper.toast(activity, msg);

                        if (code == 0) {
                            LoginManager.getInstance().loginSuccess(user);

                        } else {
                            EMAUser.getInstance().clearLoginInfo(activity.getApplicationContext());
                        }

                } catch (Exception e) {
                	EMAUser.getInstance().clearLoginInfo(activity.getApplicationContext());
                    e.printStackTrace();
                }
                // Closes the dialog after the server reply and after a caught exception; the two
                // early returns close it themselves.
                ProgressUtil.getInstance().closeProgressDialog();

            }
        });
    }


    public int activationAccount(Activity activity) {

        // The result starts at 1, so any exception, including a missing login that fails at
        // user.getAccount(), returns 1. An empty timestamp returns 100003, and a parsed reply
        // returns the server's code. The request blocks the calling thread.
        int code = 1;
        try {
            String timestamp = EMAUtil.getTimestamp();
            if (TextUtils.isEmpty(timestamp)) {
                EMALog.i("getTimestamp is null");
                return 100003;
            }
            UserInfo user = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("game_id", ResourceUtil.getGameId(InitManager.getInstance().getActivity()) + "");
            parameters.put("accounts", user.getAccount());
            parameters.put("timestamp", timestamp);
            parameters.put("client_id",SdkConfig.getInstance(). getClient_id());
            parameters.put("sign", EMAUtil.getSign(parameters));

            HttpRequestor requestor = new HttpRequestor();
            String result = requestor.doPost(CheckUrl.checkCodeUrl(), parameters);
            EMALog.d("activationAccount:" + result);

            JSONObject object = new JSONObject(result);
            code = object.getInt("code");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return code;
    }

    //==========================================礼包码============================================

    public int giftCode(final Activity activity, final String code, final String serverId, final String roleId) {

        // Blocks the calling thread like activationAccount. It returns 311 for an empty code or
        // any exception other than a timeout, 310 with no login, 100001 on SocketTimeoutException,
        // and otherwise the server's code.
        if (TextUtils.isEmpty(code)) {
            ToastHelper.toast(activity, ResourceUtil.getInstance(activity).getString("ema_gift"));
            return 311;
        }

        try {

            UserInfo user = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
            if (user == null || user.getAccessToken() == null) {
                ToastHelper.toast(activity, ResourceUtil.getInstance(activity).getString("ema_no_login"));
                ProgressUtil.getInstance().closeProgressDialog();
                return 310;
            }

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("game_id", ResourceUtil.getGameId(InitManager.getInstance().getActivity()) + "");
            parameters.put("server_id", serverId);
            // Spaces anywhere in the code are dropped, so " G1 2 3 " becomes "G123"; tabs survive
            // unless they are at the ends, where trim removes them.
            String code2 = code.trim().replaceAll(" ", "");
            parameters.put("code", code2);
            parameters.put("op_id", ResourceUtil.getOpId(activity)+"");
            parameters.put("role_id", roleId);
            parameters.put("account", user.getAccount());
            parameters.put("timestamp", EMAUtil.getTimestamp());
            parameters.put("client_id",SdkConfig.getInstance(). getClient_id());
            parameters.put("sign", EMAUtil.getSign(parameters));

            HttpRequestor requestor = new HttpRequestor();
            String result = requestor.doGet(CheckUrl.activationUrl(), parameters);
            EMALog.d("activation:" + result);

            JSONObject object = new JSONObject(result);
            int code1 = object.getInt("code");
            // msg is final so the UI-thread runnable can capture it. The toast is posted, and the
            // method returns code1 without waiting for it.
            final String msg = object.getString("msg");

            ThreadUtil.runInUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastHelper.toast(activity, msg);

                }
            });
            return code1;

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            return 100001;
        } catch (Exception e) {
            e.printStackTrace();

            return 311;
        }
    }

    
    /**
	 * 防止activity在显示弹框时，还可以点击back屏蔽
	 */
	private DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
		@Override  
	    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {  
			
	        // onKey receives both the down and the up event of a press, each with repeat count 0,
	        // so both are consumed for KEYCODE_BACK and the dialog stays. Auto-repeated back
	        // events and all other keys return false and get default handling.
	        if (event.getRepeatCount() == 0) { // 事件开始  
	            switch (keyCode) { 
	            case KeyEvent.KEYCODE_BACK:
	               return true; 
	            }
	        }  
	  
	        return false;  
	    }  
	};
}
