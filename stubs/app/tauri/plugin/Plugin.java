// Stand-in for Tauri's Android plugin base class, which no registry serves: the host creates a
// plugin for its activity and calls load with the web view.
package app.tauri.plugin;

import android.app.Activity;
import android.webkit.WebView;

public abstract class Plugin {
  public Plugin(Activity activity) {
  }

  public void load(WebView webView) {
  }
}
