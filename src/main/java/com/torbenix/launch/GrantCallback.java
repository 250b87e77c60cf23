/*
 * Per-permission outcome listener: granted, denied, or denied without asking again.
 */
package com.torbenix.launch;

public interface GrantCallback {
    void onGranted(String permission);
    void onDeny(String permission);
    void onDenyNeverAsk(String permission);
}
