/*
 * Activity with no members of its own, so it behaves exactly as the framework Activity.
 */
package com.torbenix.m1;

import android.app.Activity;

public class GetImgActivity extends Activity {

}
