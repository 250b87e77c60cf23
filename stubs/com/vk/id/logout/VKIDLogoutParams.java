package com.vk.id.logout;

/** Stand-in for VK ID (not served): sign-out options; the defaults only. */
public class VKIDLogoutParams {
    public static class Builder {
        public VKIDLogoutParams build() {
            return new VKIDLogoutParams();
        }
    }
}
