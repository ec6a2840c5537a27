/*
 * Groups the widgets of one sleep-curve list row for use within this package: name, time detail,
 * on/off toggle, date and a small curve image.
 */
package com.galdarix.internet.smartairV1.app.adapter;

import android.widget.TextView;
import android.widget.ToggleButton;

import com.galdarix.internet.smartairV1.app.widget.SleepShopLine;

class SleepCurveAll {

    /**
     * 曲线名称
     */
    TextView name;
    /**
     * 曲线详细时间
     */
    TextView time;
    /**
     * 曲线开关
     */
    ToggleButton toggle;
    /**
     * 曲线Date
     */
    TextView date;
    /**
     * 曲线小图片
     */
    SleepShopLine image;

}
