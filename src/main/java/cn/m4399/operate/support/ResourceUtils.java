/*
 * Every lookup goes through getIdentifier with the app's own package name, so resources are found
 * by name at run time rather than through R fields. The many short methods are aliases grouped by
 * resource type. Nothing is cached, and every call needs the context that Setup.init stores in
 * AppContext.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Looks the library's resources up by name in the app's package. Names ending in Id, and
 * id / viewId / layout / style / drawable / anim / string, give resource ids; getString, color,
 * getColor, dimen, getDimen and dimenSize give the values.
 */
public class ResourceUtils {

    private static Context context() {
        return AppContext.getContext();
    }

    public static Resources getResources() {
        return context().getResources();
    }

    public static DisplayMetrics displayMetrics() {
        return getResources().getDisplayMetrics();
    }

    private static int identifier(String name, String type) {
        // getIdentifier returns 0 when no resource has that name and type. The id methods just
        // hand that 0 back, while the value getters pass it to Resources, which throws
        // NotFoundException for it.
        return getResources().getIdentifier(name, type, context().getPackageName());
    }

    // View ids

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int getId(String name) {
        return id(name);
    }

    public static int viewId(String name) {
        return id(name);
    }

    public static int getViewId(String name) {
        return id(name);
    }

    // Layouts

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int layoutId(String name) {
        return layout(name);
    }

    public static int getLayoutId(String name) {
        return layout(name);
    }

    public static int getLayout(String name) {
        return layout(name);
    }

    // Strings

    public static int string(String name) {
        return identifier(name, "string");
    }

    public static int stringId(String name) {
        return string(name);
    }

    public static int getStringId(String name) {
        return string(name);
    }

    public static String getString(String name) {
        // Turns the name into an id, then calls the int overload with no arguments, so the text
        // comes back unformatted.
        return getString(string(name));
    }

    /** The string of the given id, formatted with the arguments when there are any. */
    public static String getString(int id, Object... args) {
        // Arguments go to the formatter only when there are some, so a plain string that contains
        // '%' is returned as written.
        return args.length == 0 ? getResources().getString(id) : getResources().getString(id, args);
    }

    public static String formatString(int id, Object... args) {
        return getString(id, args);
    }

    public static String format(int id, Object... args) {
        return getString(id, args);
    }

    public static String formatText(int id, Object... args) {
        return getString(id, args);
    }

    // Colours

    public static int colorId(String name) {
        return identifier(name, "color");
    }

    /** The colour value of the given colour id. */
    @SuppressWarnings("deprecation")
    public static int color(int id) {
        // This overload of Resources.getColor ignores the theme. The theme-aware overload replaced
        // it from API 23.
        return getResources().getColor(id);
    }

    public static int color(String name) {
        return color(colorId(name));
    }

    public static int getColor(int id) {
        return color(id);
    }

    public static int getColor(String name) {
        return color(colorId(name));
    }

    // Dimensions: the ids, and the sizes in pixels

    public static int getDimenId(String name) {
        return identifier(name, "dimen");
    }

    public static int dimenSize(String name) {
        // getDimensionPixelSize converts the value to pixels and rounds it, giving at least 1 for
        // a non-zero size. For example, 10dp at density 2.0 is 20.
        return getResources().getDimensionPixelSize(getDimenId(name));
    }

    public static int dimen(String name) {
        return dimenSize(name);
    }

    public static int getDimen(String name) {
        return dimenSize(name);
    }

    // Styles

    public static int style(String name) {
        return identifier(name, "style");
    }

    public static int styleId(String name) {
        return style(name);
    }

    public static int getStyleId(String name) {
        return style(name);
    }

    public static int getStyle(String name) {
        return style(name);
    }

    // Drawables

    public static int drawable(String name) {
        return identifier(name, "drawable");
    }

    public static int drawableId(String name) {
        return drawable(name);
    }

    public static int getDrawableId(String name) {
        return drawable(name);
    }

    public static int getDrawable(String name) {
        return drawable(name);
    }

    // Animations

    public static int anim(String name) {
        return identifier(name, "anim");
    }

    public static int animId(String name) {
        return anim(name);
    }

    // Sizes

    public static int dpToPx(float dp) {
        // Rounds dp times density. For example, 10dp at density 1.5 is 15, and 3dp at 1.5 is 4.5,
        // which rounds to 5.
        return Math.round(dp * displayMetrics().density);
    }

    public static int dip2px(float dp) {
        return dpToPx(dp);
    }

    public static int pxToDp(float px) {
        // The reverse division, also rounded. For example, 45px at density 3.0 gives 15, and 10px
        // gives 3.33, which rounds to 3.
        return Math.round(px / displayMetrics().density);
    }
}
