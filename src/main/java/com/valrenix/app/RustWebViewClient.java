package com.valrenix.app;

import android.webkit.WebViewClient;

public final class RustWebViewClient extends WebViewClient {
  private static long lastIpcHandle;

  /** Tells Rust which client a page message came through. */
  public final long ipcHandle = ++lastIpcHandle;
}
