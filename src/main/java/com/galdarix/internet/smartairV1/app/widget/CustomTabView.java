/*
 * Tab cell built from an icon, a label and a divider line, inflated in every constructor, with a
 * label colour that changes for pressed, checked or selected states. The resource constructors set
 * icon and text and record whether the divider may ever show. setDividerLineVisibility then shows
 * the line only when both that stored flag and the per-call request are true.
 * setCheckedWithOtherChanged assumes the tab sits in a LinearLayout whose children are all
 * CustomTabView instances. It gives the current tab a background and hides its divider, and clears
 * the background of every other tab.
 */
package com.galdarix.internet.smartairV1.app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;

/**
 * 自定义Tab View 一个Tab+分割线<br>
 * 提供选中时 作用于背景 直接显示背景的功能
 * UI描述:上下图片排列 + 文字提示
 */
public class CustomTabView extends FrameLayout {
    private ImageView mIcon;
    private TextView  mLabel;
    private View mDividerLine;
    /**
     * Starts true, so tabs made by the plain constructors allow the divider; only the
     * four-argument constructor changes it.
     */
    private boolean mDividerVisible = true;

    /** 仅仅在xml中调用 */
    public CustomTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /** 仅仅在java对象中调用 */
    public CustomTabView(Context context) {
        super(context);
        initialize();
    }

    /**
     * 创建一个CustomTabView带资源  默认显示分割线
     * @param context   context
     * @param drawbleResId 图片资源id
     * @param labelResId 字符串资源id
     */
    public CustomTabView(Context context,int drawbleResId,int labelResId) {
       this(context, drawbleResId,labelResId,true);
    }
    /**
     * 创建一个CustomTabView带资源
     * @param context   context
     * @param drawbleResId 图片资源id
     * @param labelResId 字符串资源id
     * @param dividerVisible 分割线是否显示
     */
    public CustomTabView(Context context,int drawbleResId,int labelResId,boolean dividerVisible) {
        this(context);
        setResources(drawbleResId, labelResId);
        // The flag must be stored before the visibility call, because setDividerLineVisibility
        // ANDs its argument with mDividerVisible. Passing false here hides the line and keeps it
        // hidden for every later call.
        setDividerVisibleBoolean(dividerVisible);
        setDividerLineVisibility(dividerVisible);
    }

    private void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_tab_spec, this, true);

        mIcon = (ImageView) findViewById(R.id.img);
        mLabel = (TextView) findViewById(R.id.text);
        mDividerLine = findViewById(R.id.dividerLine);
        setDefaultTextColor();
    }

    /**
     * tab 文字默认颜色值
     * 按下、选中时为蓝色，其他状态为黑色
     */
    private void setDefaultTextColor() {
        // 获取ColorStateList对象
        int[][] states = new int[][] {
           new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed },
           new int[] { android.R.attr.state_enabled, android.R.attr.state_checked },
           new int[] { android.R.attr.state_enabled, android.R.attr.state_selected }, new int[] {}};
        // ColorStateList uses the first state set that matches, so order matters, and the empty
        // set at the end is the default for any other state.
        int[] colors = new int[] { 0xFF2592C4, 0xFF2592C4, 0xFF2592C4, 0xFF000000 };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        // 给文字设置ColorStateList
       mLabel.setTextColor(colorStateList);
    }

    /**
     * 设置分割线是否显示，仅在mDividerVisible为true时才可显示
     * @param dividerVisibleEnabled
     */
    private void setDividerLineVisibility(boolean  dividerVisibleEnabled) {
        mDividerLine.setVisibility(mDividerVisible&&dividerVisibleEnabled ? VISIBLE : GONE);
    }

    /**
     * set资源
     * @param drawbleResId 图片资源id
     * @param labelResId 字符串资源id
     */
    public void setResources(int drawbleResId, int labelResId) {
        mIcon.setImageResource(drawbleResId);
        mLabel.setText(labelResId);
    }

    /**
     * 选中当前Tab：当前Tab隐藏分割线并显示背景
     * 其他Tab取消背景，当前Tab前一个不显示分割线
     */
    public void setCheckedWithOtherChanged() {
        LinearLayout parent = (LinearLayout) getParent();
        // Position of this tab among its siblings; the loop below compares every sibling's index
        // against it.
        int currIndex = parent.indexOfChild(this);
        int childCounts = parent.getChildCount();
        
        for (int i = 0; i < childCounts; i++) {
            if (i != currIndex) {
                CustomTabView childView = ((CustomTabView) parent.getChildAt(i));
                // The tab directly before the current one (i + 1 == currIndex) gets false and
                // loses its divider. Every other tab asks for its divider, which still depends on
                // its own mDividerVisible. Example: with four tabs and the third selected
                // (currIndex 2), tab 1 hides its divider while tabs 0 and 3 may show theirs.
                childView.removeTagWithDividerLineDisappear(currIndex!=(i+1));
            } else {
                setDividerLineVisibility(false);
                // The current tab's divider is hidden whatever its stored flag says.
                setBackgroundResource(R.drawable.down_left);
            }
        }

    }

   /**
    * 取消CustomTabView背景
    */
   public void removeTagWithDividerLineDisappear(boolean dividerVisibleEnabled){
       setDividerLineVisibility(dividerVisibleEnabled);
        // Resource id 0 removes the background.
        setBackgroundResource(0);
   }
    /**
     * 更新分割线属性 是否显示
     */
    private void setDividerVisibleBoolean(boolean dividerVisibleEnabled) {
        this.mDividerVisible = dividerVisibleEnabled;
    }
}
