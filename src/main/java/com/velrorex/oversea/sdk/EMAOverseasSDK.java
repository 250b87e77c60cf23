/*
 * A singleton facade for the game client in which every public call is forwarded to the EMAManager
 * singleton. Some calls pass through only when EMAManager.isInited() is true. The gated calls
 * include login, logout, pay, server fetching and connecting, log and push reporting, and
 * onResume, onPause and onDestroy. When the check fails, they return without calling EMAManager or
 * any callback they were given. Other calls are forwarded in any state, including registerSDK, the
 * Application-level hooks, activity and permission results, and the getters. This facade keeps no
 * state of its own apart from the instance field.
 */
package com.velrorex.oversea.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;

import com.velrorex.oversea.sdk.callback.BaseCallBack;
import com.velrorex.oversea.sdk.callback.ConnectServersCallBack;
import com.velrorex.oversea.sdk.callback.EMAShareCallBack;
import com.velrorex.oversea.sdk.callback.EMAnewServersCallBack;
import com.velrorex.oversea.sdk.callback.FBShareCallBack;
import com.velrorex.oversea.sdk.callback.FetchMyServersCallBack;
import com.velrorex.oversea.sdk.callback.FetchNewServersCallBack;
import com.velrorex.oversea.sdk.callback.FetchServersCallBack;
import com.velrorex.oversea.sdk.callback.GoodsListCallBack;
import com.velrorex.oversea.sdk.callback.InitCallBack;
import com.velrorex.oversea.sdk.callback.InviteCodeCallBack;
import com.velrorex.oversea.sdk.callback.PayCallBack;
import com.velrorex.oversea.sdk.callback.ProductListCallBack;
import com.velrorex.oversea.sdk.callback.ReCallCallBack;
import com.velrorex.oversea.sdk.callback.TranslationCallBack;
import com.velrorex.oversea.sdk.callback.VIPLevelCallBack;
import com.velrorex.oversea.sdk.module.EMAManager;

import java.util.List;
import java.util.Map;

public class EMAOverseasSDK {

	/**
	 * Synchronized so that threads racing on the first call still get one instance. Because the
	 * constructor is private, this is the only way to obtain the object.
	 */
	public static synchronized EMAOverseasSDK getInstance() {
		if (emaInstance == null) {
			emaInstance = new EMAOverseasSDK();
		}
		return emaInstance;
	}
	/**
	*SDK初始化接口
	**/
	public void registerSDK(Activity activity, String secret, int isTest, int version, InitCallBack callBack) {
        // Not gated. The method returns nothing, so anything reported back arrives through
        // callBack.
        EMAManager.getInstance().initSDK(activity, secret, isTest, version, callBack);
    }
	/**
	*SDK初始化接口
	**/
    public void registerSDK(Activity activity, String secret, int isTest, int version, int unityVersion, InitCallBack callBack) {
    	// Same as the other overload but also hands over the engine's version.
    	EMAManager.getInstance().initSDK(activity, secret, isTest, version, unityVersion, callBack);
    }
    /**
    *登录接口
    **/
    public void login() {
    	// When EMAManager is not initialized, the call is dropped silently, with no error and no
    	// callback.
    	if (isInited()) {
    		EMAManager.getInstance().login();
    	}
    }
    /**
    *登出接口
    **/
    public void logout() {
    	if (isInited()) {
    		EMAManager.getInstance().logout();
    	}
    }
    /**
    *切换账号接口
    **/
    public void switchAccout() {
    	if (isInited()) {
    		EMAManager.getInstance().switchAccout();
    	}
    }
    /**
    *清空用户信息
    **/
    public void updateUserInfo() {
    	// Reuses the same four-argument updateUserInfo as accountUpgrade, with empty strings for
    	// serverId, roleId, roleName and customData.
    	if (isInited()) {
    		EMAManager.getInstance().updateUserInfo("", "", "", "");
    	}
    }
    /**
    *账号升级接口
    **/
    public void accountUpgrade(String serverId, String roleId, String roleName, String customData) {
    	if (isInited()) {
    		EMAManager.getInstance().updateUserInfo(serverId, roleId, roleName, customData);
    	}
    }
    
    /**
     * The argument order is roleId, roleName, serverId, serverName, unlike accountUpgrade, which
     * takes serverId first. The values are forwarded in the order received.
     */
    public void savePlayerInfo(String roleId, String roleName, String serverId, String serverName) {
    	if (isInited()) {
    		EMAManager.getInstance().savePlayerInfo(roleId, roleName, serverId, serverName);
    	}
    }
    /**
    *打开客服界面接口
    **/
    public void openSupport(String roleId, String roleName, String serverId, String serverName) {
    	// Forwarded even when EMAManager is not initialized, unlike login and pay.
    	EMAManager.getInstance().openSupport(roleId, roleName, serverId, serverName);
    }
    
