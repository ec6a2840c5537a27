/*
 * Holds one city's weather record: time, city name and id, temperature, several short weather
 * fields and a radar string, all kept as strings.
 */
package com.galdarix.internet.smartairV1.app.bean;

/**
 * 天气预报实体类
 * 
 */
public class WeatherInfo extends Result {
    public String time;
    public String city;
    public String cityid;
    public String temp;
    public String wd;
    public String ws;
    public String sd;
    public String wse;
    public String weather;
    public String radar;
}
