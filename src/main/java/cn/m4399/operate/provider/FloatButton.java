package cn.m4399.operate.provider;

/**
 * The game's floating entry button as the screen recorder reaches it: hidden while the
 * recorder's window shows, restored after. The library draws no such button, so there is
 * nothing for either call to change.
 */
public class FloatButton {

    public void hide() {
    }

    public void restore() {
    }
}
