/*
 * A process-wide singleton: instance() gives the one object made when the class loads, and union()
 * reads a field that this class never assigns.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.UnionInfo;

/**
 * The recharge side of the library: the union the game recharges in. No recharge flow of the
 * library sets one, so union() is null and the pages get an empty union.
 */
public class RechargeProvider {
    private static final RechargeProvider INSTANCE = new RechargeProvider();
    private UnionInfo union;

    public static RechargeProvider instance() {
        return INSTANCE;
    }

    public UnionInfo union() {
        return union;
    }
}
