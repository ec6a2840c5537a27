/*
 * Row view made of a label, a check box and a rotatable arrow, inflated from one layout when
 * either constructor runs. Check state and check-change listeners pass straight through to the
 * inner CheckBox, while item clicks are registered on the row itself. The expand flag is kept
 * separately and chooses which of two prebuilt rotate animations plays on the arrow. The arrow's
 * visibility is only ever set to visible here, so its starting visibility comes from the layout.
 */
package com.galdarix.internet.smartairV1.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;

public class CustomCheckItem extends RelativeLayout {
    private CheckBox   mCheckBox;
    private TextView   mTxt;
    private ImageView  arrow;
    // 添加标识：是否已展开
    private boolean    isExpand;
    // 箭头展开收起效果
    private Animation  expandAnim;
    private RotateAnimation collapseAnim;

    public CustomCheckItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CustomCheckItem(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_check_item, this, true);

        mTxt = (TextView) findViewById(R.id.label);
        mCheckBox = (CheckBox) findViewById(R.id.check);
        arrow = (ImageView) findViewById(R.id.iv_arrow);
        // 设置箭头样式
        expandAnim = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Both animations pivot at the arrow's centre, and fillAfter keeps the arrow at its end
        // angle once the 300 ms rotation finishes instead of snapping back.
        expandAnim.setDuration(300);
        expandAnim.setFillAfter(true);
        collapseAnim = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        collapseAnim.setDuration(300);
        collapseAnim.setFillAfter(true);
    }

    public void setLabel(String lable) {
        mTxt.setText(lable);
    }

    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    public void setChecked(boolean isChecked) {
        mCheckBox.setChecked(isChecked);
    }

    /**
     * The listener sits on the check box itself, so it also fires when setChecked changes the
     * state from code.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mCheckBox.setOnCheckedChangeListener(listener);
    }

    /**
     * Registers on the row view, not on the check box.
     */
    public void setOnItemClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    public boolean isExpand() {
        return isExpand;
    }

    /**
     * 展开时箭头向下<br>
     * 收起时箭头向右
     */
    public void setExpand(boolean isExpand) {
        // The animation is chosen from the requested state. Collapsing rotates the arrow back to
        // 0 degrees, and expanding rotates it to 90.
        if (!isExpand) {
            arrow.startAnimation(collapseAnim);
            expandAnim.cancel();
        } else {
            arrow.startAnimation(expandAnim);
        }
        // The flag is stored even if it already matches, so calling setExpand(true) twice replays
        // the 0 to 90 rotation.
        this.isExpand = isExpand;
    }

    /**
     * Only makes the arrow visible; nothing in this class hides it again.
     */
    public void setArrowVisible() {
        arrow.setVisibility(View.VISIBLE);
    }
}
