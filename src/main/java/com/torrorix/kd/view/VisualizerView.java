/*
 * Draws part of a byte buffer as a square-wave trace. setData turns a length-prefixed slice of the
 * buffer into a bit string, writing each byte least significant bit first, and precomputes one
 * horizontal segment per bit. onDraw joins the segments with vertical edges and prints the bit
 * string below them. onMeasure asks for a width based on the data length when the parent leaves
 * the size open. Call setSize before setData so that the low level follows the real height.
 */
package com.torrorix.kd.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class VisualizerView extends View {

	private byte[] data;// 传进来的原始数据

	private Paint linePaint;// 用于画线
	private Paint textPaint;// 用于画文字

	private float cellWidth;// 每一位所占的宽度
	/**
	 * Y position for a 0 bit; a 1 bit is drawn at y = 10.
	 */
	private float lowY;// 低电平的Y坐标
	private float startX;// 画图初始的横坐标
	private int width;
	private int height;
	private float initialCellWidth;// 默认的位宽
	private float initialLowY;// 默认的低电平Y坐标

	private String byteBinary = "";// 字节的二进制字符串
	private String chunkBinary = "";// 字节的二进制字符字段,长度不足8位补0对齐
	private String binaryString = "";// 所有字节的二进制字符串接

	private float[] points;// 用于画图的点数组
	private boolean binaryMode;

	public VisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	public VisualizerView(Context context) {
		super(context);
		initPaints(context);
	}

	private void initPaints(Context context) {
		data = null;
		cellWidth = 24;
		lowY = 100;
		startX = 100;
		initialCellWidth = cellWidth;
		initialLowY = lowY;
		points = null;

		linePaint = new Paint();
		linePaint.setColor(Color.WHITE);
		linePaint.setStrokeWidth(1);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		linePaint.setDither(true);
		linePaint.setAlpha(255);
		textPaint = new Paint();
		textPaint.setTypeface(Typeface.MONOSPACE);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(40);
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		// Integer division happens first: a height of 300 gives 200, and a height of 301 also
		// gives 100 * 2 = 200.
		lowY = this.height / 3 * 2;
	}

	/**
	 * 准备画图要用的数据,根据模式选择取哪一段字节
	 * 
	 * @param data
	 *            原始数据
	 */
	public void setData(byte[] data, boolean binaryMode) {
		/*
		 * 数据清零
		 */
		binaryString = "";

		this.data = data;
		StringBuffer sb = new StringBuffer();
		this.binaryMode = binaryMode;
		if (binaryMode) {
			// In binary mode the count is read from index 16 and the bytes from index 17 on;
			// otherwise the count comes from index 64 and the bytes from index 65. The count is a
			// signed byte, so a value of 128 or more reads as negative and the loop does not run.
			for (int i = 0; i < this.data[16]; i++) {// 下标16上是数据长度，数据部分从17开始
				// & 0xFF keeps only the byte's 8 low bits, so -1 becomes 11111111 rather than a
				// 32-bit pattern.
				byteBinary = Integer.toBinaryString(this.data[i + 17] & 0xFF);// 只要8位
				chunkBinary = byteBinary.length() < 8 ? ("00000000" + byteBinary)
						.substring(byteBinary.length()) : byteBinary;

				/*
				 * StringBuffer更改chunkBinary 的字符串顺序
				 */
				if (sb != null) {
					sb.delete(0, sb.length());
				}

				// The buffer is emptied before each byte and its contents reversed. Example: 5
				// gives "101", which pads to "00000101" and is appended as "10100000".
				binaryString += sb.append(chunkBinary).reverse().toString();
			}
		} else {
			for (int i = 0; i < this.data[64]; i++) {// 下标64上是数据长度，数据部分从65开始
				byteBinary = Integer.toBinaryString(this.data[i + 65] & 0xFF);// 只要8位
				chunkBinary = byteBinary.length() < 8 ? ("00000000" + byteBinary)
						.substring(byteBinary.length()) : byteBinary;

				/*
				 * StringBuffer更改chunkBinary 的字符串顺序
				 */
				if (sb != null) {
					sb.delete(0, sb.length());
				}

				binaryString += sb.append(chunkBinary).reverse().toString();
			}
		}
		if (binaryString.length() != 0) {// 生成初始坐标点集合
			points = new float[binaryString.length() * 4];// 每一位4个数据：起点x,y和终点x,y
			points[0] = startX;
			// Each segment starts where the previous one ended and spans cellWidth. With the
			// defaults, bit 0 runs from 100 to 124 and bit 2 from 148 to 172.
			points[2] = points[0] + cellWidth;

			if (binaryString.charAt(0) == '1') {
				points[1] = 10;
				points[3] = 10;
			} else {
				points[1] = lowY;
				points[3] = lowY;
			}

			// 第二位的水平线
			points[4] = points[2];
			points[6] = points[4] + cellWidth;

			// A non-empty string holds at least 8 bits, so index 1 exists.
			if (binaryString.charAt(1) == '1') {
				points[5] = 10;
				points[7] = 10;
			} else {
				points[5] = lowY;
				points[7] = lowY;
			}

			for (int i = 2; i < binaryString.length(); i++) {

				// The start x copies the previous segment's end x, which is stored at i * 4 - 2.
				points[i * 4] = points[i * 4 - 2];
				points[i * 4 + 2] = points[i * 4] + cellWidth;

				// 水平线: 1在上, 0在下
				if (binaryString.charAt(i) == '1') {
					points[i * 4 + 1] = 10;
					points[i * 4 + 3] = 10;
				} else {
					points[i * 4 + 1] = lowY;
					points[i * 4 + 3] = lowY;
				}
			}
		}
		// Asks for a new measure so that onMeasure can size the view to the new data.
		requestLayout();// 重新测量布局
	}

	/**
	 * 前面算出来的点数据这里直接画出来
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (canvas != null && points != null && points.length > 0) {
			for (int i = 0; i < binaryString.length(); i++) {
				// For each bit after the first, a vertical line joins this segment's start to the
				// previous segment's end, which draws an edge where the level changes.
				if (i == 0) {
					canvas.drawLine(points[0], points[1], points[2], points[3],
							linePaint);
				} else {
					// 先画垂直线
					canvas.drawLine(points[i * 4], points[i * 4 + 1],
							points[i * 4 - 2], points[i * 4 - 1],
							linePaint);

					// 再画水平线
					canvas.drawLine(points[i * 4], points[i * 4 + 1],
							points[i * 4 + 2], points[i * 4 + 3],
							linePaint);
				}

			}
			// The text baseline sits 50 pixels below the low level, using the same height / 3 * 2
			// as setSize.
			canvas.drawText("BIN:" + binaryString, 0, height / 3 * 2 + 50,
					textPaint);
		}
	}

	/**
	 * 获取字节二进制字符串
	 */
	public String getBinnaryString() {
		
		return binaryString;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// MeasureSpec.EXACTLY 精确测量
		// MeasureSpec.UNSPECIFIED 未指定测量模式
		// MeasureSpec.AT_MOST 最大测量值
		setMeasuredDimension(measureSize(widthMeasureSpec),
				measureSize(heightMeasureSpec));
	}

	/**
	 * 控件测量大小,未指定测量模式时根据数据长度计算
	 * 
	 * @param measureSpec
	 *            测量规格
	 * @return 需要设置的控件宽度或高度
	 */
	private int measureSize(int measureSpec) {
		int result = 0;
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);
		switch (specMode) {
		case MeasureSpec.AT_MOST:
		case MeasureSpec.EXACTLY:
			// AT_MOST takes the whole offered size, just like EXACTLY.
			result = specSize;
			break;
		case MeasureSpec.UNSPECIFIED:
			if (data != null) {
				// 额外留出200像素
				if (binaryMode) {
					// Example: 4 bytes at 24 pixels per bit give 4 * 8 * 24 + 200 = 968 pixels.
					result = (int) (data[16] * 8 * cellWidth) + 200;
				} else {
					result = (int) (data[64] * 8 * cellWidth) + 200;
				}
			}
			break;
		default:
			result = 0;
			break;
		}
		return result;
	}
}
