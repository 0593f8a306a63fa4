package cn.m4399.operate.provider;

/**
 * The game's floating entry button as the screen recorder uses it: hidden while the recorder's
 * window shows, restored after. The first commit holds no view for it, so this keeps its state.
 */
public class FloatButton {
    private boolean hidden;

    public void hide() {
        hidden = true;
    }

    public void restore() {
        hidden = false;
    }
}
