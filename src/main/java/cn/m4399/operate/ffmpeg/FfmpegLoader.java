/*
 * Wraps FfmpegLibLoader so that several callers can wait for the same native library load. The
 * constructor starts loading at once, and the loader's callback stores SUCCESS or FAILURE in a
 * StateObservable. Each load call adds an observer that also runs immediately with the current
 * state, so a caller that arrives after completion gets its result at once.
 */
package cn.m4399.operate.ffmpeg;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;

import java.util.Observable;
import java.util.Observer;

public class FfmpegLoader {

    private final FfmpegLibLoader soLoader;
    private final StateObservable state = new StateObservable();

    public FfmpegLoader(@NonNull Activity activity) {
        this.soLoader = new FfmpegLibLoader(activity, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                state.setState(result.isSuccess() ? LoadState.SUCCESS : LoadState.FAILURE);
            }
        });

        start();
    }

    private void start() {
        state.setState(LoadState.STARTED);
        soLoader.start();
    }

    /**
     * Load {@code ffmpeg} lib
     *
     * @param callback callback
     */
    public void load(@NonNull Callback<Void> callback) {
        loadWithProgress(true, callback);
    }

    /**
     * Load {@code ffmpeg} lib
     *
     * @param showProgress show progress dialog or not
     * @param callback     callback
     */
    public void loadWithProgress(final boolean showProgress, @NonNull final Callback<Void> callback) {
        if (showProgress) {
            soLoader.createProgressDialog();
        }

        state.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Reads the current state rather than the notified argument; NOT_START and STARTED
                // are ignored, so the callback keeps waiting.
                LoadState state = FfmpegLoader.this.state.getState();
                if (state == LoadState.SUCCESS || state == LoadState.FAILURE) {
                    if (showProgress) {
                        // The progress dialog is dismissed before the callback, and only when this
                        // call asked for it.
                        soLoader.dismissProgressDialog();
                    }

                    callback.onResult(state == LoadState.SUCCESS ? Result.OK : Result.FAILED);
                }
            }
        });
    }

    private enum LoadState {
        NOT_START,
        STARTED,
        FAILURE,
        SUCCESS
    }

    /**
     * Observable of ffmpeg state.
     */
    private static class StateObservable extends Observable {
        private LoadState state = LoadState.NOT_START;

        synchronized public LoadState getState() {
            return state;
        }

        @Override
        synchronized public void addObserver(Observer o) {
            super.addObserver(o);
            // Runs the new observer once with the current state. Both methods lock the observable,
            // so no setState can slip between registering and this first update.
            o.update(this, state);
        }

        synchronized public void setState(@NonNull LoadState state) {
            this.state = state;
            // Without setChanged, java.util.Observable's notifyObservers notifies no one.
            this.setChanged();
            notifyObservers(state);
        }
    }

}
