/*
 * A singleton holding one flag with no synchronization: setFinished stores it and isFinished reads
 * it. Nothing here clears the flag, so the one-shot reset is a call to setFinished(false).
 */
package cn.m4399.operate.recharge;

/**
 * Whether a recharge finished since the user center last told its page (a one-shot flag).
 */
public class RechargeState {
    private static final RechargeState INSTANCE = new RechargeState();
    private boolean finished;

    public static RechargeState instance() {
        return INSTANCE;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
