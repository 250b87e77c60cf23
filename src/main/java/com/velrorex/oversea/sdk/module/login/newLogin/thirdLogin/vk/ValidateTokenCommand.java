/*
 * Declares an empty class with no fields or methods.
 */
package com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.vk;

public class ValidateTokenCommand {
}
