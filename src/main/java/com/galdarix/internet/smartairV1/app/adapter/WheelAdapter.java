/*
 * Supplies a wheel control with its item count, each item's text and the longest item length.
 */
package com.galdarix.internet.smartairV1.app.adapter;

public interface WheelAdapter {
    
    /**
     * 获取列表长度
     */
    public int getItemsCount();
    
    /**
     * 获取内容
     */
    public String getItem(int index);
    
    /**
     * 返回adapter代表的列表中字符串元素的最大长度。用来显示字符串的宽度。
     */
    public int getMaximumLength();
}
