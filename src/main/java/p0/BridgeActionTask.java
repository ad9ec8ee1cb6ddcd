/*
 * Runnable that performs one bridge action chosen by an integer code when it is built. Code 0
 * evaluates a JavaScript string in the bridge's WebView, code 1 shows a toast with the saved path,
 * and any other code opens the payload as a URL through an ACTION_VIEW intent. The two-argument
 * constructor always picks the URL branch.
 */
package p0;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.valrenix.plugin.androidbridge.AndroidThemeBridge;

/**
 * 按 action 执行的桥接任务：执行 JS(0)/提示文件已保存(1)/用外部应用打开链接(2)。
 */
public final class BridgeActionTask implements Runnable {
    public final int action;
    public final AndroidThemeBridge bridge;
    public final String payload;
    public BridgeActionTask(AndroidThemeBridge bridge, String payload, int action) { this.action = action; this.bridge = bridge; this.payload = payload; }
    public BridgeActionTask(String url, AndroidThemeBridge bridge) { this.action = 2; this.payload = url; this.bridge = bridge; }

    @Override
    public void run() {
        switch (this.action) {
            case 0: {
                // The callback is null, so whatever the script returns is discarded.
                bridge.webView.evaluateJavascript(payload, null);
                return;
            }
            case 1: {
                // The payload is appended after "/" as a path.
                Toast.makeText(bridge.activity, "文件已成功保存到手机 /" + payload, Toast.LENGTH_LONG).show();
                return;
            }
            // Reached by action 2 and by every other code that case 0 and case 1 do not match.
            default: {
                Activity activity = bridge.activity;
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(payload));
                    // NEW_TASK starts the viewing app in its own task rather than on top of the
                    // bridge activity's back stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // An ActivityNotFoundException is caught here, logged, and shown as a short
                    // toast.
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.e("TavernThemeBridge", "Failed to open URL: " + payload, e);
                    Toast.makeText(activity, "无法打开链接: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
}
