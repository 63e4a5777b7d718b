package androidx.browser;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int browser_actions_bg_grey = 0x7f050027;

    public static int browser_actions_divider_color = 0x7f050028;

    public static int browser_actions_text_color = 0x7f050029;

    public static int browser_actions_title_color = 0x7f05002a;
  }

  public static final class dimen {
    private dimen() {}

    public static int browser_actions_context_menu_max_width = 0x7f060051;

    public static int browser_actions_context_menu_min_padding = 0x7f060052;
  }

  public static final class id {
    private id() {}

    public static int browser_actions_header_text = 0x7f080044;

    public static int browser_actions_menu_item_icon = 0x7f080045;

    public static int browser_actions_menu_item_text = 0x7f080046;

    public static int browser_actions_menu_items = 0x7f080047;

    public static int browser_actions_menu_view = 0x7f080048;
  }

  public static final class layout {
    private layout() {}

    public static int browser_actions_context_menu_page = 0x7f0b001e;

    public static int browser_actions_context_menu_row = 0x7f0b001f;
  }

  public static final class string {
    private string() {}

    public static int copy_toast_msg = 0x7f0d0036;

    public static int fallback_menu_item_copy_link = 0x7f0d0037;

    public static int fallback_menu_item_open_in_browser = 0x7f0d0038;

    public static int fallback_menu_item_share_link = 0x7f0d0039;
  }

  public static final class xml {
    private xml() {}

    public static int image_share_filepaths = 0x7f100001;
  }
}
