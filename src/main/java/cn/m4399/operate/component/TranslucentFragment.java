/*
 * An HTML fragment that applies the activity window style and refreshes orientation while
 * translucency is enabled, which is the default. setTranslucent makes the hosting activity
 * transparent only on Android 8.0 (API 26). It clears the window and decor backgrounds and then
 * calls hidden Activity methods through reflection. Any failure on that path is printed and
 * ignored.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.ActivityOptions;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.support.ui.HtmlFragment;

import java.lang.reflect.Method;

/**
 * 设置在 Activity 中显示透明背景
 */
public class TranslucentFragment extends HtmlFragment {

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        if (isTranslucentEnabled()) {
            ActivityUtils.refreshOrientation(getActivity());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isTranslucentEnabled()) {
            ActivityUtils.applyWindowStyle(getActivity());
        }
    }

    protected void setTranslucent(Activity activity) {
        // Returns immediately on every other API level, e.g. 25 or 27.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }
        try {
            // 仅在 Android 8.0 上通过反射将 Activity 转为透明
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow().getDecorView().setBackground(null);
            // The activity's launch options are fetched first because convertToTranslucent takes
            // them as its second argument.
            Method activityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            activityOptions.setAccessible(true);
            Object options = activityOptions.invoke(activity);
            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            // The listener type is found by a part of its simple name because it is not public
            // API; it is needed only to match the method signature below.
            for (Class clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method convertToTranslucent = Activity.class.getDeclaredMethod("convertToTranslucent", translucentConversionListenerClazz, ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            // Passes a null listener, so no conversion callback is received.
            convertToTranslucent.invoke(activity, null, options);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 是否应用 Activity 窗口样式
     */
    protected boolean isTranslucentEnabled() {
        // Subclasses return false to skip window styling and orientation refresh.
        return true;
    }

}
