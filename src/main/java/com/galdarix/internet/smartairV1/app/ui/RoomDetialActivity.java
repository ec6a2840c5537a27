/*
 * Shows the activity_room_detial layout and does nothing else.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.Activity;
import android.os.Bundle;

import com.galdarix.internet.smartairV1.R;

public class RoomDetialActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_detial);
	}
}
