package cn.m4399.operate.extension.ics;

/**
 * The 5.4 customer-service web page, opened by CustomerServiceLauncher for links carrying the
 * sdk_54kf marker (API 23 and later).
 */
public class CustomerServiceFragment54 extends CustomerServiceFragment {
}
