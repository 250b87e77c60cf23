/*
 * Subclasses AndroidX's FileProvider unchanged, so it is registered under this package's name.
 */
package com.torbenix.m1;

public class FileProvider extends androidx.core.content.FileProvider {

}
