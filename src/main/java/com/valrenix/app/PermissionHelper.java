package com.valrenix.app;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class PermissionHelper {
  public static boolean hasAllPermissions(Context context, String[] strArr) {
    for (String str : strArr) {
      // Any result other than 0 fails the whole set, and an empty array returns true.
      if (ContextCompat.checkSelfPermission(context, str) != 0) {
        return false;
      }
    }
    return true;
  }
}
