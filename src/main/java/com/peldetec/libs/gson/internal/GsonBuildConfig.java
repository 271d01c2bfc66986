package com.peldetec.libs.gson.internal;

public final class GsonBuildConfig {
  public static final String VERSION = "2.11.0";

  /**
   * Holds constants only; the private constructor blocks instantiation.
   */
  private GsonBuildConfig() {}
}
