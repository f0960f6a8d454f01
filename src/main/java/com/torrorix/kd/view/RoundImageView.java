/*
 * Clips the image view's own drawing to a rounded rectangle. draw opens a layer, paints a white
 * rounded rectangle as a mask, and opens a second layer whose paint uses SRC_IN. It then draws the
 * view into that layer, so only pixels over the mask remain. The default radius is 6dp, converted
 * to pixels in initPaint.
 */
package com.torrorix.kd.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundImageView extends ImageView{
	private final RectF 	rect 		= new RectF();
	private float 			radius		= 6.0f;
	private final Paint		imagePaint	= new Paint();
	private final Paint		maskPaint	= new Paint();
	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}
	public RoundImageView(Context context) {
		super(context);
		initPaint();
	}
	
	private void initPaint() {
		imagePaint.setAntiAlias(true);
		imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		maskPaint.setAntiAlias(true);
		maskPaint.setColor(0xffffffff);
		// Only this default is scaled by density. setRectAdius stores its argument as raw pixels.
		radius = radius * getResources().getDisplayMetrics().density;
	}
	public void setRectAdius(float radius) {
		this.radius = radius;
		invalidate();
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		final int w = getWidth();
		final int h = getHeight();
		// The mask and layers cover the whole view and are refreshed on every layout before
		// drawing.
		rect.set(0, 0, w, h);
	}

	@Override
	public void draw(Canvas canvas) {
		// The two layers must close in reverse order, or the SRC_IN blend would not be applied
		// against the mask.
		canvas.saveLayer(rect, maskPaint, Canvas.ALL_SAVE_FLAG);
		canvas.drawRoundRect(rect, radius, radius, maskPaint);
		canvas.saveLayer(rect, imagePaint, Canvas.ALL_SAVE_FLAG);
		super.draw(canvas);
		// The first restore composites the image onto the mask, the second the result onto the canvas.
		canvas.restore();
		canvas.restore();
	}
}
