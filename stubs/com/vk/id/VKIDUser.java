package com.vk.id;

/** Stand-in for VK ID (not served): the signed-in user's data. */
public class VKIDUser {
    private final String email;

    public VKIDUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
