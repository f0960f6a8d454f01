package com.torrorix.kd.util;

/**
 * 与KD设备通信的固定指令帧。每帧10个字节:[0xEC, 命令, 参数×7, 校验(第1~8字节)]
 */
public class ProtocolCodes {

	/** 握手(0x0F),设备回复0x0F/0x21后再发送具体命令 */
	public static final byte[] HANDSHAKE = buildFrame((byte) 0x0F, (byte) 0);

	/** 读取设备数据(0x51) */
	public static final byte[] READ_DATA = buildFrame((byte) 0x51, (byte) 0);

	/** 加密数据的标记:数据第3885~3890字节与之相同时,按安全模式写入 */
	public static final byte[] SECURE_MODE_MARK = { 0x5A, (byte) 0xA5, 0x5A, (byte) 0xA5, 0x5A, (byte) 0xA5 };

	/** 查询附近子机的搜索结果(0x15) */
	public static final byte[] QUERY_SEARCH_RESULT = buildFrame((byte) 0x15, (byte) 0);

	/** 开始搜索附近子机(0x14) */
	public static final byte[] START_SEARCH = buildFrame((byte) 0x14, (byte) 0);

	/** 读取下一条文件列表(0x40) */
	public static final byte[] NEXT_FILE_ENTRY = buildFrame((byte) 0x40, (byte) 0);

	/**
	 * 生成读取设备信息的指令帧(0x20)
	 * 
	 * @param param 要读取的信息类别
	 * @return 指令帧
	 */
	public static byte[] buildInfoRequest(byte param) {
		// Info requests differ only in the param byte.
		return buildFrame((byte) 0x20, param);
	}

	private static byte[] buildFrame(byte cmd, byte param) {
		// Each call builds a new array. The public frame constants are built once and shared, so
		// callers must not write into them.
		byte[] frame = new byte[10];
		frame[0] = (byte) 0xec;
		frame[1] = cmd;
		frame[2] = param;
		// Bytes 3 to 8 stay zero. The checksum is written last, after cmd and param are in place.
		frame[9] = Checksum.checksum(frame, 1, 8);
		return frame;
	}
}
