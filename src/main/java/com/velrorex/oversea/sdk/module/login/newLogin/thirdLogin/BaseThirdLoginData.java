/*
 * Describes one third-party login option for a view: its click handler, a key, an image string and
 * a user type.
 */
package com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin;

import android.view.View;

public interface BaseThirdLoginData {

    View.OnClickListener getClick();

    void click(View v);

    String loginKey();

    String getImage();

    String getUserType();
}
