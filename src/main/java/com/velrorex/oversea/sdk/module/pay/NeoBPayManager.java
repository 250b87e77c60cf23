/*
 * Talks to the server about the user's NeoB coin balance: reading it, deducting it for an order,
 * and opening the top-up web page. Each request runs on a worker thread. It sends the same base
 * parameters (game, server, op and role ids, client id, the logged-in account and token, a
 * timestamp and the device id) plus a sign computed over the whole map. A failed deduction leads
 * to showNeoBRechargeDialog, whose OK button calls gotoNeoCoinUrl, and a successful one closes the
 * payment screen through EmaPayView.dismiss. The recharge dialog is held in a field so that at
 * most one is shown at a time.
 */
package com.velrorex.oversea.sdk.module.pay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.NEOChangeLanguage;
import com.velrorex.oversea.sdk.base.ProgressUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.callback.BaseResultCallBack;
import com.velrorex.oversea.sdk.callback.PayCallBack;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.EMAManager;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.login.EMAUser;
import com.velrorex.oversea.sdk.module.login.UserInfo;
import com.velrorex.oversea.sdk.module.view.EMAConfirmDialog;

import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.json.JSONObject;

public class NeoBPayManager {

	private static NeoBPayManager payManager = null;
	/**
	 * Recharge dialog now showing, or null. Every close path sets it back to null so that a later
	 * failure can show a new one.
	 */
	EMAConfirmDialog neoBRecharge;

	private NeoBPayManager() {
	}

	/**
	 * synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized NeoBPayManager getInstance() {
		if (payManager == null) {
			payManager = new NeoBPayManager();
		}
		return payManager;
	}

	/**
	 * Success is posted to the UI thread, and failures are reported on the worker thread; a null
	 * callBack is skipped on both. An empty timestamp returns with no callback at all.
	 */
	public void getNeoCoin(final Context activity, final BaseResultCallBack callBack) {

		ThreadUtil.runInSubThread(new Runnable() {
			@Override
			public void run() {
				try {
					String timeStamp = EMAUtil.getTimestamp(true);
					if (TextUtils.isEmpty(timeStamp)) {
						EMALog.d("init timeStamp is null!");
						return;
					}
					// Login info is read through InitManager's activity, not through the Context
					// argument.
					UserInfo userInfo = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
					HashMap<String, String> params = new HashMap<>();
					params.put("game_id", ResourceUtil.getGameId(activity) + "");
					params.put("server_id", EMAManager.getInstance().getServerId());
					params.put("op_id", ResourceUtil.getOpId(activity) + "");
					params.put("role_id", EMAManager.getInstance().getRoleId());
					params.put("client_id", SdkConfig.getInstance().getClient_id());
					params.put("account", userInfo.getAccount());
					params.put("token", userInfo.getAccessToken());
					params.put("timestamp", timeStamp);
					params.put("device_id", EMAUtil.getDEVICE_ID(activity));
					// The sign covers the map as it stands here, so any parameter added after this
					// line would be sent unsigned.
					params.put("sign", EMAUtil.getSign(params));
					String result = new HttpRequestor().doPost(CheckUrl.getNeoCoins(), params);
					EMALog.i("getNeoCoin result:" + result);
					// The response must be JSON with an int "code" and a string "msg". A missing
					// key throws JSONException, which reaches the generic catch and is reported as
					// 100003.
					JSONObject object = new JSONObject(result);
					int code = object.getInt("code");
					String msg = object.getString("msg");
					if (code == 0) {
						EMALog.i("getNeoCoin getNeoCoin result onSuccess!");
						final String mData = object.getString("data");
						if (callBack != null) {
							ThreadUtil.runInUiThread(new Runnable() {
								@Override
								public void run() {
									callBack.didSuccess(mData);
								}
							});
						}
						EMALog.i("getNeoCoin getNeoCoin result onSuccess!" + mData);
					} else if (callBack != null) {
						// Server error codes and messages are passed on unchanged, on the worker
						// thread.
						callBack.didFail(code, msg);
					}
				} catch (SocketTimeoutException e) {
					EMALog.e("getNeoCoin getNeoCoin SocketTimeoutException:" + e);
					if (callBack != null) callBack.didFail(100001, e.getLocalizedMessage());
				} catch (Exception e) {
					EMALog.e("getNeoCoin getNeoCoin Exception:" + e);
					if (callBack != null) callBack.didFail(100003, e.getLocalizedMessage());
				}
			}
		});

	}

