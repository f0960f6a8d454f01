package com.torrorix.kd.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.torrorix.kd.R;

/**
 * Edit box with a clear icon at its right end. The icon shows while the box holds text, and a tap
 * on it empties the box.
 */
public class ClearEditText extends EditText {

	private Drawable clearDrawable;// 清除图标

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// A right drawable given in the layout is used as the icon; otherwise the app's own.
		clearDrawable = getCompoundDrawables()[2];
		if (clearDrawable == null) {
			clearDrawable = getResources().getDrawable(R.drawable.search_clear_normal);
		}
		// Bounds are needed because the icon is set with setCompoundDrawables, not the
		// intrinsic-bounds variant.
		clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(),
				clearDrawable.getIntrinsicHeight());
		// Text set in the layout is already present here, since the super constructor ran first.
		setClearIconVisible(length() > 0);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This also fires for setText(""), so clearing the box hides the icon.
				setClearIconVisible(s.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * A finger lifted over the icon (between its left edge and the right padding) clears the text.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the icon is hidden, taps in its column are not treated as clears.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// getTotalPaddingRight covers the icon, its drawable padding and the right padding.
			// The band between the two edges is the icon column.
			boolean onIcon = event.getX() > (getWidth() - getTotalPaddingRight())
					&& event.getX() < (getWidth() - getPaddingRight());
			if (onIcon) {
				setText("");
			}
		}
		// The event still reaches EditText, so focus and cursor handling continue as usual.
		return super.onTouchEvent(event);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] drawables = getCompoundDrawables();
		// The other three drawables are kept as they are.
		setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null,
				drawables[3]);
	}
}
