package com.prilaren.community;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int app_bg = 2131034141;

    public static int app_bg_dark = 2131034142;

    public static int brand = 2131034147;

    public static int ic_launcher_background = 2131034172;

    public static int nav_bg_dark = 2131034185;

    public static int nav_bg_light = 2131034186;

    public static int nav_glass_dark = 2131034187;

    public static int nav_glass_light = 2131034188;

    public static int nav_glass_line_dark = 2131034189;

    public static int nav_glass_line_light = 2131034190;

    public static int nav_glider_dark = 2131034191;

    public static int nav_glider_light = 2131034192;

    public static int nav_glider_line_dark = 2131034193;

    public static int nav_glider_line_light = 2131034194;

    public static int nav_line_dark = 2131034195;

    public static int nav_line_light = 2131034196;

    public static int nav_off_dark = 2131034197;

    public static int nav_off_light = 2131034198;

    public static int nav_pill_dark = 2131034199;

    public static int nav_pill_light = 2131034200;

    public static int panel_dark = 2131034203;

    public static int panel_light = 2131034204;

    public static int text_main = 2131034225;

    public static int text_sub = 2131034226;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131165280;

    public static int ic_launcher_foreground = 2131165281;

    public static int ic_nav_home = 2131165282;

    public static int ic_nav_me = 2131165283;

    public static int ic_nav_resources = 2131165284;

    public static int ic_nav_servers = 2131165285;

    public static int ic_nav_wiki = 2131165286;
  }

  public static final class id {
    private id() {}

    public static int nav = 2131230828;

    public static int offline = 2131230836;

    public static int offlineBrowser = 2131230837;

    public static int offlineRetry = 2131230838;

    public static int progress = 2131230841;

    public static int refresh = 2131230845;

    public static int root = 2131230849;

    public static int splash = 2131230871;

    public static int web = 2131230912;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int view_offline = 2131427373;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_foreground = 2131492865;

    public static int ic_launcher_round = 2131492866;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131558428;

    public static int cancel = 2131558436;

    public static int chooser_title = 2131558437;

    public static int copied = 2131558438;

    public static int copy_link = 2131558439;

    public static int dl_failed = 2131558441;

    public static int dl_started = 2131558442;

    public static int exit_hint = 2131558443;

    public static int offline_browser = 2131558447;

    public static int offline_desc = 2131558448;

    public static int offline_retry = 2131558449;

    public static int offline_title = 2131558450;

    public static int open_link = 2131558451;

    public static int save_failed = 2131558452;

    public static int save_image = 2131558453;

    public static int saved_image = 2131558454;
  }

  public static final class style {
    private style() {}

    public static int Theme_App = 2131624187;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131755008;
  }
}
