package cn.m4399.operate;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;

/**
 * The answer to the session report sent when the game exits: the game is leaving, so nothing
 * is done with it.
 */
public class ExitCallback implements Callback<Void> {
    @Override
    public void onResult(Result<Void> result) {
    }
}
