package online.lanvonor.player;

/** @noinspection ALL*/
public final class BuildConfig {
  // Fields from debug build type
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "online.lanvonor.player";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.3.3";
  public static final String SERVER_URL = "https://media-server.example";
}
