/*
 * Accepts scene changes and touch events and drops them: every method body is empty, so calls have
 * no effect.
 */
package cn.m4399.operate.stat.behavior;

import android.view.MotionEvent;

/**
 * Hears the scene a page enters and the user's touches in it. Nothing in the library reads
 * them back, so nothing is kept.
 */
public class BehaviorRecorder {
    public enum Scene {
        ANTI
    }

    public void enter(Scene scene) {
    }

    public void onTouch(MotionEvent event) {
    }
}
