/*
 * A Handler on the main looper runs one Runnable that reports every task's progress and then
 * reposts itself while the timer is running. ticks is a counter shared by all tasks: addTask
 * stamps a task with the current value, so a task added after n ticks gets elapsed 0 at its first
 * tick. start removes any pending tick before posting, so calling it twice does not double the
 * rate.
 */
package cn.m4399.operate.provider;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Counts days on the main looper: it ticks once at start and then once every period (in days),
 * and each tick goes to every task added. A task's duration is counted in ticks.
 */
public class CountdownTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<CountdownTask> tasks = new ArrayList<>();
    private final long periodMillis;
    private long ticks;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Loops over a copy, so a task can add or remove tasks inside onTick without a
            // ConcurrentModificationException.
            for (CountdownTask task : new ArrayList<>(tasks)) {
                long elapsed = ticks - task.startTick;
                // left stops at 0 while elapsed keeps growing, and tasks are never removed
                // automatically. For duration 3 the ticks report elapsed 0, 1, 2, 3 with left 3,
                // 2, 1, 0, then elapsed 4 with left 0.
                task.onTick(false, task.duration, elapsed, Math.max(0, task.duration - elapsed));
            }
            ticks++;
            // A task may have cancelled the timer during its tick.
            if (running) {
                handler.postDelayed(this, periodMillis);
            }
        }
    };

    /**
     * @param periodDays days between two ticks
     */
    public CountdownTimer(long periodDays) {
        // For example, 1 day gives 86,400,000 ms between ticks.
        periodMillis = TimeUnit.DAYS.toMillis(periodDays);
    }

    public void addTask(CountdownTask task) {
        // Counting starts from the next tick, whatever ticks has already reached.
        task.startTick = ticks;
        tasks.add(task);
    }

    public void removeTask(CountdownTask task) {
        tasks.remove(task);
    }

    public void start() {
        running = true;
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void cancel() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /**
     * One countdown of duration ticks. onTick gets: whether the timer is paused (it has no pause,
     * so false), the duration, the ticks counted for this task so far (from 0; it reaches duration
     * when the countdown ends) and the ticks still left.
     */
    public abstract static class CountdownTask {
        protected final long duration;
        private long startTick;

        public CountdownTask(long duration) {
            this.duration = duration;
        }

        public abstract void onTick(boolean isPaused, long total, long elapsed, long left);
    }
}
