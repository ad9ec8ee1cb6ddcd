package com.valrenix.app;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class PermissionHelper {
  public static boolean hasAllPermissions(Context context, String[] permissions) {
    for (String permission : permissions) {
      // Any result other than PERMISSION_GRANTED fails the whole set, and an empty array returns true.
      if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }
}
