/*
 * Contract for a pre-game check that is started once and may be cancelled before it finishes.
 */
package cn.m4399.operate;

/**
 * A check that runs before the game goes on (activation and the like): started, and cancelled
 * when the game no longer waits for it.
 */
public interface LaunchCheck {
    void start();

    void cancel();
}
