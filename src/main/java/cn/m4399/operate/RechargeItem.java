/*
 * Abstract shape of a recharge option: amount, count, description, coupon, type and a validity
 * flag, all supplied by subclasses.
 */
package cn.m4399.operate;

import cn.m4399.operate.recharge.coupon.Coupon;

public abstract class RechargeItem {
    public abstract int getAmount();

    public abstract int getCount();

    public abstract String getDescription();

    public abstract Coupon getCoupon();

    public abstract int getType();

    public abstract boolean isValid();
}
