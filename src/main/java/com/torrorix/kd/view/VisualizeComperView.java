package com.torrorix.kd.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Two square-wave traces, one above the other, for comparing two keys' payloads: trace 1 (first
 * key) in the upper half, trace 2 (second key) in the lower half. Each bit is one cell with a
 * horizontal segment at its high or low level and vertical joins between cells, as in
 * VisualizerView. Both traces share one cell width, so bit n of each lines up.
 */
public class VisualizeComperView extends View {

	private static final float MAX_CELL_WIDTH = 24;// 最大位宽
	private static final float START_X = 10;// 画图初始的横坐标

	private Paint linePaint;// 用于画线
	private int viewWidth;
	private int viewHeight;
	private String firstBinary = "";// 第一个按键的二进制字符串
	private String secondBinary = "";// 第二个按键的二进制字符串

	public VisualizeComperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public VisualizeComperView(Context context) {
		super(context);
		initPaint();
	}

	private void initPaint() {
		linePaint = new Paint();
		linePaint.setColor(Color.WHITE);
		linePaint.setStrokeWidth(1);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		linePaint.setDither(true);
	}

	/**
	 * onMeasure uses these values. Until this is called both are 0.
	 */
	public void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		requestLayout();
	}

	/**
	 * 第一个按键的数据(上面的波形)
	 */
	public void setFirstData(byte[] data, boolean binaryMode) {
		firstBinary = toBinaryString(data, binaryMode);
		invalidate();
	}

	/**
	 * 第二个按键的数据(下面的波形)
	 */
	public void setSecondData(byte[] data, boolean binaryMode) {
		secondBinary = toBinaryString(data, binaryMode);
		invalidate();
	}

	/**
	 * Same reading as VisualizerView.setData: in binary mode the length is at index 16 and the data
	 * starts at 17, otherwise at 64 and 65. Each byte gives 8 bits, least significant first.
	 */
	private String toBinaryString(byte[] data, boolean binaryMode) {
		int lengthIndex = binaryMode ? 16 : 64;
		StringBuilder binary = new StringBuilder();
		// The count is a signed byte, so values above 127 read as negative and give no bits. data
		// must hold lengthIndex + count + 1 bytes.
		for (int i = 0; i < data[lengthIndex]; i++) {
			String byteBinary = Integer.toBinaryString(data[lengthIndex + 1 + i] & 0xFF);
			// Left-pads to 8 digits before reversing. 0x05 gives "101", then "00000101", then
			// "10100000".
			String chunkBinary = ("00000000" + byteBinary).substring(byteBinary.length());
			binary.append(new StringBuilder(chunkBinary).reverse());
		}
		return binary.toString();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int bits = Math.max(firstBinary.length(), secondBinary.length());
		if (bits == 0)
			return;
		// The longer trace fills the width, up to MAX_CELL_WIDTH per bit.
		float cellWidth = Math.min(MAX_CELL_WIDTH, (getWidth() - 2 * START_X) / bits);
		float half = getHeight() / 2f;
		// Example: height 120 gives half 60 and margin 10. Trace 1 runs between y 10 and 50, trace
		// 2 between y 70 and 110.
		float margin = half / 6;
		drawTrace(canvas, firstBinary, cellWidth, margin, half - margin);
		drawTrace(canvas, secondBinary, cellWidth, half + margin, getHeight() - margin);
	}

	/**
	 * 画一条波形: 1在上(highY), 0在下(lowY)
	 */
	private void drawTrace(Canvas canvas, String binary, float cellWidth, float highY, float lowY) {
		// lastY is only read when i > 0, after the first cell has set it.
		float lastY = 0;
		for (int i = 0; i < binary.length(); i++) {
			float x = START_X + i * cellWidth;
			float y = binary.charAt(i) == '1' ? highY : lowY;
			// 先画垂直线,再画水平线
			if (i > 0)
				canvas.drawLine(x, lastY, x, y, linePaint);
			// The shorter trace simply ends early, and its cells stay aligned with the longer one.
			canvas.drawLine(x, y, x + cellWidth, y, linePaint);
			lastY = y;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size given to setViewSize, within what the parent allows.
		setMeasuredDimension(resolveSize(viewWidth, widthMeasureSpec),
				resolveSize(viewHeight, heightMeasureSpec));
	}
}
