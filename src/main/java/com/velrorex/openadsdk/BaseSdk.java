/*
 * Abstract base that adds nothing to AdSdkInterface.
 */
package com.velrorex.openadsdk;

public abstract class BaseSdk implements AdSdkInterface {
}
