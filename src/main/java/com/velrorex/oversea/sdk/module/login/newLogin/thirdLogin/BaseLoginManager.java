/*
 * Declares an abstract login manager whose subclasses supply a package-private login step.
 */
package com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin;

public abstract class BaseLoginManager {

     abstract void login();
}
