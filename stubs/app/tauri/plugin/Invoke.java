// Stand-in for Tauri's Invoke, which no registry serves: one command call from the page. It keeps
// and logs its outcome, b(message) rejecting it and d(data) resolving it.
package app.tauri.plugin;

import android.util.Log;

public class Invoke {
  public volatile String rejection;
  public volatile JSObject resolved;

  public void b(String message) {
    Log.i("Invoke", "rejected: " + message);
    rejection = message;
  }

  public void d(JSObject data) {
    Log.i("Invoke", "resolved: " + data);
    resolved = data;
  }
}
