package com.dornemex.livephotoframe;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
