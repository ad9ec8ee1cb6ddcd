/*
 * Runnable with two separate jobs chosen by the action code. Action 0 hides or shows the system
 * bars of the bridge's activity according to flag. Any other code reports flag to the page as the
 * granted field of a window event. ThemeBridgeTask posts action 1 with false when no settings
 * screen could be opened.
 */
package p0;

import android.util.Log;
import android.view.Window;
import android.view.WindowInsetsController;

import com.valrenix.plugin.androidbridge.AndroidThemeBridge;

/**
 * 按 action 执行：切换沉浸模式(0)/向网页派发存储权限结果事件(其他)。
 */
public final class SystemUiTask implements Runnable {
    public final int action;
    public final AndroidThemeBridge bridge;
    public final boolean flag;
    public SystemUiTask(AndroidThemeBridge bridge, boolean flag, int action) { this.action = action; this.bridge = bridge; this.flag = flag; }

    @Override
    public void run() {
        if (this.action != 0) {
            // Concatenating the boolean puts the literal true or false into the script, for
            // example "granted: false".
            bridge.webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('androidStoragePermissionResult', { detail: { granted: " + this.flag + " } }));", null);
            return;
        }
        try {
            Window window = bridge.activity.getWindow();
            WindowInsetsController windowInsetsController = window.getInsetsController();
            // When flag is true the bars are hidden, and a swipe brings them back only
            // temporarily.
            if (flag) {
                // 7 = 状态栏 | 导航栏 | 标题栏
                windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                windowInsetsController.hide(7);
            } else {
                windowInsetsController.show(7);
            }
        } catch (Exception e) {
            Log.e("TavernThemeBridge", "Failed to update immersive mode: " + flag, e);
        }
    }
}
