/*
 * Fetches game status settings from the server and applies them to shared SDK state. A single,
 * lazily created instance runs refresh. It signs a request with the game, operator, timestamp and
 * client ids and posts it on a background thread. On code 0 it stores status and maintenance time
 * in SdkConfig and sets the three log switches in EMALog and Collections. Callers learn the
 * outcome only through BaseCallBack.
 */
package com.velrorex.oversea.sdk.module.init;

import android.app.Activity;
import android.text.TextUtils;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.ProgressUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.base.log.Collections;
import com.velrorex.oversea.sdk.callback.BaseCallBack;
import com.velrorex.oversea.sdk.config.SdkConfig;

import java.util.HashMap;

import org.json.JSONObject;

public class RefreshGameInfo {

	private static RefreshGameInfo mRefresh = null;

	private RefreshGameInfo() {
	}

	/**
	 * Synchronized so that two threads making their first call at the same moment cannot each
	 * create an instance; the class holds no other state.
	 */
	public static synchronized RefreshGameInfo getInstance() {
		if (mRefresh == null) {
			mRefresh = new RefreshGameInfo();
		}
		return mRefresh;
	}
	
	/**
	 * Work runs on a background thread behind a progress dialog. The callback gets didSuccess only
	 * for code 0, and didFail for any other server code or a caught exception (network, JSON,
	 * number parse), which stores nothing. It gets neither when the timestamp is empty.
	 */
	public void refresh(final Activity activity,final BaseCallBack infoCallBack) {
		ProgressUtil.getInstance().openProgressDialog(activity);
		ThreadUtil.runInSubThread(new Runnable() {
			public void run() {
				try {
				// With no timestamp no request is sent: the dialog opened above is closed through
				// the activity overload and the task returns before the try block's later steps.
				String timestamp = EMAUtil.getTimestamp();
                if(TextUtils.isEmpty(timestamp)){
                    ProgressUtil.getInstance().closeProgressDialog(activity);
                    EMALog.i("getTimestamp is null");
                    return;
                }
                
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("game_id", ResourceUtil.getGameId(activity) + "");
				parameters.put("op_id", ResourceUtil.getOpId(activity) + "");
                parameters.put("timestamp", timestamp);
                parameters.put("client_id",SdkConfig.getInstance(). getClient_id());
                // The sign is computed once all other entries are in the map, so an entry added
                // after this line would not be part of the signature input.
                parameters.put("sign", EMAUtil.getSign(parameters));
				String result = new HttpRequestor().doPost(CheckUrl.gameInfoUrl(), parameters); 
				EMALog.i("refresh info result:"+result);
				
					JSONObject object = new JSONObject(result);
					int code = object.getInt("code");
					String msg = object.getString("msg");
					if (code == 0) {
						JSONObject info = object.getJSONObject("data");

						// status, maintain_time and client_log are all read before anything is
						// stored, so a missing field throws and leaves SdkConfig unchanged.
						String status = info.getString("status");

						// maintain_time arrives as a string: "0" parses to 0L, while "soon" throws
						// NumberFormatException into the catch below.
						Long maintainTime = Long.valueOf(info
								.getString("maintain_time"));
						
						String clientLog = info.getString("client_log");
						SdkConfig.getInstance().setStatus(status);
						SdkConfig.getInstance().setMaintainTime(maintainTime);
						// Examples: "1,0,1" gives debug on, core log off, log on, and "1,1" gives
						// debug on, core log on, log off. "" and "1,," each split to one element,
						// because trailing empty strings are dropped, so only the debug flag can
						// be on. Elements past the third are ignored.
						String[] clientLogs = clientLog.split(",");
						if(clientLogs.length >= 3){
							EMALog.setDebugLog(clientLogs[0].equals("1"));
							Collections.getInstance(). setOpenCoreLog(clientLogs[1].equals("1"));
							Collections.getInstance().setOpenLog(clientLogs[2].equals("1"));
						}else if(clientLogs.length == 2){
							EMALog.setDebugLog(clientLogs[0].equals("1"));
							Collections.getInstance().setOpenCoreLog(clientLogs[1].equals("1"));
							Collections.getInstance().setOpenLog(false);
						}else{
							EMALog.setDebugLog(clientLogs[0].equals("1"));
							Collections.getInstance().setOpenCoreLog(false);
							Collections.getInstance().setOpenLog(false);
						}
						
						infoCallBack.didSuccess();

					} else {
						// 如果刷新信息的接口失败，那么走接口失败的流程
						
						infoCallBack.didFail(code,msg);
					}

				} catch (Exception e) {
					e.printStackTrace(); 
					infoCallBack.didFail(100003, e.getLocalizedMessage());
				}
				// Reached after success, a server failure or an exception, always after the
				// callback has run.
				ProgressUtil.getInstance().closeProgressDialog();
			}
		});
	}

}
