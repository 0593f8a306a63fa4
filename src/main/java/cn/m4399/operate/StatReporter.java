package cn.m4399.operate;

/**
 * Reporter under the name its callers use.
 */
public class StatReporter extends Reporter {
}
