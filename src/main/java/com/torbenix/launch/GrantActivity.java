package com.torbenix.launch;

import android.app.Activity;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

/**
 * Invisible screen that sends a permission request for GrantManager when no GrantFragment handles
 * it, and hands the answer back under the same request code.
 */
public class GrantActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(GrantManager.REQUEST_PERMISSIONS);
        int requestCode = getIntent().getIntExtra(GrantManager.REQUEST_CODE, 0);
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        GrantManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        finish();
    }
}
