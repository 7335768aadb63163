package id.my.takambangstudio.link;

public final class BuildConfig {
  /** Current build type name, either "debug" or "release". */
  public static final String BUILD_TYPE = "release";
  /** Whether the current build type is debug. */
  public static final boolean DEBUG = false;
  /** The name of the application package for the current build. */
  public static final String APPLICATION_ID = "id.my.takambangstudio.link";
  /** The application version code. */
  public static final int VERSION_CODE = 4;
  /** The application version name. */
  public static final String VERSION_NAME = "2.2.0";
}
