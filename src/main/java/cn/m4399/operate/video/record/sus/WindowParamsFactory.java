/*
 * Builds the layout params shared by the floating window and the guide bubble: a non-focusable,
 * touch-through, wrap-content application window anchored at the top-left corner, so x and y are
 * offsets from that corner. Some brands get extra flags and a brand-specific window title chosen
 * from Build.BRAND, and ActivityUtils applies cutout handling last. Each call returns a new params
 * object.
 */
package cn.m4399.operate.video.record.sus;

import android.annotation.SuppressLint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import cn.m4399.operate.ActivityUtils;

import java.lang.reflect.Field;

public class WindowParamsFactory {

    public static WindowManager.LayoutParams create() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // FLAG_NOT_FOCUSABLE keeps key input with the activity, FLAG_NOT_TOUCH_MODAL lets touches
        // outside the window reach windows behind it, and FLAG_LAYOUT_NO_LIMITS lets it extend
        // past the screen edges.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        String brand = Build.BRAND;
        // One brand is matched on BRAND and the other on MANUFACTURER, and either needs API 19 or
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                ("blackshark".equals(brand) ||
                        "HUAWEI".equals(Build.MANUFACTURER))) {
            params.flags = params.flags | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        params.setTitle(titleFor(params, brand));
        ActivityUtils.applyCutout(params);

        return params;
    }

    @SuppressLint("WrongConstant")
    private static String titleFor(WindowManager.LayoutParams params, String brand) {
        if (brand == null) {
            return "";
        }

        switch (brand) {
            case "Meizu":
                setMeizuFlags(params, 8192);
                return "SysScreenRecorder";
            case "blackshark":
            case "Xiaomi":
            case "xiaomi":
                // FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL are already set by create, so only
                // FLAG_DITHER is new here.
                params.flags = params.flags |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_DITHER;
                return "com.miui.screenrecorder";
            case "OPPO":
                return "com.coloros.screenrecorder.FloatView";
            case "vivo":
                return "screen_record_menu";
            case "HUAWEI":
            case "HONOR":
                return "ScreenRecoderTimer";
            default:
                return "";
        }
    }

    /**
     * Uses reflection to create a vendor params class by name, set its flags field to value and
     * assign it to a public field of params; where the class or field is absent, the exception is
     * printed and params stay unchanged.
     */
    private static void setMeizuFlags(WindowManager.LayoutParams params, int value) {
        try {
            Class<?> layoutParamsExCls = Class.forName("android.view.MeizuLayoutParams");
            Field field = layoutParamsExCls.getDeclaredField("flags");
            field.setAccessible(true);
            Object layoutParamsExObj = layoutParamsExCls.newInstance();
            field.setInt(layoutParamsExObj, value);
            Class<?> layoutParamsCls = params.getClass();
            Field layoutParamsExField = layoutParamsCls.getField("meizuParams");
            layoutParamsExField.set(params, layoutParamsExObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