    public void callQuestionnaire(String roleId, String roleName, String serverId) {
    	EMAManager.getInstance().callQuestionnaire(roleId, roleName, serverId);
    }
    /**
    *问卷调查当前状态查询
    **/
    public boolean isQuestionnaire() {
    	return EMAManager.getInstance().isQuestionnaire();
    }
    /**
    *支付接口
    **/
    public void pay(Map<String, String> payInfo, PayCallBack callback) {
    	// When not initialized, callback is never invoked, so a caller waiting on it gets no
    	// reply.
    	if (isInited()) {
    		EMAManager.getInstance().pay(payInfo, callback);
    	}
    }

    /**
     * Not gated; the product list is delivered through callback.
     */
    public void getProductList(final ProductListCallBack callback) {
    	EMAManager.getInstance().getProductList(callback);
    }

    /**
     * Synchronous: the list EMAManager returns for the given product ids comes back unchanged.
     */
    public List<String> getSkuDetail(List<String> productList) {
        return EMAManager.getInstance().getSkuDetail(productList);
    }

	public void getGoodsList(GoodsListCallBack goodlistcallBack) {
        EMAManager.getInstance().getGoodsList(goodlistcallBack);
   }
    public void GoodsNotify(Map<String, String> notifyinfo, PayCallBack paycallBack) {
        EMAManager.getInstance().GoodsNotify(notifyinfo, paycallBack);
    }
    
    /**
     * The int from EMAManager is passed back unchanged; this facade does not interpret it.
     */
    public int checkGiftCode(String code, String serverId, String roleId) {
    	return EMAManager.getInstance().checkGiftCode(code, serverId, roleId);
    }
    
    public void getInciteCode(String serverId, String roleId, final InviteCodeCallBack callBack) {
    	EMAManager.getInstance().getInciteCode(serverId, roleId, callBack);
    }
    /**
    *邀请码验证接口
    **/
    public void checkInciteVerify(String inviteCode, String pathId, String serverId, String roleId, final InviteCodeCallBack callBack) {
    	// Maps onto EMAManager.checkInciteCodeVerify, keeping the argument order inviteCode,
    	// pathId, serverId, roleId.
    	EMAManager.getInstance().checkInciteCodeVerify(inviteCode, pathId, serverId, roleId, callBack);
    }
    /**
	 * 邀请码兑换接口
	 **/
    public void inciteExchange(String inviteCode, String pathId, String serverId, String roleId, final InviteCodeCallBack callBack) {
    	// Maps onto EMAManager.inciteCodeExchange with the same argument order as
    	// checkInciteVerify.
    	EMAManager.getInstance().inciteCodeExchange(inviteCode, pathId, serverId, roleId, callBack);
    }
    /**
	 * 打开菜单栏功能
	 **/
    public void openMenuBar() {
    	isInited();
    }
    /**
	 * 关闭菜单栏功能
	 **/
    public void closeMenuBar() {
    	isInited();
    }
    /**
	 * 游戏退出接口
	 **/
    public void exitGame(Activity activity) {
    	// Gated, so before initialization the activity is not passed on and nothing happens.
    	if (isInited()) {
    		EMAManager.getInstance().exitGame(activity);
    	}
    }
    
    public void userRating() {
    	if (isInited()) {
    		EMAManager.getInstance().userRating();
    	}
    }
    
    /**
     * Not gated; the translated text arrives through callBack.
     */
    public void getTranslation(String text, String toLanguage, final TranslationCallBack callBack) {
    	EMAManager.getInstance().getTranslation(text, toLanguage, callBack);
    }

    public boolean checkUpdate() {
       return EMAManager.getInstance().checkUpdate();
    }

    /**
     * Not gated; the outcome goes to callBack.
     */
    public void bindInfo(String pathId, final BaseCallBack callBack) {
    	EMAManager.getInstance().bindInfo(pathId, callBack);
    }
    
    public boolean isBindEmail() {
    	return EMAManager.getInstance().isBindEmail();
    }
    
    public boolean isBindExchange() {
    	return EMAManager.getInstance().isBindExchange();
    }

    public void bindEmail(final BaseCallBack callBack) {
    	EMAManager.getInstance().bindEmail(callBack);
    }

    /**
     * Not gated, unlike the server calls that take the same serverId and roleId.
     */
    public void claimReward(final String serverId, final String roleId, final String pathId, final BaseCallBack callBack) {
    	EMAManager.getInstance().claimReward(serverId, roleId, pathId, callBack);
    }

    public void reCall(String roleId, String type, final ReCallCallBack callBack) {
    	EMAManager.getInstance().reCall(roleId, type, callBack);
    }

