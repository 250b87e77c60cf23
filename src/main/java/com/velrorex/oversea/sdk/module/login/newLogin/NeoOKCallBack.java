/*
 * Callback type with one abstract onOk method, stored by NeoForGotRePassView.showView.
 */
package com.velrorex.oversea.sdk.module.login.newLogin;

public abstract class NeoOKCallBack {
    abstract void onOk();
}
