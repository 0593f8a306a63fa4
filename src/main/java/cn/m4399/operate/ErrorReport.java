package cn.m4399.operate;

/**
 * An error event: the EventReport of the callers that name it so.
 */
public class ErrorReport extends EventReport {
}
