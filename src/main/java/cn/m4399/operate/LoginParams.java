package cn.m4399.operate;

import cn.m4399.operate.support.ParamMap;

/**
 * Fields the game adds to a one-key login request.
 */
public class LoginParams extends ParamMap<String, String> {
}
