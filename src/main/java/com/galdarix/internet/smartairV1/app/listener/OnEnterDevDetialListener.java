/*
 * Callback that receives a Bundle when a device detail view is entered.
 */
package com.galdarix.internet.smartairV1.app.listener;

import android.os.Bundle;

public interface OnEnterDevDetialListener {
	void enter(Bundle bundle);
}
