/*
 * A single hook that implementers fill in to react when a timeout fires.
 */
package cn.ixrira.data.pkg.trade;

/**
 * 在线时长监听
 */
public interface OnlineListener {
    void onTimeout();
}
