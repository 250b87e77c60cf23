/*
 * Headless fragment that hosts runtime permission requests for GrantManager: ProcessRequests asks
 * the system under a request code, and the result goes back to GrantManager, which finds the
 * listener by that code.
 */
package com.torbenix.launch;

import android.app.Activity;
import android.app.Fragment;
import android.util.Log;

import java.util.ArrayList;

public class GrantFragment extends Fragment {

    static final String TAG = "GrantFragment";

    /**
     * Adds itself without UI under TAG; commit is asynchronous, so until the fragment attaches
     * getActivity() is null and GrantManager uses GrantActivity.
     */
    public static GrantFragment CreateGrantFragment(Activity activity) {

        GrantFragment fragment = new GrantFragment();
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commit();
        return fragment;
    }

    public void ProcessRequests(ArrayList<String> permissionsList, int requestCode) {
        String[] permissions = new String[permissionsList.size()];
        for (int i = 0; i < permissionsList.size(); i++) {
            permissions[i] = permissionsList.get(i);
        }

        Log.d("Unity", "send request:" + requestCode);
        requestPermissions(permissions, requestCode);
    }

    /**
     * The activity is back in front, e.g. from the app settings screen that GrantDelegate opened:
     * the delegates waiting there check again.
     */
    @Override
    public void onResume() {
        super.onResume();
        GrantDelegate.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d("Unity", "onFragmentRequestPermissionResult:" + requestCode);
        GrantManager.onRequestPermissionsResult(getActivity(), requestCode, permissions, grantResults);
    }
}
