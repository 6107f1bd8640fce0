package com.welvatix.supernba2021.unityLibrary;

public final class R {

  private R() {}

  public static final class id {

    private id() {}

    public static int unitySurfaceView = 2131296620;
  }

  public static final class string {

    private string() {}

    public static int FreeformWindowOrientation_landscape = 2131689472;

    public static int FreeformWindowOrientation_portrait = 2131689473;

    public static int FreeformWindowSize_maximize = 2131689474;

    public static int FreeformWindowSize_phone = 2131689475;

    public static int FreeformWindowSize_tablet = 2131689476;
  }

  public static final class style {

    private style() {}

    public static int BaseUnityTheme = 2131755171;

    public static int UnityThemeSelector = 2131755298;

    public static int UnityThemeSelector_Translucent = 2131755299;
  }
}
