package cn.m4399.operate.recharge.coupon;

/**
 * The coupon of a recharge option (RechargeItem.getCoupon). The first commit uses it as a type only.
 */
public class Coupon {
}
