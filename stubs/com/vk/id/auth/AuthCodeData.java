package com.vk.id.auth;

/** Stand-in for VK ID (not served): an auth code; the stand-in's sign-in gives tokens only. */
public class AuthCodeData {
}
