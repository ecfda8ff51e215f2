package com.selladex.documnet.scan;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
