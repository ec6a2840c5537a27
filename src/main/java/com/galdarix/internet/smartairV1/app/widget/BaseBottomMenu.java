package com.galdarix.internet.smartairV1.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.galdarix.internet.smartairV1.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu of buttons that slides up from the bottom. It starts hidden. The buttons keep the order
 * in which they were added, which is the index setListener takes; a cancel button always comes
 * last and only closes the menu.
 */
public class BaseBottomMenu extends LinearLayout {
	private static final int ANIM_DURATION = 250;
	private final List<Button> buttons = new ArrayList<Button>();
	private Button cancelButton;
	private boolean isShowing;

	public BaseBottomMenu(Context context) {
		super(context);
		init();
	}

	public BaseBottomMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		setBackgroundColor(Color.parseColor("#F0F0F0"));
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(0, 0, 0, padding);
		// Taps on the menu's own background must not reach the views behind it.
		setClickable(true);
		setVisibility(View.GONE);
		cancelButton = inflateButton();
		cancelButton.setText(R.string.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		addView(cancelButton);
	}

	private Button inflateButton() {
		return (Button) LayoutInflater.from(getContext()).inflate(R.layout.base_bottom_menu_button, this, false);
	}

	public void addButton(String... labels) {
		for (String label : labels) {
			Button button = inflateButton();
			button.setText(label);
			addButton(button);
		}
	}

	public void addButton(Button... newButtons) {
		for (Button button : newButtons) {
			buttons.add(button);
			// before the cancel button
			addView(button, getChildCount() - 1);
		}
	}

	public void setListener(int index, View.OnClickListener listener) {
		buttons.get(index).setOnClickListener(listener);
	}

	public void show() {
		if (isShowing) {
			return;
		}
		isShowing = true;
		setVisibility(View.VISIBLE);
		startAnimation(slide(1f, 0f));
	}

	public void dismiss() {
		if (!isShowing) {
			return;
		}
		isShowing = false;
		Animation out = slide(0f, 1f);
		out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A show() during the slide keeps the menu up.
				if (!isShowing) {
					setVisibility(View.GONE);
				}
			}
		});
		startAnimation(out);
	}

	/** A vertical slide measured in the menu's own height. */
	private Animation slide(float fromY, float toY) {
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		anim.setDuration(ANIM_DURATION);
		return anim;
	}
}
