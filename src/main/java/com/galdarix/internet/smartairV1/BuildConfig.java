package com.galdarix.internet.smartairV1;

public final class BuildConfig {

  public static final boolean DEBUG = true;
}
