package cn.m4399.operate;

/**
 * A stats event: the EventReport of the callers that name it so.
 */
public class StatEvent extends EventReport {
}
