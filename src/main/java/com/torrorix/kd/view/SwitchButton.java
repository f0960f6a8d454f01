package com.torrorix.kd.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off toggle drawn as a rounded track with a round thumb: green with the thumb on the right
 * when checked, grey with the thumb on the left when not. A tap toggles it (CompoundButton).
 */
public class SwitchButton extends CompoundButton {

	private Paint paint;
	private RectF trackRect = new RectF();
	private float density;

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The density converts dp sizes in measuring and drawing.
		density = getResources().getDisplayMetrics().density;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Without a button style a CompoundButton does not take clicks.
		setClickable(true);
		setFocusable(true);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// The track and thumb are drawn in onDraw, so a redraw is requested on every change.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 默认大小 50dp x 30dp
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth();
		float height = getHeight();
		// Half the height gives semicircular ends, and the thumb centre sits one radius from
		// either end.
		float radius = height / 2;

		paint.setColor(isChecked() ? Color.rgb(0x4C, 0xD9, 0x64) : Color.rgb(0xCC, 0xCC, 0xCC));
		trackRect.set(0, 0, width, height);
		canvas.drawRoundRect(trackRect, radius, radius, paint);

		float margin = 2 * density;
		float thumbX = isChecked() ? width - radius : radius;
		paint.setColor(Color.WHITE);
		// The thumb is 2dp smaller than the radius, leaving a ring of track colour around it.
		canvas.drawCircle(thumbX, radius, radius - margin, paint);
	}
}
