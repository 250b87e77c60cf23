package com.vk.id.logout;

/** Stand-in for VK ID (not served): the answer to a sign-out. */
public interface VKIDLogoutCallback {
    void onSuccess();

    void onFail(VKIDLogoutFail fail);
}
