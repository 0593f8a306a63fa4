package cn.com.chinatelecom.account.api.d;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for the telecom account SDK's background runner (cn.com.chinatelecom.account.api.d,
 * obfuscated class "a"): a runs the task off the calling thread.
 */
public class a_2 {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    public static void a(Runnable task) {
        EXECUTOR.execute(task);
    }
}
