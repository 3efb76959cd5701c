/*
 * Checks runtime permissions for the camera and for external-storage writes. On Android M and
 * above, a missing permission shows a toast, starts an asynchronous request and returns false.
 * Callers must retry after the activity receives the result. Below M, both methods return true
 * without checking.
 */
package com.ixlafen.beian.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * @Description: 控制权限
 */
public class Power {

    public static boolean getCameraPower(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int cameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
            if(cameraPermission != PackageManager.PERMISSION_GRANTED){
                ToastUtil.showShort(context,"需要获取权限");
                // Both methods use request code 1, so the result callback cannot tell the two
                // requests apart by code.
                ActivityCompat.requestPermissions(context,new String[]{Manifest.permission.CAMERA},1);
                return false;
            }
        }
        return true;
    }

    public static boolean getWritePower(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(writePermission != PackageManager.PERMISSION_GRANTED){
                ToastUtil.showShort(context,"需要获取权限");
                ActivityCompat.requestPermissions(context,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
                return false;
            }
        }
        return true;
    }
}
