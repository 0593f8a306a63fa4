package cn.m4399.operate.stat.behavior;

import android.view.MotionEvent;

/**
 * Records the user's touches (their down events) in the scene entered last.
 */
public class BehaviorRecorder {
    public enum Scene {
        ANTI
    }

    private Scene scene;
    private int touches;

    public void enter(Scene scene) {
        this.scene = scene;
        touches = 0;
    }

    public void onTouch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touches++;
        }
    }

    public Scene scene() {
        return scene;
    }

    public int touches() {
        return touches;
    }
}