    public void getVIPLevel(String serverId, String roleId, final VIPLevelCallBack callBack) {
    	EMAManager.getInstance().getVIPLevel(serverId, roleId, callBack);
    }
    /**
	*打开调试开关接口
	**/
    public void setDebugMode(boolean debug) {
    	EMAManager.getInstance().setDebugMode(debug);
    }
    
    /**
     * Every gate in this class goes through this method. It asks EMAManager each time instead of
     * caching the answer, so a change in EMAManager's state takes effect on the next call.
     */
    private static boolean isInited() {
    	return EMAManager.getInstance().isInited();
    }
    
    /**
     * The Application-level hooks here and below skip the isInited gate, so they reach EMAManager
     * before initialization.
     */
    public void onCreate(Application application) {
    	 EMAManager.getInstance().onCreate(application);
    }

    /**
     * Returns the Context that EMAManager produces from base, which may differ from base itself.
     */
    public Context attachBaseContext(Context base) {
    	return EMAManager.getInstance().attachBaseContext(base);
    }

    public void onConfigurationChanged(Application application, Configuration newConfig) {
    	EMAManager.getInstance().onConfigurationChanged(application, newConfig);
    }
    /**
    *分享接口
    **/
    public void shareLinkContent(String url, String hashtag, final FBShareCallBack callBack) {
    	// Not gated; the share outcome goes to callBack.
    	EMAManager.getInstance().shareLinkContent(url, hashtag, callBack);
    }

    public void sharePhoto(final Bitmap bitmap, String hashtag, final FBShareCallBack callBack) {
    	EMAManager.getInstance().sharePhoto(bitmap, hashtag, callBack);
    }

    /**
     * The platform int and imageOrUrl are forwarded as received; their meaning is decided in
     * EMAManager.
     */
    public void shareForThirdParty(int platform, String imageOrUrl, String text, String hashtag, final EMAShareCallBack callBack) {
    	EMAManager.getInstance().shareForThirdParty(platform, imageOrUrl, text, hashtag, callBack);
    }

    /**
     * Before initialization, reports are discarded rather than queued.
     */
    public void logReport(String type, String data) {
    	if (isInited())
    	    EMAManager.getInstance().logReport(type, data);
    }

    public void savePushData(int pushType, String title, String msg, long time, int utc, int dataType, String className) {
    	// Gated like logReport, so push data given before initialization is not saved.
    	if (isInited())
    	    EMAManager.getInstance().savePushData(pushType, title, msg, time, utc, dataType, className);
    }

    /**
     * Not gated, and neither is closeService.
     */
    public void startService() {
    	EMAManager.getInstance().startService();
    }

    public void closeService() {
    	EMAManager.getInstance().closeService();
    }

    public void deletPushData(Activity activity) {
    	// Gated; before initialization no push data is deleted.
    	if (isInited())
       	    EMAManager.getInstance().deletPushData(activity);
    }

    public void onResume() {
    	// Unlike onCreate and attachBaseContext, the activity lifecycle hooks onResume, onPause
    	// and onDestroy are gated, so calls made before initialization never reach EMAManager.
    	if (isInited())
    	    EMAManager.getInstance().onResume();
    }

    public void onPause() {
    	if (isInited())
    	    EMAManager.getInstance().onPause();
    }

