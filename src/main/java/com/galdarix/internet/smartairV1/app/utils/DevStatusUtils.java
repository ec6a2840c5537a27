/*
 * Sets device status images by using small integers as indexes into drawable tables: two digit
 * images for a temperature, a room background and an icon for a mode, and an icon for a wind
 * setting.
 */
package com.galdarix.internet.smartairV1.app.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galdarix.internet.smartairV1.R;

public class DevStatusUtils {
    private static int[] normal = new int[]{R.drawable.zero, R.drawable.one,
            R.drawable.two, R.drawable.three, R.drawable.four,
            R.drawable.five, R.drawable.six, R.drawable.seven,
            R.drawable.eight, R.drawable.nine};
    private static int[] modes = new int[]{R.drawable.mode_cloud_adapt,
            R.drawable.mode_refrigeration,
            R.drawable.mode_heat, R.drawable.mode_xeransis};
    private static int[] rooms = new int[]{R.drawable.bg_mode_cloud_adapt,
            R.drawable.bg_mode_refrigeration,
            R.drawable.bg_mode_heat, R.drawable.bg_mode_xeransis};
    private static int[] winds = new int[]{R.drawable.wind_high,
            R.drawable.wind_middle,
            R.drawable.wind_low, R.drawable.wind_auto};

    public static void setTemperatureNormal(Context context, View view,
                                            int value) {
        ImageView tenIv = (ImageView) view.findViewById(R.id.iv_ten);
        // The tens and units of value pick the two digits; 26 shows normal[2] and then normal[6].
        // value must be 0 to 99, or the index falls outside the table.
        tenIv.setBackgroundResource(normal[value / 10]);
        ImageView unitIv = (ImageView) view.findViewById(R.id.iv_unit);
        unitIv.setBackgroundResource(normal[value % 10]);
    }

    public static void setTemperatureSmall(Context context, View view,
                                           int value) {
        setTemperatureNormal(context, view, value);
    }

    /**
     * mode, 0 to 3, picks the same position in rooms and in modes, so the two tables must stay in
     * the same order.
     */
    public static void setMode(LinearLayout room, ImageView iv, int mode) {
        room.setBackgroundResource(rooms[mode]);
        iv.setBackgroundResource(modes[mode]);
    }

    public static void setMode(LinearLayout room, int mode) {
        room.setBackgroundResource(rooms[mode]);
    }

    /**
     * wind is an index from 0 to 3 into winds.
     */
    public static void setWind(ImageView iv, int wind) {
        iv.setBackgroundResource(winds[wind]);
    }
}
