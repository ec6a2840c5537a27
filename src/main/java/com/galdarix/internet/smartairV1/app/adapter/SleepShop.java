/*
 * Groups the name, time and date labels, a SleepShopLine and a Button named down.
 */
package com.galdarix.internet.smartairV1.app.adapter;

import android.widget.Button;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.app.widget.SleepShopLine;

class SleepShop {
	 TextView name;
	 TextView time;
	 TextView date;
	 SleepShopLine image;
	 Button down;
	
}
