package com.torrorix.kd.util;

/**
 * 数据帧校验:CRC-8,多项式0x07,初值0x00,不反转,结果不异或
 */
public class Checksum {

	/**
	 * 计算校验字节
	 * 
	 * @param buf 数据帧
	 * @param offset 起始位置
	 * @param length 参与校验的字节数
	 * @return 校验字节
	 */
	public static byte checksum(byte[] buf, int offset, int length) {
		// offset + length must not pass the end of buf. A length of 0 gives 0, and the single byte
		// 0x01 gives 0x07.
		int crc = 0;
		for (int i = offset; i < offset + length; i++) {
			crc ^= buf[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				if ((crc & 0x80) != 0) {
					crc = ((crc << 1) ^ 0x07) & 0xFF;
				} else {
					crc = (crc << 1) & 0xFF;
				}
			}
		}
		return (byte) crc;
	}
}
