// Stand-in for Tauri's Invoke, which no registry serves: one command call from the page. It keeps
// and logs its outcome: rejected with a message or resolved with data.
package app.tauri.plugin;

import android.util.Log;

public class Invoke {
  public volatile String rejection;
  public volatile JSObject resolved;

  public void reject(String message) {
    Log.i("Invoke", "rejected: " + message);
    rejection = message;
  }

  public void resolve(JSObject data) {
    Log.i("Invoke", "resolved: " + data);
    resolved = data;
  }
}
