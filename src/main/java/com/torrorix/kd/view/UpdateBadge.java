package com.torrorix.kd.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Small red badge ("New") over the top right corner of a target view. The target is moved into a
 * FrameLayout that takes its place in the parent, and the badge sits above it in that frame. The
 * badge starts hidden.
 */
public class UpdateBadge extends TextView {

	/**
	 * The target must already be in a ViewGroup, or getParent() gives null and the constructor
	 * fails.
	 */
	public UpdateBadge(Context context, View target) {
		super(context);
		float density = getResources().getDisplayMetrics().density;

		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(8 * density);
		setBackgroundDrawable(background);
		setTextColor(Color.WHITE);
		// The text size is in sp.
		setTextSize(11);
		setTypeface(Typeface.DEFAULT_BOLD);
		int padding = (int) (5 * density);
		setPadding(padding, 0, padding, 0);
		setVisibility(View.GONE);

		// 用FrameLayout替换目标View在父布局中的位置
		ViewGroup parent = (ViewGroup) target.getParent();
		// Index and layout params are read before removal so the frame takes exactly the target's
		// slot.
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams targetParams = target.getLayoutParams();
		// The target has to leave its parent before it can be added to the frame, since a view
		// with a parent cannot be added again.
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		// The target's own LayoutParams are reused, so they suit this parent's type.
		parent.addView(container, index, targetParams);
		// The frame takes the target's size and margins; the target fills the frame.
		container.addView(target, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT);
		int margin = (int) (5 * density);
		badgeParams.setMargins(margin, margin, margin, margin);
		// Added after the target so the badge draws above it.
		container.addView(this, badgeParams);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
