/*
 * Inflates a loading layout made of an icon and a text line, and offers setters for the icon's
 * click listener and the text. The XML constructor skips inflation in the layout editor, so both
 * child fields stay null there.
 */
package com.torrorix.kd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrorix.kd.R;

public class LoadingView extends RelativeLayout {

	private ImageView loadingIcon;
	private TextView loadingText;
	private Context context;

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// In edit mode nothing is inflated, and the setters below would find null children.
		if (!isInEditMode())
			initView();
	}

	public LoadingView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	private void initView() {
		LayoutInflater.from(context).inflate(R.layout.common_loading_view,
				this);

		loadingIcon = (ImageView) findViewById(R.id.iv_loading);
		loadingText = (TextView) findViewById(R.id.tv_loading);
	}

	public void setImgOnClickListener(View.OnClickListener onClickListener) {
		loadingIcon.setOnClickListener(onClickListener);
	}
	
	public void setText(int stringId) {
		loadingText.setText(stringId);
	}
}
