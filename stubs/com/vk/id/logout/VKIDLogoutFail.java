package com.vk.id.logout;

/** Stand-in for VK ID (not served): why a sign-out failed. */
public class VKIDLogoutFail {
    private final String description;

    public VKIDLogoutFail(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
