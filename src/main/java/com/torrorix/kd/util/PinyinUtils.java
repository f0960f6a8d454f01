package com.torrorix.kd.util;

import java.nio.charset.Charset;

/**
 * 汉字转拼音首字母(用于品牌按字母排序)。按GB2312一级汉字的拼音顺序分段查表,
 * 每个汉字转为其拼音的首字母(大写),其他字符原样保留。
 */
public class PinyinUtils {

	private static PinyinUtils instance = null;

	private static final Charset GB2312 = Charset.forName("GB2312");

	/** 各首字母在GB2312中的起始编码 */
	private static final int[] LETTER_STARTS = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2,
			0xB8C1, 0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB,
			0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1 };

	/** 与起始编码对应的首字母(没有I、U、V开头的拼音) */
	private static final char[] LETTERS = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L',
			'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'W', 'X', 'Y', 'Z' };

	/** GB2312一级汉字的最后一个编码 */
	private static final int LAST_CODE = 0xD7F9;

	public static PinyinUtils getInstance() {
		if (instance == null) {
			instance = new PinyinUtils();
		}
		return instance;
	}

	/**
	 * 将文本中的汉字转为拼音首字母
	 * 
	 * @param text 文本
	 * @return 汉字换成拼音首字母后的文本
	 */
	public String toPinyin(String text) {
		StringBuilder sb = new StringBuilder();
		// Each char is converted on its own. A null text throws.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			sb.append(firstLetter(c));
		}
		return sb.toString();
	}

	private char firstLetter(char c) {
		// Code points below 0x80 are returned unchanged without encoding, so ASCII letters, digits
		// and punctuation pass through.
		if (c < 0x80) {
			return c;
		}
		byte[] bytes = String.valueOf(c).getBytes(GB2312);
		// Characters that GB2312 cannot encode, or encodes in one byte, are kept as they are.
		if (bytes.length != 2) {
			return c;
		}
		// The first byte is the high byte. For example, bytes 0xB0, 0xA1 give 0xB0A1, the first
		// table entry, which maps to 'A'.
		int code = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
		if (code < LETTER_STARTS[0] || code > LAST_CODE) {
			return c;
		}
		// Searching from the end returns the last start not above code. LETTER_STARTS must stay
		// ascending and index-aligned with LETTERS.
		for (int i = LETTER_STARTS.length - 1; i >= 0; i--) {
			if (code >= LETTER_STARTS[i]) {
				return LETTERS[i];
			}
		}
		return c;
	}
}
