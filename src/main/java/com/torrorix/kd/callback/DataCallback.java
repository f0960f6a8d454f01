package com.torrorix.kd.callback;

/**
 * Delivers one reply at a time as a command byte, its payload and a status byte.
 */
public interface DataCallback {
    /**
     * 数据通知
     * 
     * @param type
     *            命令字节
     * @param data
     *            req返回的数据内容
     */
    void onData(byte type, byte[] data, byte status);
}
