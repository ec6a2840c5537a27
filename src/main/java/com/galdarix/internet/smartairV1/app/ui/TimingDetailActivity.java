/*
 * Shows the ac_timing_detail layout; setting the content view is all it does.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.Activity;
import android.os.Bundle;

import com.galdarix.internet.smartairV1.R;

public class TimingDetailActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_timing_detail);
	}

}
