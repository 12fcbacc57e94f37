package com.calnoto.ledboxlite;

public final class R {
  public static final class style { public static final int AppTheme = 2130837504; }
  public static final class drawable { public static final int ic_launcher = 2130771968; }
}
