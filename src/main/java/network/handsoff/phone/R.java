package network.handsoff.phone;

public final class R {
  private R() {}

  public static final class color {
    public static int hon_screen = 0x7f03000f;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f05001b;
    public static int ic_launcher_foreground = 0x7f05001c;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_round = 0x7f090001;
    private mipmap() {}
  }

  public static final class string {
    public static int gcm_defaultSenderId = 0x7f0b0025;
    public static int google_api_key = 0x7f0b0026;
    public static int google_app_id = 0x7f0b0027;
    public static int google_crash_reporting_api_key = 0x7f0b0028;
    public static int google_storage_bucket = 0x7f0b0029;
    public static int project_id = 0x7f0b0071;
    private string() {}
  }

  public static final class style {
    public static int Theme_Hon = 0x7f0c0009;
    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f0e0000;
    public static int release_data_extraction_rules = 0x7f0e0001;
    private xml() {}
  }
}
