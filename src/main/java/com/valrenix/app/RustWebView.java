/*
 * Builds a web view with a newly generated view id, JavaScript turned on and Logger's user-agent
 * part appended after a space; getWebViewId returns that view id.
 */
package com.valrenix.app;

import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public final class RustWebView extends WebView {
  public RustWebView(Context context) {
    super(context);
    setId(View.generateViewId());
    WebSettings settings = getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setUserAgentString(settings.getUserAgentString() + " " + Logger.Companion.buildUserAgent());
  }

  public int getWebViewId() {
    return getId();
  }
}
