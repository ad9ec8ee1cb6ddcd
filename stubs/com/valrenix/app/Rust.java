// Stand-in for the app's Rust native library (the Tauri runtime), which no registry serves:
// it logs each page message that it is handed.
package com.valrenix.app;

import android.util.Log;

public final class Rust {
  public static void ipc(int webViewId, long ipcHandle, String message) {
    Log.i("Rust", "ipc webView=" + webViewId + " handle=" + ipcHandle + ": " + message);
  }
}
