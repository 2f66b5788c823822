/*
 * Static accessors over one private shared-preferences file named "settings": a debug flag, an
 * auto-start flag and a QR code entry that this class only removes.
 */
package org.belrotra.cast;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences.
 */
public class Settings {
  private static final String DEBUG_MODE = "debug_mode";
  private static final String AUTO_START = "auto_start";
  private static final String QR_CODE = "qr_code";

  public static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
  }

  /**
   * An unset key reads as false, so both flags start off on a new install.
   */
  public static boolean isDebugMode(Context context) {
    return getPreferences(context).getBoolean(DEBUG_MODE, false);
  }

  /**
   * @return The new debug mode.
   */
  public static boolean toggleDebugMode(Context context) {
    // Reads, flips and stores with apply(), which writes to disk in the background; the return
    // value is the one just stored, e.g. false before gives true.
    boolean debug = !isDebugMode(context);
    getPreferences(context).edit().putBoolean(DEBUG_MODE, debug).apply();
    return debug;
  }

  public static boolean isAutoStart(Context context) {
    return getPreferences(context).getBoolean(AUTO_START, false);
  }

  public static void setAutoStart(Context context, boolean autoStart) {
    getPreferences(context).edit().putBoolean(AUTO_START, autoStart).apply();
  }

  public static void clearQrCodePref(Context context) {
    getPreferences(context).edit().remove(QR_CODE).apply();
  }
}
