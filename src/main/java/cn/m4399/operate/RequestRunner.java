/*
 * Wraps an asynchronous task so its single result reaches a callback. The loading variant shows a
 * dialog on start and dismisses it when the task answers, just before the callback. Runners come
 * only from the two factories, and nothing runs until start.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.LoadingDialog;

/**
 * Runs an asynchronous task and hands its result to a callback, with or without a loading
 * dialog over the activity while it runs.
 */
public class RequestRunner<T> {
    private final Activity activity;
    private final RequestTask<T> task;
    private final Callback<T> callback;
    private final boolean loading;

    /**
     * Private; submit and submitWithLoading choose the loading flag.
     */
    private RequestRunner(Activity activity, RequestTask<T> task, Callback<T> callback, boolean loading) {
        this.activity = activity;
        this.task = task;
        this.callback = callback;
        this.loading = loading;
    }

    public static <T> RequestRunner<T> submitWithLoading(Activity activity, RequestTask<T> task, Callback<T> callback) {
        return new RequestRunner<>(activity, task, callback, true);
    }

    public static <T> RequestRunner<T> submit(Activity activity, RequestTask<T> task, Callback<T> callback) {
        return new RequestRunner<>(activity, task, callback, false);
    }

    public void start() {
        // The dialog is shown synchronously, so start must be called on the main thread when
        // loading is true.
        final LoadingDialog dialog = loading
                ? LoadingDialog.showLoading(activity, ResourceUtils.string("m4399_ope_loading")) : null;
        task.perform(new Callback<T>() {
            @Override
            public void onResult(Result<T> result) {
                // Dismissing before the callback lets the callback open new UI without the dialog
                // in front.
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Forwarded on whatever thread the task answers on; RequestTask's contract puts
                // that on the main thread.
                callback.onResult(result);
            }
        });
    }

    /** The work: it answers the callback once, on the main thread. */
    public interface RequestTask<T> {
        void perform(@NonNull Callback<T> callback);
    }
}
