/*
 * Holds one row's network name and signal labels and its two image views.
 */
package com.galdarix.internet.smartairV1.app.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class WiFiViewHolder {
    TextView wifi_name;
    ImageView boundWifiSelect;
    ImageView boundWifiButton;
    TextView wifisSignal;
}
