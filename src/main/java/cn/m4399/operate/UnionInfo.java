/*
 * A plain holder of the union's id, set and read directly.
 */
package cn.m4399.operate;

/**
 * The recharge union (payment channel group) the game runs in.
 */
public class UnionInfo {
    public String id;
}
