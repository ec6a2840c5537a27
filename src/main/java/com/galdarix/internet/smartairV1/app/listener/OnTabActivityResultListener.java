/*
 * Callback forwarding an activity result's request code, result code and Intent.
 */
package com.galdarix.internet.smartairV1.app.listener;

import android.content.Intent;

public  interface OnTabActivityResultListener {
	public void onTabActivityResult(int requestCode, int resultCode, Intent data);
}
