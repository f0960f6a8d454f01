/*
 * Stand-in for the Umeng community SDK (not served by any registry): a community user. A user
 * with no id is nobody (what CommConfig holds when no one is signed in).
 */
package com.umeng.comm.core.beans;

public class CommUser {

    public String id;
    public String name;
}
