/*
 * Wraps the VK ID SDK as a process-wide singleton for VK login and logout. init stores the
 * context, initializes the SDK and records success in isInit. login calls authorize with the given
 * activity and turns an access token into a VKUser for the callback. logout asks the SDK to end
 * the session only after a successful init. Both authorize and logout cast the stored context to
 * LifecycleOwner, so it must be one, such as an AppCompatActivity, or the cast throws.
 */
package com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.vk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LifecycleOwner;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.LoginThirdCallback;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.OAuthUser;
import com.vk.id.AccessToken;
import com.vk.id.VKID;
import com.vk.id.VKIDAuthFail;
import com.vk.id.auth.AuthCodeData;
import com.vk.id.auth.VKIDAuthCallback;
import com.vk.id.auth.VKIDAuthParams;
import com.vk.id.logout.VKIDLogoutCallback;
import com.vk.id.logout.VKIDLogoutFail;
import com.vk.id.logout.VKIDLogoutParams;

public class VkManager {

    private static VkManager vkManager;

    /**
     * Becomes true only when VKID init returns without throwing; logout is skipped while it is
     * false.
     */
    private boolean isInit = false;

    public static final synchronized VkManager getInstance() {
        if (vkManager == null) {
            vkManager = new VkManager();
        }
        return vkManager;
    }

    private Context act;
    private LoginThirdCallback callback;

    public void init(Context act) {
        this.act = act;

        try {
            EMALog.i("VK init!!!");
            VKID.Companion.init(act);
            isInit = true;
            EMALog.i("VK init end:");
        } catch (Exception e) {
            EMALog.i("VK init failed:" + e.getMessage());
        }
    }

    /**
     * Uses the context stored by the most recent init or login call as the lifecycle owner; the
     * outcome is only logged.
     */
    public void logout() {
        if (isInit) {
            EMALog.i("VK logout!!!");

            VKID.Companion.getInstance().logout(new VKIDLogoutCallback() {
                @Override
                public void onSuccess() {
                    EMALog.i("VK VKIDLogoutCallback!");
                }

                @Override
                public void onFail(VKIDLogoutFail vkidLogoutFail) {
                    EMALog.i("VK onFail!" + vkidLogoutFail.getDescription());
                }
            }, (LifecycleOwner) act, new VKIDLogoutParams.Builder().build());
        }

    }

    public void login(Activity act, final LoginThirdCallback callback) {
        this.act = act;
        this.callback = callback;

        EMALog.i("VK login:");

        VKID.Companion.getInstance().authorize((LifecycleOwner) act, new VKIDAuthCallback() {
            @Override
            public void onAuth(AccessToken accessToken) {
                EMALog.i("VK onSuccess:" + accessToken.getUserID());
                OAuthUser vkUser = new VKUser();
                vkUser.setToken(accessToken.getToken());
                vkUser.setUserId(String.valueOf(accessToken.getUserID()));
                try {
                    vkUser.setShowName(String.valueOf(accessToken.getUserData().getEmail()));
                } catch (Exception e) {
                }

                callback.onSuccess(vkUser);
            }

            // Auth codes are only logged; no callback fires for them.
            @Override
            public void onAuthCode(AuthCodeData authCodeData, boolean b) {
                EMALog.i("VK onAuthCode" + authCodeData.toString());
            }

            @Override
            public void onFail(VKIDAuthFail vkidAuthFail) {
                EMALog.i("VK onFail" + vkidAuthFail.getDescription());
                callback.onFailure(vkidAuthFail.getDescription());
            }
        }, new VKIDAuthParams.Builder().build());

    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

}
