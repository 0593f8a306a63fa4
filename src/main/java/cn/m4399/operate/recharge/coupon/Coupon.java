package cn.m4399.operate.recharge.coupon;

/**
 * The coupon of a recharge option (RechargeItem.getCoupon). It is used as a type only.
 */
public class Coupon {
}
