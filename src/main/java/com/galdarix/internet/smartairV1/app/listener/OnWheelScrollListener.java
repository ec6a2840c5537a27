/*
 * Callback pair invoked when a WheelView starts and when it finishes scrolling.
 */
package com.galdarix.internet.smartairV1.app.listener;

import com.galdarix.internet.smartairV1.app.widget.picker.WheelView;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);
    
    void onScrollingFinished(WheelView wheel);
}
