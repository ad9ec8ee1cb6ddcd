package com.valrenix.app;

import android.webkit.ValueCallback;

public final class BackHandledCallback implements ValueCallback<String> {
  public final MainActivity activity;

  public BackHandledCallback(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceiveValue(String handled) {
    // Only the page's exact true keeps the app open.
    if (!"true".equals(handled)) {
      MainActivity.exitOnDoubleBack(activity);
    }
  }
}
