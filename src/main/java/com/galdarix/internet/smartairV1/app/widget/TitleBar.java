package com.galdarix.internet.smartairV1.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;

/**
 * A title bar with a left button, a title and a right button (layout view_title_bar).
 */
public class TitleBar extends FrameLayout {
	private Button btnLeft;
	private TextView txtMiddle;
	private Button btnRight;

	public TitleBar(Context context) {
		super(context);
		init();
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_title_bar, this, true);
		btnLeft = (Button) findViewById(R.id.btnLeft);
		txtMiddle = (TextView) findViewById(R.id.txtMiddle);
		btnRight = (Button) findViewById(R.id.btnRight);
	}

	/**
	 * texts holds the string ids of the left button, the title and the right button, in that
	 * order.
	 */
	public void setTexts(int[] texts) {
		setLeftButtonText(texts[0]);
		setTitleText(texts[1]);
		setRightButtonText(texts[2]);
	}

	public void setListenerLeft(View.OnClickListener listener) {
		btnLeft.setOnClickListener(listener);
	}

	public void setListenerRight(View.OnClickListener listener) {
		btnRight.setOnClickListener(listener);
	}

	public void setLeftButtonText(int resId) {
		btnLeft.setText(resId);
	}

	public void setRightButtonText(int resId) {
		btnRight.setText(resId);
	}

	public void setTitleText(int resId) {
		txtMiddle.setText(resId);
	}

	public Button getRightButton() {
		return btnRight;
	}
}
