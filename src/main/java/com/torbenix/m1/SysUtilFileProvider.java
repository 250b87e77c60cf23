/*
 * Subclasses the AndroidX FileProvider without adding any behavior.
 */
package com.torbenix.m1;

public class SysUtilFileProvider extends androidx.core.content.FileProvider {
}
