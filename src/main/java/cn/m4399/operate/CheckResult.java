package cn.m4399.operate;

/**
 * The answer of the anti-addiction check: the popup config for the user's state.
 */
public class CheckResult extends PopupConfig {
}
