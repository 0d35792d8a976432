package network.handsoff.phone;

public final class BuildConfig {
  public static final String APPLICATION_ID = "network.handsoff.phone";
  public static final String BUILD_TYPE = "release";
  public static final String DEFAULT_SERVER_URL = "";
  public static final String SWITCHBOARD_URL = "https://switchboard.example";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "0.6.0";
  public static final boolean DEBUG = false;
  public static final boolean KEEP_AT_ANSWER = false;
}
