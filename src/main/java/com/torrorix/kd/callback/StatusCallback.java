/*
 * Declares the listener through which a caller hears of connection state changes, an integer code,
 * upgrade package lists with percentage progress, byte payloads with or without a type tag,
 * progress values and error reasons.
 */
package com.torrorix.kd.callback;

import java.util.ArrayList;

public interface StatusCallback {
    /**
     * 连接状态改变
     */
    void onStateChanged(byte status);

    /**
     * 软件使能性检查
     */
    void onCodeReceived(int code);

    /**
     * 广播升级包列表内容
     * 
     * @param progress
     *            文件传输的进度(百分比),列表读完时为0
     */
    void onListReceived(ArrayList<String> lists, int progress);

    /**
     * 单个蓝牙升级包数据内容
     */
    void onBytesReceived(byte[] data);

    /**
     * 自检遥控按键
     * 
     * @param type
     *            标识
     */
    void onBytesWithTypeReceived(byte[] data, byte type);

    void onProgress(int progress);

    /**
     * 错误通知回调
     */
    void onError(int reason);
}
