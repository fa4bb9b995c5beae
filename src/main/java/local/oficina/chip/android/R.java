package local.oficina.chip.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;

    public static int ic_launcher_background = 0x7f050060;

    public static int purple_200 = 0x7f0502f9;

    public static int purple_500 = 0x7f0502fa;

    public static int purple_700 = 0x7f0502fb;

    public static int teal_200 = 0x7f050308;

    public static int teal_700 = 0x7f050309;

    public static int white = 0x7f05030c;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f070091;

    public static int ic_launcher_foreground = 0x7f070092;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class raw {
    private raw() {}

    public static int chip_tono = 0x7f0f0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001c;

    public static int main_activity_title = 0x7f100047;
  }

  public static final class style {
    private style() {}

    public static int Theme_chipscreenapp_android = 0x7f110274;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f130000;
  }
}
