/*
 * A fixed pair of user id and order number, set once at construction for one report.
 */
package cn.m4399.operate;

/**
 * Whom a face-verify monitor report is about: the user and the verification's order number.
 */
public class UserInfo {
    public final String uid, orderNo;

    public UserInfo(String uid, String orderNo) {
        this.uid = uid;
        this.orderNo = orderNo;
    }
}
