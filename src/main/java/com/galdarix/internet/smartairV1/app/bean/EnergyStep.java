/*
 * String names for energy query granularity, from hour up to year. Each constant's value equals
 * its own name.
 */
package com.galdarix.internet.smartairV1.app.bean;

public interface EnergyStep {
  //按小时
  public static final String STEP_HOUR = "STEP_HOUR";
  
  public static final String STEP_DAY = "STEP_DAY";
  
  public static final String STEP_WEEK = "STEP_WEEK";
  
  public static final String STEP_MONTH = "STEP_MONTH";
  
  public static final String STEP_YEAR = "STEP_YEAR";
}
