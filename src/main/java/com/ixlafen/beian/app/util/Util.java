/*
 * Uses reflection on the current ActivityThread to set its mHiddenApiWarningShown field to true.
 * It does nothing below SDK 28, and it ignores any reflection failure.
 */
package com.ixlafen.beian.app.util;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Util {

    /**
     * 关闭 Android P 起的隐藏API警告弹框；没有该字段的系统上什么也不做
     */
    public static void disableAPIDialog() {
        // The field is looked up only on SDK 28 and above.
        if (Build.VERSION.SDK_INT < 28) return;
        try {
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clazz.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            // 没有该字段时不处理
        }
    }
}
