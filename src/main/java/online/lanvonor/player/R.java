package online.lanvonor.player;

/** @noinspection ALL*/
public final class R {
  private R() {}

  public static final class drawable {
    public static int banner = 0x7f010000;
    public static int ic_launcher = 0x7f010001;
    private drawable() {}
  }

  public static final class style {
    public static int PlayerTheme = 0x7f030000;
    private style() {}
  }
}
