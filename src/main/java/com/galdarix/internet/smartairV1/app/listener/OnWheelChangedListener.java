/*
 * Callback giving a WheelView with its old and new values after a change.
 */
package com.galdarix.internet.smartairV1.app.listener;

import com.galdarix.internet.smartairV1.app.widget.picker.WheelView;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
