package com.valrenix.app;

import android.content.Context;

public final class PermissionHelper {
  public static boolean hasAllPermissions(Context context, String[] strArr) {
    for (String str : strArr) {
      // Any result other than 0 fails the whole set, and an empty array returns true.
      if (y.e_2.a(context, str) != 0) {
        return false;
      }
    }
    return true;
  }
}
