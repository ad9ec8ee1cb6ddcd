/*
 * Relays strings posted by page JavaScript to the native Rust side, tagging each with the
 * WebView's id and the client's IPC handle.
 */
package com.valrenix.app;

import android.webkit.JavascriptInterface;

public final class Ipc {
  public final RustWebView webView;
  public final RustWebViewClient webViewClient;

  public Ipc(RustWebView rustWebView, RustWebViewClient rustWebViewClient) {
    this.webView = rustWebView;
    this.webViewClient = rustWebViewClient;
  }

  @JavascriptInterface
  public final void postMessage(String message) {
    // Null messages are dropped without reaching the native call.
    if (message != null) {
      // Pass the message to the native Rust side
      Rust.ipc(webView.getWebViewId(), webViewClient.ipcHandle, message);
    }
  }
}
