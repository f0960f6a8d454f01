/*
 * Draws a horizontal progress bar as two lines with the progress number drawn between them: a
 * reached segment to the left and an unreached segment to the right. The constructor reads XML
 * attributes over the dp/sp defaults and then sets up the shared Paint. onMeasure stores
 * contentWidth, and onDraw needs that value to place the bar and the text. The label shows the raw
 * progress value followed by "%". The bar position comes from progress divided by max.
 */
package com.torrorix.kd.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

import com.torrorix.kd.R;

public class HorizontalProgressBarWithNumber extends ProgressBar {
	
	/**
	 * Sizes below are in dp or sp. The field initializers convert them to pixels through dp2px and
	 * sp2px, which read the display metrics of this view's resources.
	 */
	private static final int DEFAULT_TEXT_SIZE = 10;
	private static final int DEFAULT_TEXT_COLOR = 0xFFFC00D1;
	private static final int DEFAULT_REACHED_COLOR = DEFAULT_TEXT_COLOR;
	private static final int DEFAULT_UNREACHED_COLOR = 0xFFD3D6DA;
	private static final int DEFAULT_REACHED_HEIGHT = 2;
	private static final int DEFAULT_UNREACHED_HEIGHT = 2;
	private static final int DEFAULT_TEXT_OFFSET = 10;

	/**
	 * Measured width minus the left and right padding. It is set only in onMeasure and stays 0
	 * until the first measure.
	 */
	protected int contentWidth;
	protected Paint paint = new Paint();

	protected int textColor = DEFAULT_TEXT_COLOR;
	/**
	 * Already in pixels. initAttributes uses it as the fallback when the XML gives no text size.
	 */
	protected int textSize = sp2px(DEFAULT_TEXT_SIZE);

	protected int textOffset = dp2px(DEFAULT_TEXT_OFFSET);

	protected int reachedBarHeight = dp2px(DEFAULT_REACHED_HEIGHT);
	protected int reachedBarColor = DEFAULT_REACHED_COLOR;

	protected int unreachedBarColor = DEFAULT_UNREACHED_COLOR;
	protected int unreachedBarHeight = dp2px(DEFAULT_UNREACHED_HEIGHT);

	/**
	 * Passed as defStyleAttr, so no theme attribute supplies default styling.
	 */
	protected static final int DEFAULT_STYLE = 0;
	protected boolean showText = true;

	public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs) {
		this(context, attrs, DEFAULT_STYLE);
	}

	public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// load styled attributes.
		initAttributes(attrs);

		// Runs after initAttributes, so the paint gets the XML text size and colour. measureHeight
		// reads its font metrics.
		paint.setTextSize(textSize);
		paint.setColor(textColor);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// The width is taken from the spec as is, whatever its mode.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
		contentWidth = getMeasuredWidth() - getPaddingRight() - getPaddingLeft();
	}

	private int measureHeight(int measureSpec) {
		int mode = MeasureSpec.getMode(measureSpec);
		int height = MeasureSpec.getSize(measureSpec);
		// An EXACTLY spec keeps its size. Otherwise the height is the vertical padding plus the
		// larger of the two bar heights and the text line height. For example, no padding, 2px
		// bars and 14px text give 14, and an AT_MOST limit of 10 cuts that to 10.
		if (mode != MeasureSpec.EXACTLY) {
			// calculate the text height
			float textHeight = (paint.descent() - paint.ascent());
			int desiredHeight = (int) (getPaddingTop() + getPaddingBottom() + Math.max(
					Math.max(reachedBarHeight, unreachedBarHeight),
					Math.abs(textHeight)));
			if (mode == MeasureSpec.AT_MOST) {
				height = Math.min(desiredHeight, height);
			} else {
				height = desiredHeight;
			}
		}
		return height;
	}

	private void initAttributes(AttributeSet attrs) {
		TypedArray tArray = getContext().obtainStyledAttributes(attrs,
				R.styleable.HorizontalProgressBarWithNumber);

		textColor = tArray.getColor(R.styleable.HorizontalProgressBarWithNumber_progress_text_color, DEFAULT_TEXT_COLOR);
		textSize = (int) tArray.getDimension(R.styleable.HorizontalProgressBarWithNumber_progress_text_size, textSize);
		// With no colour set, the reached bar falls back to the resolved text colour, not to the
		// default constant.
		reachedBarColor = tArray.getColor(R.styleable.HorizontalProgressBarWithNumber_progress_reached_color, textColor);
		unreachedBarColor = tArray.getColor(R.styleable.HorizontalProgressBarWithNumber_progress_unreached_color, DEFAULT_UNREACHED_COLOR);
		reachedBarHeight = (int) tArray.getDimension(R.styleable.HorizontalProgressBarWithNumber_progress_reached_bar_height, reachedBarHeight);
		unreachedBarHeight = (int) tArray.getDimension(R.styleable.HorizontalProgressBarWithNumber_progress_unreached_bar_height, unreachedBarHeight);
		textOffset = (int) tArray.getDimension(R.styleable.HorizontalProgressBarWithNumber_progress_text_offset, textOffset);
		// 0 is the default. Any other value hides the number.
		int textVisibility = tArray.getInt(R.styleable.HorizontalProgressBarWithNumber_progress_text_visibility, 0);
		if (textVisibility != 0) {
			showText = false;
		}
		// The TypedArray must be recycled once read.
		tArray.recycle();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.save();
		// The origin moves to the left padding and the vertical centre, so lines drawn at y = 0
		// sit in the middle of the view.
		canvas.translate(getPaddingLeft(), getHeight() / 2);
		boolean noNeedUnreach = false;

		// For example, contentWidth 300, progress 40 and max 100 give ratio 0.4 and position 120.
		// The int cast drops any fraction.
		float ratio = getProgress() * 1.0f / getMax();
		float progressPosX = (int) (contentWidth * ratio);
		String text = getProgress() + "%";

		float textWidth = paint.measureText(text);
		// Half of (descent + ascent) is normally negative. Drawing at -textHeight centres the
		// glyphs on the bar line.
		float textHeight = (paint.descent() + paint.ascent()) / 2.0f;
		// If the text would pass the right edge it is pinned to the end, and the unreached segment
		// is skipped. For example, at position 285 with text 30 wide and contentWidth 300, 315 >
		// 300, so the text starts at 270.
		if (progressPosX + textWidth > contentWidth) {
			progressPosX = contentWidth - textWidth;
			noNeedUnreach = true;
		}
		// The reached line stops half the text offset before the text. textOffset / 2 is integer
		// division. When the result is not positive, for example at progress 0, no reached line is
		// drawn.
		float endX = progressPosX - textOffset / 2;
		if (endX > 0) {
			paint.setColor(reachedBarColor);
			paint.setStrokeWidth(reachedBarHeight);
			canvas.drawLine(0, 0, endX, 0, paint);
		}
		if (showText) {
			paint.setColor(textColor);
			canvas.drawText(text, progressPosX, -textHeight, paint);
		}
		if (!noNeedUnreach) {
			// The unreached line starts half the offset after the end of the text.
			float start = progressPosX + textOffset / 2 + textWidth;
			paint.setColor(unreachedBarColor);
			paint.setStrokeWidth(unreachedBarHeight);
			canvas.drawLine(start, 0, contentWidth, 0, paint);
		}
		canvas.restore();

	}

	/**
	 * The int cast truncates the converted pixel value.
	 */
	protected int dp2px(int dpVal) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpVal, getResources().getDisplayMetrics());
	}

	protected int sp2px(int spVal) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				spVal, getResources().getDisplayMetrics());
	}
}
