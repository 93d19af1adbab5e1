package com.privedor.simplemp3_1;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
