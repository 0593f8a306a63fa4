/*
 * Appends each view to the container in list order; an empty list adds nothing.
 */
package cn.m4399.operate;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Adds the game's extra views to a login page.
 */
public class ViewHelper {
    public static void addViews(ViewGroup container, List<View> views) {
        for (View view : views) {
            container.addView(view);
        }
    }
}
