/*
 * Hosts the Tauri WebView with a dark edge-to-edge look and custom back handling. onCreate styles
 * the status bar, then registers BackPressCallback. onWebViewCreate stores the WebView in
 * currentWebView, which that callback and onResume read. exitOnDoubleBack keeps its timestamp in
 * lastBackPressTime.
 */
package com.valrenix.app;

import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.core.view.ViewCompat;

import com.valrenix.plugin.androidbridge.AndroidThemeBridge;

public final class MainActivity extends TauriActivity {
  public static final int DEFAULT_STATE = 0;
  public long lastBackPressTime;
  public WebView currentWebView;

  @Override
  public final void onCreate(android.os.Bundle savedInstanceState) {
    // 等同于 androidx.activity.enableEdgeToEdge()
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);
    // 修改顶部状态栏颜色
    int color = Color.parseColor("#01091c");
    // Any exception from the window or insets calls is printed and swallowed, so the back callback
    // below is still registered.
    try {
      getWindow().setStatusBarColor(color);
      Window window = getWindow();
      WindowInsetsController insetsController = window.getInsetsController();
      // 关闭浅色状态栏样式，状态栏图标使用浅色
      if (window != null) {
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(
                decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      }
      // A value of 0 with APPEARANCE_LIGHT_STATUS_BARS as the mask clears only that flag.
      insetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // 注册 Android 返回键拦截
    getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this));
  }

  // 两秒内连续按两次返回键时退出应用
  public static final void exitOnDoubleBack(MainActivity activity) {
    long now = android.os.SystemClock.elapsedRealtime();
    // Example: a press at 10000 ms stores 10000 and shows the hint. A press at 11500 is 1500 ms
    // later, so the task's activities finish. A press at 13000 would instead store 13000.
    if (now - activity.lastBackPressTime <= 2000L) {
      activity.finishAffinity();
    } else {
      activity.lastBackPressTime = now;
      android.widget.Toast.makeText(activity, activity.getString(R.string.back_press_exit_hint), android.widget.Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public final void onWebViewCreate(RustWebView rustWebView) {
    currentWebView = rustWebView;
    // Matches the status bar color set in onCreate.
    rustWebView.setBackgroundColor(Color.parseColor("#01091c"));
  }

  @Override
  public final void onResume() {
    super.onResume();
    // The bridge is held weakly, so both the reference and its target are checked for null.
    java.lang.ref.WeakReference<AndroidThemeBridge> reference = AndroidThemeBridge.instanceReference;
    if (reference != null) {
      AndroidThemeBridge androidThemeBridge = reference.get();
      if (androidThemeBridge != null) {
        AndroidThemeBridge.completeStoragePermissionRequestIfPending(androidThemeBridge);
      }
    }

    // 重新应用 Edge-to-Edge 效果
    View decorView = getWindow().getDecorView();
    ViewCompat.requestApplyInsets(decorView);
    if (currentWebView != null) {
      // Posting queues WebViewResumeTask to run after onResume returns rather than inside it.
      currentWebView.post(new WebViewResumeTask(this));
    }
  }

  public static final class Companion {}
}
