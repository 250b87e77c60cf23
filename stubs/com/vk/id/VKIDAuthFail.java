package com.vk.id;

/** Stand-in for VK ID (not served): why a sign-in failed or was cancelled. */
public class VKIDAuthFail {
    private final String description;

    public VKIDAuthFail(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
