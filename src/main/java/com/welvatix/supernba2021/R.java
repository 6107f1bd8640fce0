package com.welvatix.supernba2021;

public final class R {

  private R() {}

  public static final class id {

    private id() {}

    public static int unitySurfaceView = 2131296620;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int app_icon = 2131558400;

    public static int app_icon_round = 2131558401;

    public static int ic_launcher_background = 2131558402;

    public static int ic_launcher_foreground = 2131558403;
  }

  public static final class string {

    private string() {}

    public static int FreeformWindowOrientation_landscape = 2131689472;

    public static int FreeformWindowOrientation_portrait = 2131689473;

    public static int FreeformWindowSize_maximize = 2131689474;

    public static int FreeformWindowSize_phone = 2131689475;

    public static int FreeformWindowSize_tablet = 2131689476;

    public static int app_name = 2131689514;

    public static int default_web_client_id = 2131689562;

    public static int game_view_content_description = 2131689567;

    public static int gcm_defaultSenderId = 2131689569;

    public static int google_api_key = 2131689570;

    public static int google_app_id = 2131689571;

    public static int google_crash_reporting_api_key = 2131689572;

    public static int google_storage_bucket = 2131689573;

    public static int project_id = 2131689600;
  }

  public static final class style {

    private style() {}

    public static int BaseUnityTheme = 2131755171;

    public static int UnityThemeSelector = 2131755298;

    public static int UnityThemeSelector_Translucent = 2131755299;
  }
}
