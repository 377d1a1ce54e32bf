/*
 * Requests Android runtime permissions through a fluent builder and turns the result arrays into
 * one callback. with binds a helper to an activity, requestCode and permissions fill its state,
 * and request filters that state down to the permissions not yet granted before asking the system.
 * The activity's own result handler must pass its arguments to the static
 * onRequestPermissionsResult, which needs no helper instance, so the helper need not outlive the
 * request.
 */
package com.cysator.open.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限申请: with(activity).requestCode(code).permissions(...).request(); the activity passes
 * its onRequestPermissionsResult on to {@link #onRequestPermissionsResult}.
 */
public class PermissionHelper {

    private final Activity activity;
    private int requestCode;
    private String[] permissions;

    private PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public static PermissionHelper with(Activity activity) {
        return new PermissionHelper(activity);
    }

    public PermissionHelper requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionHelper permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Asks only for the permissions not yet granted. Before API 23 everything is granted at
     * install time, so nothing is asked.
     */
    public void request() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Only ungranted permissions are collected; if all are already granted, or the API level
        // is below 23, nothing is asked and no result ever arrives, so neither callback is called
        // in those cases.
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (!denied.isEmpty()) {
            ActivityCompat.requestPermissions(activity, denied.toArray(new String[denied.size()]), requestCode);
        }
    }

    /**
     * 处理权限申请结果: all granted calls onPermissionGranted, any denial onPermissionDenied. An
     * empty result (the request was interrupted) calls neither.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults, PermissionCallback callback) {
        if (grantResults.length == 0) {
            return;
        }
        // One denied entry is enough: for results {GRANTED, DENIED} the loop stops at the second
        // entry and calls onPermissionDenied once, never onPermissionGranted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                callback.onPermissionDenied(requestCode);
                return;
            }
        }
        callback.onPermissionGranted(requestCode);
    }
}
