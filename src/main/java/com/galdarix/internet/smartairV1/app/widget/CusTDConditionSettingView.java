/*
 * Vertical LinearLayout that fills itself from the timing-detail condition-setting layout. Neither
 * constructor inflates anything, so the content appears only after a caller invokes initialize().
 */
package com.galdarix.internet.smartairV1.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.galdarix.internet.smartairV1.R;

public class CusTDConditionSettingView  extends LinearLayout{
	
	public CusTDConditionSettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CusTDConditionSettingView(Context context) {
		super(context);
	}

	public void initialize() {
        // vertical
        setOrientation(LinearLayout.VERTICAL);
        // Passing this as root with attachToRoot true adds the inflated views as children of this
        // layout, so each further call to initialize() appends another copy.
        LayoutInflater.from(this.getContext()).inflate(R.layout.include_timing_detail_condition_setting, this, true);
       }
}
