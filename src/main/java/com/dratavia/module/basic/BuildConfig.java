package com.dratavia.module.basic;

/**
 * Build constants of the basic module, as the Gradle build generates them for the app.
 */
public final class BuildConfig {
  public static final boolean IS_APPLICATION = false;
  public static final boolean NET_DEV = false;
}
