/*
 * Wraps the SDK's server-list and role-report HTTP calls: paged and filtered server lists, newly
 * opened servers, the player's own servers, reporting that a role connected to a server, and
 * sending a role status change. Each public entry builds a HashMap of request parameters, runs the
 * request on a worker thread through ThreadUtil, parses the reply as JSON and branches on its
 * integer "code" field, where 0 means success. Signed calls add timestamp and client_id and then
 * compute "sign" over everything put so far. Connect and status reports retry with growing waits,
 * counted on this singleton and shared by every call.
 */
package com.velrorex.oversea.sdk.module.servers;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.callback.ConnectServersCallBack;
import com.velrorex.oversea.sdk.callback.FetchMyServersCallBack;
import com.velrorex.oversea.sdk.callback.FetchNewServersCallBack;
import com.velrorex.oversea.sdk.callback.FetchServersCallBack;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.login.EMAUser;
import com.velrorex.oversea.sdk.module.login.UserInfo;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServersManager {

    /**
     * Lazily created singleton; getInstance is synchronized on the class, so concurrent first
     * calls still produce one instance.
     */
    private static ServersManager mServerManager;
    /**
     * Connect retry counter for the whole process, shared by every connectServer failure. It is
     * only ever incremented in this class, so the retry budget is used up across all connects, not
     * per connect.
     */
    private final AtomicInteger retryTime = new AtomicInteger();
    /**
     * Status-report retry counter, shared by every operateServerData failure and only ever
     * incremented in this class; it is read and written directly, not atomically.
     */
    private int deleteRetryTime = 0;
    public static synchronized ServersManager getInstance(){
        if (mServerManager == null){
            mServerManager = new ServersManager();
        }
        return mServerManager;
    }

    private ServersManager() { }

    /**
     * Sends no type, so "type" is left out of the query, and flag defaults to "0".
     */
    public void fetchServers(final Activity activity, final String server_id,
                             final String utc, final String columns,
                             final String page_num, final String limit,
                             FetchServersCallBack fetchServersCallBack) {
        fetchServers(activity,server_id,utc,columns,page_num,limit,"","0",fetchServersCallBack);
    }
    /**
     * Keeps the caller's type and fixes flag to "0"; an empty type is left out of the query.
     */
    public void fetchServers(final Activity activity, final String server_id,
                             final String utc, final String columns,
                             final String page_num, final String limit,
                             final String type,
                             FetchServersCallBack fetchServersCallBack) {
        fetchServers(activity,server_id,utc,columns,page_num,limit,type,"0",fetchServersCallBack);
    }
    /**
     * Requests one page of the server list. Errors are reported as 70001 (both utc and page_num
     * empty), 70000 (server code not 0), 100001 (socket timeout) or 70002 (any other exception,
     * including JSON parse errors). Only success is posted to the UI thread; error callbacks run
     * on the worker thread, except 70001, which runs on the caller's thread.
     */
    public void fetchServers(final Activity activity, final String server_id,
                             final String utc, final String columns,
                             final String page_num, final String limit,
                             final String type,
                             final String flag,
                             final FetchServersCallBack fCallBack){
        // Only rejects the call when both values are empty; with just one empty the request still
        // goes out, carrying that value unchanged.
        if (TextUtils.isEmpty(utc) && TextUtils.isEmpty(page_num)){
            fCallBack.didError(70001, "utc or page_num is null!");
            return;
        }

        // The caller returns at once; everything below, including building parameters and reading
        // login info, runs on a worker thread.
        ThreadUtil.runInSubThread(new Runnable(){
            @Override
            public void run(){
                try{
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("game_id", "" + ResourceUtil.getGameId(activity));
                    // Sent as it is: doGet encodes every value.
                    params.put("utc", utc);
                    params.put("page_num", page_num);
                    if (!TextUtils.isEmpty(type)){
                        params.put("type", type);
                    }
                    if (!TextUtils.isEmpty(server_id)){
                        params.put("server_id", server_id);
                    }
                    if (!TextUtils.isEmpty(columns)) {
                        params.put("columns", columns);
                    }
                    if (!TextUtils.isEmpty(limit)){
                        params.put("limit", limit);
                    }
                    if (!TextUtils.isEmpty(flag)){
                        params.put("flag", flag);
                    }

                    // The account is optional here: with no login info, or login info without an
                    // account, the list is still fetched without it.
                    UserInfo userInfo = EMAUser.getInstance().getUserLoginInfo(activity);
                    if (userInfo != null && userInfo.getAccount() != null) {
                        params.put("account", userInfo.getAccount());
                    }

                    // is_test, version and op_id are sent together, and only once the app version
                    // is known to InitManager; before that the request carries just the game and
                    // paging fields.
                    if (!TextUtils.isEmpty(InitManager.getInstance().getAppVersion())) {
                        params.put("is_test", InitManager.getInstance().getIsTest() + "");
                        params.put("version", InitManager.getInstance().getAppVersion());
                        params.put("op_id", "" + ResourceUtil.getOpId(activity));
                    }
                    // Always sent, even before the app version is known; the value is whatever
                    // InitManager holds, made into text by concatenation.
                    params.put("unity_version", "" + InitManager.getInstance().getUnityVersion());

                    HttpRequestor requestor = new HttpRequestor();
                    // Blocks this worker thread until the reply arrives; a read timeout surfaces
                    // as the SocketTimeoutException handled at the end.
                    final String data = requestor.doGet(CheckUrl.getFetchServersUrl(), params);
                    EMALog.i("fetchServers:" + data);

                    // A reply that is not a JSON object, or lacks "code" or "msg", throws here and
                    // ends in didError 70002.
                    final JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");

                    // Version fields are optional: all three are read before anything is stored,
                    // so if any one is missing none of them is applied, and the failure is only
                    // logged and does not block the list callback.
                    try {
                        int is_update = jsonObject.getInt("is_update");
                        String updateUrl = jsonObject.getString("url");
                        String resourceVersion = jsonObject.getString("resource_version");
                        EMALog.i("is_update：" +  is_update
                                +" ,updateUrl：" + updateUrl
                                +"  ，new resourceVersion： " + resourceVersion);

                        InitManager.getInstance().setIs_update(is_update);
                        InitManager.getInstance().setUpdateUrl(updateUrl);
                        EMALog.i("getResourceVersion()： " + SdkConfig.getInstance().getResourceVersion());
                        // Only a changed resource version is written back, so the stored value
                        // moves only when the server reports a different one.
                        if (!SdkConfig.getInstance().getResourceVersion().equals(resourceVersion)){
                            SdkConfig.getInstance().setResourceVersion(resourceVersion);
                            EMALog.i("get new resourceVersion： " + SdkConfig.getInstance().getResourceVersion());
                        }
                    } catch (Exception e) {
                        EMALog.w("请求服务器内获取版本错误："+e.getLocalizedMessage());
                    }
                    // The update flag and URL are stored before the callback fires, so the caller
                    // can read them from InitManager inside didSuccess.
                    if (code == 0) {
                        ThreadUtil.runInUiThread(new Runnable(){
                            @Override
                            public void run(){
                                fCallBack.didSuccess(jsonObject);
                            }
                        });

                    } else {
                        // Unlike success, this runs directly on the worker thread, with the whole
                        // reply in the message.
                        fCallBack.didError(70000, "code:" + code + " , msg:" + msg
                                + " , jsonObject:" + jsonObject.toString());
                    }
                }catch (SocketTimeoutException e){
                    e.printStackTrace();
                    fCallBack.didError(100001, e.getMessage());
                }catch (Exception e){
                    e.printStackTrace();
                    fCallBack.didError(70002, e.getMessage());
                }
            }
        });
    }

    /**
     * Fetches the list of newly opened servers for this game, optionally limited to the given
     * columns. It uses the same error codes as fetchServers, except that there is no 70001 check.
     */
    public void fetchNewServers(final Activity activity, final String columns, final FetchNewServersCallBack fetchNewServersCallBack){
        ThreadUtil.runInSubThread(new Runnable(){
            @Override
            public void run(){
                try{
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("game_id", "" + ResourceUtil.getGameId(activity));
                    // An empty columns value is simply left out, and the server applies its own
                    // default.
                    if (!TextUtils.isEmpty(columns)) {
                        params.put("columns", columns);
                    }

                    HttpRequestor requestor = new HttpRequestor();
                    final String data = requestor.doGet(CheckUrl.getNewServersUrl(), params);
                    EMALog.e("fetchNewServers:" + data);

                    final JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    // Read before the code is checked, so a failing reply without a "data" array
                    // throws and reaches the caller as 70002 instead of 70000.
                    final JSONArray jsonArray = jsonObject.getJSONArray("data");
                    // The array, not the whole reply, is what the success callback receives.
                    if (code == 0) {
                        ThreadUtil.runInUiThread(new Runnable(){
                            @Override
                            public void run(){
                                fetchNewServersCallBack.didSuccess(jsonArray);
                            }
                        });

                    } else {
                        // Runs on the worker thread and includes the data array in the message.
                        fetchNewServersCallBack.didError(70000, "code:" + code + " , msg:" + msg
                                + " , data:" + jsonArray.toString());
                    }
                }catch (SocketTimeoutException e){
                    e.printStackTrace();
                    fetchNewServersCallBack.didError(100001, e.getMessage());
                }catch (Exception e){
                    e.printStackTrace();
                    fetchNewServersCallBack.didError(70002, e.getMessage());
                }
            }
        });
    }

    /**
     * Leaves type empty, which drops it from the query.
     */
    public void fetchServersExt(Activity activity, String server_id,
                                String utc, String columns,
                                String page_num, String limit,
                                FetchServersCallBack fetchServersCallBack) {
        fetchServersExt(activity,server_id,utc,columns,page_num,limit,"",fetchServersCallBack);
    }

    /**
     * A slimmer variant of fetchServers against a separate endpoint: it sends no account, flag,
     * is_test, version or unity_version, and does not read update or resource-version fields from
     * the reply. Its error codes match fetchServers.
     */
    public void fetchServersExt(final Activity activity, final String server_id,
                                final String utc, final String columns,
                                final String page_num, final String limit,
                                final String type,
                                final FetchServersCallBack fCallBack) {
        // Same guard as fetchServers: it fails only when both utc and page_num are empty, and
        // calls back on the caller's thread.
        if (TextUtils.isEmpty(utc) && TextUtils.isEmpty(page_num)){
            fCallBack.didError(70001, "utc or page_num is null!");
            return;
        }

        ThreadUtil.runInSubThread(new Runnable(){
            @Override
            public void run() {
                try{
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("game_id", "" + ResourceUtil.getGameId(activity));
                    params.put("utc", utc);
                    params.put("page_num", page_num);
                    if (!TextUtils.isEmpty(type)){
                        params.put("type", type);
                    }
                    if (!TextUtils.isEmpty(server_id)){
                        params.put("server_id", server_id);
                    }
                    if (!TextUtils.isEmpty(columns)) {
                        params.put("columns", columns);
                    }
                    if (!TextUtils.isEmpty(limit)) {
                        params.put("limit", limit);
                    }
                    // op_id goes out only once InitManager knows the app version, matching the
                    // gate in fetchServers.
                    if (!TextUtils.isEmpty(InitManager.getInstance().getAppVersion())) {
                        params.put("op_id", "" + ResourceUtil.getOpId(activity));
                    }

                    HttpRequestor requestor = new HttpRequestor();
                    final String data = requestor.doGet(CheckUrl.getFetchExtServersUrl(), params);
                    EMALog.i("fetchServers:" + data);

                    // As in fetchServers, a malformed reply or missing "code" or "msg" ends in
                    // 70002.
                    final JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");

                    if (code == 0) {
                        ThreadUtil.runInUiThread(new Runnable(){
                            @Override
                            public void run(){
                                fCallBack.didSuccess(jsonObject);
                            }
                        });

                    } else {
                        fCallBack.didError(70000, "code:" + code + " , msg:" + msg
                                + " , jsonObject:" + jsonObject.toString());
                    }
                }catch (SocketTimeoutException e){
                    e.printStackTrace();
                    fCallBack.didError(100001, e.getMessage());
                }catch (Exception e){
                    e.printStackTrace();
                    fCallBack.didError(70002, e.getMessage());
                }
            }
        });
    }

    /**
     * Fetches the servers the logged-in account has played on, as a signed POST; the success
     * callback receives the reply's "data" array on the UI thread.
     */
    public void fetchMyServers(final Activity activity, final String columns,
                               final FetchMyServersCallBack fetchMyServersCallBack){
        ThreadUtil.runInSubThread(new Runnable(){
            @Override
            public void run(){
                try{
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("game_id", "" + ResourceUtil.getGameId(activity));
                    params.put("op_id", "" + ResourceUtil.getOpId(activity));
                    // An empty columns value is sent as "0" here rather than left out.
                    if (TextUtils.isEmpty(columns)) {
                        params.put("columns", "0");
                    } else {
                        params.put("columns", columns);
                    }
                    // There is no null check, unlike fetchServers: missing login info raises an
                    // exception that is caught below and reported as 70002.
                    params.put("account", EMAUser.getInstance().getUserLoginInfo(activity).getAccount());
                    params.put("timestamp", EMAUtil.getTimestamp());
                    // These two must be in the map before the sign is computed, because getSign
                    // receives the map as filled so far.
                    params.put("client_id", SdkConfig.getInstance().getClient_id());
                    // Must be the last put: any parameter added after this line would go out
                    // without being covered by the sign.
                    params.put("sign", EMAUtil.getSign(params));

                    HttpRequestor requestor = new HttpRequestor();
                    // POST is used here, unlike the list fetches, which use GET.
                    final String data = requestor.doPost(CheckUrl.getMyServersUrl(), params);
                    EMALog.i("fetchMyServers:" + data);

                    final JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    // As in fetchNewServers, a failing reply that has no "data" array becomes
                    // 70002.
                    final JSONArray jsonArray = jsonObject.getJSONArray("data");
                    if (code == 0) {
                        ThreadUtil.runInUiThread(new Runnable(){
                            @Override
                            public void run(){
                                fetchMyServersCallBack.didSuccess(jsonArray);
                            }
                        });

                    } else {
                        fetchMyServersCallBack.didError(70000, "code:" + code + " , msg:" + msg
                                + " , data:" + jsonArray.toString());
                    }
                }catch (SocketTimeoutException e){
                    e.printStackTrace();
                    fetchMyServersCallBack.didError(100001, e.getMessage());
                }catch (Exception e){
                    e.printStackTrace();
                    fetchMyServersCallBack.didError(70002, e.getMessage());
                }
            }
        });
    }

    /**
     * Sends ext as empty, so no ext parameter is sent, and reads the account from the current
     * login on the caller's thread; if there is no login info, the exception is thrown to the
     * caller.
     */
    public void connectServer(final Activity activity, final String serverId,
                              final String roleId, final String roleName,
                              ConnectServersCallBack connectServersCallBack) {
        connectServer(activity,serverId,roleId,roleName,"",
                EMAUser.getInstance().getUserLoginInfo(activity).getAccount(),connectServersCallBack);
    }

    /**
     * Like the short overload, it reads the account on the caller's thread before any work is
     * scheduled.
     */
    public void connectServer(final Activity activity, final String serverId,
                              final String roleId, final String roleName,
                              final String ext,
                              ConnectServersCallBack connectServersCallBack) {
        connectServer(activity,serverId,roleId,roleName,ext,
                EMAUser.getInstance().getUserLoginInfo(activity).getAccount(),connectServersCallBack);
    }
    /**
     * Reports that a role entered a server, as a signed POST. On a non-zero code or any exception,
     * it calls the callback once with the error and then schedules a silent retry. Callbacks, when
     * given, run on the worker thread.
     */
    public void connectServer(final Activity activity, final String serverId,
                              final String roleId, final String roleName,
                              final String ext,
                              final String account,
                              final ConnectServersCallBack serverCallBack) {
        // Skips only when all three are empty, and then only logs: the callback is never invoked,
        // so a caller waiting on it gets no answer.
        if (TextUtils.isEmpty(serverId) && TextUtils.isEmpty(roleId) && TextUtils.isEmpty(roleName)) {
            EMALog.e("serverId or roleId is null!");
            return;
        }

        ThreadUtil.runInSubThread(new Runnable() {

            @Override
            public void run() {
                try{
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("game_id", "" + ResourceUtil.getGameId(activity));
                    params.put("server_id", serverId);
                    params.put("op_id", "" + ResourceUtil.getOpId(activity));
                    params.put("account", account);
                    // typ is fixed to "0" for every connect report and is covered by the sign.
                    params.put("typ", "0");
                    params.put("timestamp", EMAUtil.getTimestamp());
                    params.put("client_id", SdkConfig.getInstance().getClient_id());
                    params.put("role_id", roleId);
                    params.put("role_name", roleName);
                    params.put("device_id", EMAUtil.getDEVICE_ID(activity));
                    // ext is sent Base64-encoded from its bytes in the platform default charset;
                    // an empty ext is left out and so is not part of the sign.
                    if (!TextUtils.isEmpty(ext)) {
                        EMALog.e("Base64 ext：" + Base64.encodeToString(ext.getBytes(), Base64.DEFAULT));
                        params.put("ext", Base64.encodeToString(ext.getBytes(), Base64.DEFAULT));
                    }
                    // All fields above, including device_id and the optional ext, are signed; each
                    // retry rebuilds the map, so it carries a fresh timestamp and sign.
                    params.put("sign", EMAUtil.getSign(params));
                    EMALog.e("connectServer! serverId params:" + params.toString());

                    HttpRequestor requestor = new HttpRequestor();
                    final String data = requestor.doPost(CheckUrl.getConnectServerUrl(), params);
                    EMALog.i("connectServer:" + data);

                    final JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.getInt("code");
                    // An absent callback is allowed: retries pass null, so only the first attempt
                    // can report back.
                    if (code == 0) {
                        if (serverCallBack != null) serverCallBack.didSuccess();
                        EMALog.i("connectServer success!");
                    } else {
                        //retry again !
                        if (serverCallBack != null) serverCallBack.didError(code, data);
                        // Runs after the error callback, on this same worker thread, which then
                        // sleeps through the wait inside retry.
                        retry(activity, serverId, roleId, roleName, ext, account);
                    }
                }catch (SocketTimeoutException e){
                    e.printStackTrace();
                    if (serverCallBack != null) serverCallBack.didError(100001, e.getMessage());
                    retry(activity, serverId, roleId, roleName, ext, account);
                }catch (Exception e){
                    if (serverCallBack != null) serverCallBack.didError(70002, e.getLocalizedMessage());
                    e.printStackTrace();
                    retry(activity, serverId, roleId, roleName, ext, account);
                }
            }
        });
    }

    /**
     * Waits, then calls connectServer again with a null callback, which schedules a new worker
     * thread. A chain of failures therefore hops threads, and every hop spends one step of the
     * shared counter.
     */
    private void retry(final Activity activity, final String serverId,
                       final String roleId, final String roleName,
                       final String ext,
                       final String account) {

        EMALog.e("connectServer Will try again soon");
        try {
            // The pre-increment makes the first retry wait 30 s and the 19th wait 570 s. Summed,
            // that is 30 s × (1 + … + 19) = 5700 s of waiting. The 20th failure and any after it
            // stop retrying.
            // Taken atomically, as connects failing at once on several worker threads share it.
            final int retryTime = this.retryTime.incrementAndGet();
            // Once the counter reaches 20, this and any later connect failure do nothing further,
            // for every connect made afterward, since nothing resets it.
            if(retryTime < 20){
                Thread.sleep(30000 * retryTime);
                // Returns as soon as the new attempt is scheduled; the attempt's outcome is never
                // reported to the first caller.
                connectServer(activity, serverId, roleId, roleName, ext, account,null);
                // Logged after scheduling, so it can appear before or after the attempt's own
                // logs.
                EMALog.e("connectServer retryTime :  " + retryTime);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Fills in the account from the current login on the caller's thread; with no login info, the
     * exception is thrown to the caller.
     */
    public void operateServerData(final Activity activity, final String serverId,
                              final String roleId, final String status) {
        operateServerData(activity,serverId,roleId,status,EMAUser.getInstance().getUserLoginInfo(activity).getAccount());
    }
    /**
     * Reports a status change for a role on a server, as a signed POST to the delete-server
     * endpoint. There is no callback: success and failure are only logged, and failures retry
     * through deleteretry.
     */
    public void operateServerData(final Activity activity, final String serverId,
                              final String roleId, final String status,
                              final String account) {
        // As in connectServer, the call is dropped with only a log line when serverId, roleId and
        // status are all empty.
        if (TextUtils.isEmpty(serverId) && TextUtils.isEmpty(roleId) && TextUtils.isEmpty(status)) {
            EMALog.e("serverId or roleId is null!");
            return;
        }
        ThreadUtil.runInSubThread(new Runnable() {

            @Override
            public void run() {
                try {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("game_id", "" + ResourceUtil.getGameId(activity));
                    params.put("server_id", serverId);
                    params.put("op_id", "" + ResourceUtil.getOpId(activity));
                    params.put("timestamp", EMAUtil.getTimestamp());
                    params.put("client_id", SdkConfig.getInstance().getClient_id());
                    params.put("role_id", roleId);
                    params.put("status", status);
                    params.put("account",account);

                    // The sign covers the eight fields above; adding a field after this line would
                    // leave it unsigned.
                    params.put("sign", EMAUtil.getSign(params));

                    EMALog.i("deleteServerData! serverId params:" + params.toString());

                    HttpRequestor requestor = new HttpRequestor();
                    // Despite the generic method name, every status goes to the delete-server URL.
                    final String data = requestor.doPost(CheckUrl.getDeleteServerUrl(), params);
                    EMALog.i("deleteServerData:" + data);

                    final JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.getInt("code");
                    // Any non-zero code counts as failure and is retried, no matter what the code
                    // is.
                    if (code == 0) {
                        EMALog.i("deleteServerData success!");
                    } else {
                        EMALog.i("deleteServerData error!" + code);
                        // Both error paths and exceptions lead to the same retry, with no
                        // difference by cause.
                        deleteretry(activity, serverId, roleId, status, account);
                    }

                }catch(SocketTimeoutException e) {
                    e.printStackTrace();
                    deleteretry(activity, serverId, roleId, status,account);
                } catch(Exception e){
                    e.printStackTrace();
                    deleteretry(activity, serverId, roleId, status,account);
                }
            }
        });
        }

    /**
     * Same pattern as retry, with a 15 s step and its own counter, which is shared across all
     * status reports.
     */
    private void deleteretry(final Activity activity, final String serverId,
                          final String roleId, final String status,
                          final String account) {

        EMALog.e("deleteretry Will try again soon");
        try {
            // Pre-increment: the first failure waits 15 s and the 19th waits 285 s, for 15 s × 190
            // = 2850 s in total. The 20th failure and any later one stop retrying.
            if(++deleteRetryTime < 20){
                // Sleeps on the worker thread that hit the failure, which holds that thread for
                // the whole wait.
                Thread.sleep(15000 * deleteRetryTime);
                // Rebuilds and re-signs the request on a new worker thread; a further failure
                // there goes back through this method and raises the shared count again.
                operateServerData(activity, serverId, roleId, status,account);
                EMALog.e("deleteretry retryTime :  " + deleteRetryTime);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
