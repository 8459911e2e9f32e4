package com.dynatrace.tools.android;

/**
 * The current version of this tools artifact.
 */
public final class Version {

  /**
   * The current version as string.
   */
  private static final String version = "8.172.0.1362";

  /**
   * The full version.
   */
  private static final String fullVersion = "8.172.0.1362";

  /**
   * The major version.
   */
  private static final int major = 8;

  /**
   * The minor version.
   */
  private static final int minor = 172;

  /**
   * The revision.
   */
  private static final int revision = 0;

  /**
   * The build number.
   */
  private static final int buildNumber = 1362;

  /**
   * This holds the same value as getFullVersion. It joins major, minor, revision and build number
   * with dots, as in 8.172.0.1362.
   */
  public static String getVersion() {
    return version;
  }

  public static String getFullVersion() {
    return fullVersion;
  }

  public static int getMajor() {
    return major;
  }

  public static int getMinor() {
    return minor;
  }

  public static int getRevision() {
    return revision;
  }

  public static int getBuildNumber() {
    return buildNumber;
  }
}