    public void onDestroy() {
    	if (isInited())
    	    EMAManager.getInstance().onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Not gated, so results that arrive before initialization still reach EMAManager.
    	EMAManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	EMAManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /*多服*/
    public void fetchServers(String serverId, String utc, String columns,String pageNum, String limit, FetchServersCallBack callBack) {
    	// Gated like the other server calls. If the gate fails, callBack is never invoked.
    	if (isInited())
    	    EMAManager.getInstance().fetchServers(serverId, utc, columns, pageNum, limit, callBack);
    }
    
    public void fetchServersExt(String serverId, String utc, String columns, String pageNum, String limit, FetchServersCallBack callBack) {
    	if (isInited())
    	    EMAManager.getInstance().fetchServersExt(serverId, utc, columns, pageNum, limit, callBack);
    }
    
    /**
     * Adds a type argument to the five paging and filter arguments and is otherwise gated the same
     * way.
     */
    public void fetchServers(String serverId, String utc, String columns, String pageNum, String limit, String type, FetchServersCallBack callBack) {
    	if (isInited())
    	    EMAManager.getInstance().fetchServers(serverId, utc, columns, pageNum, limit, type, callBack);
    }
    
    /**
     * The same arguments as the six-argument fetchServers; the reply comes to an EMAnewServersCallBack.
     */
    public void fetchServersNew(String serverId, String utc, String columns, String pageNum, String limit, String type, EMAnewServersCallBack callBack) {
    	if (isInited())
    	    EMAManager.getInstance().fetchServersNew(serverId, utc, columns, pageNum, limit, type, callBack);
    }
    
    /**
     * Gated; only the columns selection is forwarded.
     */
    public void fetchNewServers(String columns, FetchNewServersCallBack callBack) {
    	if (isInited())
           EMAManager.getInstance().fetchNewServers(columns, callBack);
    }

    public void fetchMyServers(String columns, FetchMyServersCallBack callBack) {
    	if (isInited())
    		EMAManager.getInstance().fetchMyServers(columns, callBack);
    }

    public void connectServer(String serverId, String roleId, String roleName) {
    	// This overload forwards null as the ConnectServersCallBack.
    	if (isInited())
    	    EMAManager.getInstance().connectServer(serverId, roleId, roleName,null);
    }
    
    public void connectServer(String serverId, String roleId, String roleName, ConnectServersCallBack callBack) {
    	if (isInited())
    	    EMAManager.getInstance().connectServer(serverId, roleId, roleName, callBack);
    }

    /**
     * Also carries roleJob, roleLevel and iconUrl through to EMAManager; gated like the shorter
     * overloads.
     */
    public void connectServer(String serverId, String roleId, String roleName, String roleJob, String roleLevel, String iconUrl, ConnectServersCallBack callBack) {
    	if (isInited())
    		EMAManager.getInstance().connectServer(serverId, roleId, roleName, roleJob, roleLevel, iconUrl, callBack);
    }
                                                
    /**
     * Gated; status is forwarded as a string, unchanged.
     */
    public void operateServerData(String serverId, String roleId, String status) {
    	if (isInited())
    		EMAManager.getInstance().operateServerData(serverId, roleId, status);
    }
    
    /**
     * Not gated. This getter and the getters that follow return EMAManager's values directly,
     * whatever its initialization state.
     */
    public int getBatteryPct() {
    	return EMAManager.getInstance().getBatteryPct();
    }
    
    public void restartApp() {
    	EMAManager.getInstance().restartApp();
    }
    
    public String getVersion() {
    	return EMAManager.getInstance().getVersion();
    }

    public String getVersionNum() {
    	return EMAManager.getInstance().getVersionNum();
    }
    
    public String getStatus() {
    	return EMAManager.getInstance().getStatus();
    }
    
    public String getCdn() {
    	return EMAManager.getInstance().getCdn();
    }

    public String getResourceVersion() {
    	return EMAManager.getInstance().getResourceVersion();
    }

    public String getSystemName() {
    	return EMAManager.getInstance().getSystemName();
    }

    public String getDeviceName() {
    	return EMAManager.getInstance().getDeviceName();
    }

    public String getDeviceId() {
    	return EMAManager.getInstance().getDeviceId();
    }

    public int getOpId() {
    	return EMAManager.getInstance().getOpId();
    }
    
    public String getTime() {
    	return EMAManager.getInstance().getTime();
    }

    public String getClientIp() {
    	return EMAManager.getInstance().getClientIp();
    }
    
    public String getNoticeUrl() {
    	return EMAManager.getInstance().getNoticeUrl();
    }
    
    public long getMaintainTime() {
    	return EMAManager.getInstance().getMaintainTime();
    }
    
    public void refreshGameInfo(final BaseCallBack callback) {
    	EMAManager.getInstance().refreshGameInfo(callback);
    }
    
    /**
     * Not gated; the activity is handed to EMAManager along with the language string.
     */
    public void setLanguage(Activity activity, String language) {
    	EMAManager.getInstance().setLanguage(activity, language);
    }
    
    public String getLanguage(Activity activity) {
    	return EMAManager.getInstance().getLanguage(activity);
    }
    
    /**
     * Not gated; the flag goes straight to EMAManager.
     */
    public void setCheckGoogleApi(boolean enable) {
    	EMAManager.getInstance().setCheckGoogleApi(enable);
    }
    
    public void copyString(String value) {
    	EMAManager.getInstance().copyString(value);
    }

    /**
     * Returns EMAManager's boolean unchanged; openDiscordUrl below does the same.
     */
    public boolean openFBUrl(String url) {
    	return EMAManager.getInstance().openFBUrl(url);
    }

	public boolean openDiscordUrl(String url) {
    	return EMAManager.getInstance().openDiscordUrl(url);
    }

    /**
     * The type selects an operation inside EMAManager, and params is forwarded as the same map
     * object.
     */
    public void otherFun(int type, Map<String, Object> params) {
    	EMAManager.getInstance().otherFun(type, params);
    }
    
    /**
     * Private, so instances come only from getInstance.
     */
    private EMAOverseasSDK() {
    }

    /**
     * Holds the single instance. It is set only inside the synchronized getInstance.
     */
    private static EMAOverseasSDK emaInstance = null;
}
