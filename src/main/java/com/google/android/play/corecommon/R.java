package com.google.android.play.corecommon;

/**
 * Defines resource constants.
 */
public final class R {
    private R() {}

  /** Defines resource style constants. */
  public static final class style {
    public static int Theme_PlayCore_Transparent = 2131820869;

    private style() {}
  }
}
