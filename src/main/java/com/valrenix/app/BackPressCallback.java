/*
 * Intercepts the system back gesture for MainActivity. When a WebView is current, it asks the page
 * first; otherwise it goes straight to the double-press exit check.
 */
package com.valrenix.app;

import androidx.activity.OnBackPressedCallback;

public final class BackPressCallback extends OnBackPressedCallback {
  public final MainActivity activity;

  public BackPressCallback(MainActivity mainActivity) {
    // Passing true registers the callback as enabled, so it receives back events from the start.
    super(true);
    activity = mainActivity;
  }

  @Override
  public final void handleOnBackPressed() {
    android.webkit.WebView webView = activity.currentWebView;
    if (webView != null) {
      // 先交给页面处理返回键，未处理时再走双击退出
      webView.evaluateJavascript(
        "(function(){try{return window.__mobileTavernHandleBack?.()===true;}catch(e){return false;}})();",
        new BackHandledCallback(activity));
      return;
    }
    MainActivity.exitOnDoubleBack(activity);
  }
}