	public void deductionNeoCoin(final Context activity, final String order_id, final PayCallBack callBack) {
		EMALog.i("deductionNeoCoin in!");
		// Opened on the caller's thread before the work starts. So activity must really be an
		// Activity, and this call must run where dialogs can be shown.
		ProgressUtil.getInstance().openProgressDialog((Activity) activity);
		ThreadUtil.runInSubThread(new Runnable() {
			@Override
			public void run() {
				try {
					String timeStamp = EMAUtil.getTimestamp(true);
					// Returning here sends no callback, but the finally block still closes the
					// progress dialog.
					if (TextUtils.isEmpty(timeStamp)) {
						EMALog.i("deductionNeoCoin timeStamp is null!");
						return;
					}
					UserInfo userInfo = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
					HashMap<String, String> params = new HashMap<>();
					params.put("game_id", ResourceUtil.getGameId(activity) + "");
					params.put("server_id", EMAManager.getInstance().getServerId());
					params.put("op_id", ResourceUtil.getOpId(activity) + "");
					params.put("role_id", EMAManager.getInstance().getRoleId());
					params.put("client_id", SdkConfig.getInstance().getClient_id());
					params.put("account", userInfo.getAccount());
					params.put("token", userInfo.getAccessToken());
					params.put("timestamp", timeStamp);
					// order_id is the only parameter beyond the base set, and it is included in
					// the sign.
					params.put("order_id", order_id);
					params.put("device_id", EMAUtil.getDEVICE_ID(activity));
					params.put("sign", EMAUtil.getSign(params));
					String result = new HttpRequestor().doPost(CheckUrl.getDeductionNeoCoins(), params);
					EMALog.i("deductionNeoCoin result:" + result);
					JSONObject object = new JSONObject(result);
					int code = object.getInt("code");
					// msg is read only for its check: a response without it throws and is reported
					// as 40006.
					object.getString("msg");
					if (code == 0) {
						EMALog.i("deductionNeoCoin result onSuccess!");
						if (callBack != null) {
							// Runs on the worker thread, unlike getNeoCoin's success path. The
							// shared EmaPayView is then dismissed, which resets its channel choice
							// and finishes its Activity.
							callBack.didSuccess();
						}
						EmaPayView.getInstance().dismiss();
					} else {
						// Any non-zero code shows the recharge dialog instead of invoking
						// callBack.
						showNeoBRechargeDialog((Activity) activity);
					}
				} catch (SocketTimeoutException e) {
					EMALog.e("deductionNeoCoin SocketTimeoutException:" + e);
					// A timeout is reported as 100001, and every other exception as 40006.
					callBack.didFail(100001, e.getLocalizedMessage());
				} catch (Exception e) {
					EMALog.e("deductionNeoCoin Exception:" + e);
					callBack.didFail(40006, e.getLocalizedMessage());
				} finally {
					// Runs on every path, including the early return for an empty timestamp.
					ProgressUtil.getInstance().closeProgressDialog((Activity) activity);
				}
			}
		});

	}

	public void showNeoBRechargeDialog(final Activity activity) {
		// Posted to the UI thread because deductionNeoCoin calls this from a worker. While a
		// dialog is showing, the null check makes a second call do nothing.
		ThreadUtil.runInUiThread(new Runnable() {
			@Override
			public void run() {
				if (neoBRecharge == null) {
					String buyCurrencyHint = ResourceUtil.getInstance(activity).getString("neo_pay_recharge");
					String btn_cancel = ResourceUtil.getInstance(activity).getString("ema_cancel");
					String btn_ok = ResourceUtil.getInstance(activity).getString("ema_ok");
					neoBRecharge = new EMAConfirmDialog(activity, buyCurrencyHint);
					neoBRecharge.setCancelable(true);
					neoBRecharge.setTitleText(ResourceUtil.getInstance(activity).getString("neo_pay_tips"));
					neoBRecharge.setCanceledOnTouchOutside(true);
					neoBRecharge.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Covers back-button and outside-touch cancels, which bypass the two
							// button handlers.
							neoBRecharge = null;
						}
					});
					neoBRecharge.setCancelText(btn_cancel);
					neoBRecharge.setOkText(btn_ok);
					neoBRecharge.setClick(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// OK opens the top-up page and then closes the dialog; cancel only
							// closes it.
							gotoNeoCoinUrl(activity);
							neoBRecharge.dismiss();
							neoBRecharge = null;
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							neoBRecharge.dismiss();
							neoBRecharge = null;
						}
					});
					neoBRecharge.show();
				}
			}
		});

	}

	public void gotoNeoCoinUrl(final Context activity) {
		ProgressUtil.getInstance().openProgressDialog((Activity) activity);
		ThreadUtil.runInSubThread(new Runnable() {
			@Override
			public void run() {
				try {
					String timeStamp = EMAUtil.getTimestamp(true);
					if (TextUtils.isEmpty(timeStamp)) {
						EMALog.d("goNeoCoinUrl timeStamp is null!");
						return;
					}
					UserInfo userInfo = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
					HashMap<String, String> params = new HashMap<>();
					params.put("game_id", ResourceUtil.getGameId(activity) + "");
					params.put("server_id", EMAManager.getInstance().getServerId());
					params.put("op_id", ResourceUtil.getOpId(activity) + "");
					params.put("role_id", EMAManager.getInstance().getRoleId());
					params.put("client_id", SdkConfig.getInstance().getClient_id());
					params.put("account", userInfo.getAccount());
					params.put("token", userInfo.getAccessToken());
					params.put("timestamp", timeStamp);
					params.put("device_id", EMAUtil.getDEVICE_ID(activity));
					// Beyond the base set this request adds the username, url_int "1" and the
					// current language, all covered by the sign.
					params.put("username", userInfo.getUserName());
					params.put("url_int", "1");
					params.put("lang", NEOChangeLanguage.getLanguage(activity));
					params.put("sign", EMAUtil.getSign(params));
					String url = new HttpRequestor().buildGetUrl(CheckUrl.getNeoCoinsurl(), params);
					// the full url carries the access token, so only the base url is logged
					EMALog.i("goNeoCoinUrl url:" + CheckUrl.getNeoCoinsurl());
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Lets startActivity launch the viewer even when given a Context that is not
					// an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(url));
					activity.startActivity(intent);
				} catch (Exception e) {
					// Failures, including having no app that can open the url, are only logged, so
					// the user just sees the progress dialog close.
					EMALog.e("goNeoCoinUrl Exception:" + e);
				} finally {
					ProgressUtil.getInstance().closeProgressDialog((Activity) activity);
				}
			}
		});

	}

}
