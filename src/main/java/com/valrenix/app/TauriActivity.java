package com.valrenix.app;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import com.valrenix.plugin.androidbridge.AndroidThemeBridge;

/** Hosts the page: creates the web view, attaches the IPC channel and the bridge plugin, then loads the start page. */
public abstract class TauriActivity extends ComponentActivity {
  /** Served by the Rust runtime, which answers this host's requests. */
  public static final String START_URL = "https://tauri.localhost/";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    RustWebView webView = new RustWebView(this);
    RustWebViewClient webViewClient = new RustWebViewClient();
    webView.setWebViewClient(webViewClient);
    webView.addJavascriptInterface(new Ipc(webView, webViewClient), "ipc");
    setContentView(webView);
    onWebViewCreate(webView);
    new AndroidThemeBridge(this).load(webView);
    webView.loadUrl(START_URL);
  }

  public void onWebViewCreate(RustWebView rustWebView) {
  }
}
