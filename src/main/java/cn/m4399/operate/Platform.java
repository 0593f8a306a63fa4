/*
 * Plain holder for the face-verify platform's identifiers; all fields start as empty strings.
 */
package cn.m4399.operate;

/**
 * The face-verify platform that monitor reports name: its id, app id and group.
 */
public class Platform {
    public String id = "", appId = "", group = "";
}
