/*
 * Holds the dismiss broadcast action shared by the anti-addiction popups of this package.
 */
package cn.m4399.operate.aga.anti;

/**
 * Broadcast actions of the anti-addiction popups.
 */
class AntiActions {
    static final String ACTION_DISMISS = "cn.m4399.operate.aga.ACTION_DISMISS";
}
