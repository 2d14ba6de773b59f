package com.dratafen.RealizeS;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
