package com.torrorix.kd.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorix.kd.R;

/**
 * Text that shows at most maxCollapsedLines lines with an expand button below it; a tap on the
 * text or the button shows the whole text, another tap folds it again. The layout declares the two
 * children: TextView expandable_text and ImageButton expand_collapse.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

	private static final int MAX_COLLAPSED_LINES = 8;// 默认折叠行数

	private TextView textView;
	private ImageButton toggleButton;
	private int maxCollapsedLines;
	private Drawable expandDrawable;
	private Drawable collapseDrawable;
	private boolean collapsed = true;
	private boolean relayout;

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// When the layout omits maxCollapsedLines, the default is 8.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
		maxCollapsedLines = typedArray.getInt(R.styleable.ExpandableTextView_maxCollapsedLines,
				MAX_COLLAPSED_LINES);
		expandDrawable = typedArray.getDrawable(R.styleable.ExpandableTextView_expandDrawable);
		collapseDrawable = typedArray.getDrawable(R.styleable.ExpandableTextView_collapseDrawable);
		typedArray.recycle();
		if (expandDrawable == null)
			expandDrawable = getResources().getDrawable(R.drawable.ic_expand_small_holo_light);
		if (collapseDrawable == null)
			collapseDrawable = getResources().getDrawable(R.drawable.ic_collapse_small_holo_light);
		setOrientation(LinearLayout.VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Both children must exist with these ids, or the setters below fail on null.
		textView = (TextView) findViewById(R.id.expandable_text);
		toggleButton = (ImageButton) findViewById(R.id.expand_collapse);
		toggleButton.setImageDrawable(collapsed ? expandDrawable : collapseDrawable);
		textView.setOnClickListener(this);
		toggleButton.setOnClickListener(this);
	}

	/**
	 * 设置文字,重新折叠
	 */
	public void setText(CharSequence text) {
		// Makes the next onMeasure work out again whether the button is needed.
		relayout = true;
		collapsed = true;
		toggleButton.setImageDrawable(expandDrawable);
		textView.setText(text);
		// Empty or null text hides the whole view. onMeasure skips the check while GONE, so
		// relayout stays pending until the view is visible.
		setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		requestLayout();
	}

	@Override
	public void onClick(View v) {
		// Only text longer than the collapsed height has the button to toggle.
		if (toggleButton.getVisibility() != View.VISIBLE)
			return;
		collapsed = !collapsed;
		toggleButton.setImageDrawable(collapsed ? expandDrawable : collapseDrawable);
		// Integer.MAX_VALUE removes the line limit. setMaxLines requests a new layout by itself.
		textView.setMaxLines(collapsed ? maxCollapsedLines : Integer.MAX_VALUE);
	}

	/**
	 * After new text the full text is measured first; the button shows only when the text has
	 * more lines than maxCollapsedLines.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!relayout || getVisibility() == View.GONE) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		relayout = false;

		// Measuring with the button gone and no line limit gives the full line count.
		toggleButton.setVisibility(View.GONE);
		textView.setMaxLines(Integer.MAX_VALUE);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Text that fits keeps the button GONE, and the measure above stands.
		if (textView.getLineCount() <= maxCollapsedLines)
			return;

		if (collapsed)
			textView.setMaxLines(maxCollapsedLines);
		toggleButton.setVisibility(View.VISIBLE);
		// Measures again because the line limit and button visibility have changed.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
