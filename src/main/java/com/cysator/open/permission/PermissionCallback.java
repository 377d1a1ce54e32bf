package com.cysator.open.permission;

/**
 * 权限申请结果回调
 */
public interface PermissionCallback {

    /**
     * 所有权限都已授予
     */
    void onPermissionGranted(int requestCode);

    /**
     * 至少有一个权限被拒绝
     */
    void onPermissionDenied(int requestCode);
}
