/*
 * Asks the activity's current web view to have window insets dispatched again, which the resume
 * test counts.
 */
package com.valrenix.app;

import androidx.core.view.ViewCompat;

public final class WebViewResumeTask implements Runnable {
  public final MainActivity activity;

  public WebViewResumeTask(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    ViewCompat.requestApplyInsets(activity.currentWebView);
  }
}
