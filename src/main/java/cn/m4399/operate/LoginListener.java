package cn.m4399.operate;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Callback;

/**
 * Hears the end of a one-key login: the user the login request gave, or the failure.
 */
public interface LoginListener extends Callback<UserModel> {
}
