/*
 * Builds a user-agent token: no parts gives "Tauri", while parts a and b give "Tauri/a/b".
 */
package com.valrenix.app;

import android.text.TextUtils;

public final class Logger {
  public static final class Companion {
    public static String buildUserAgent(String... parts) {
      if (parts.length == 0) {
        return "Tauri";
      }
      return "Tauri/" + TextUtils.join("/", parts);
    }
  }
}
