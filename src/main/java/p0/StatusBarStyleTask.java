/*
 * Applies one colour to both the status bar and the navigation bar of the bridge's activity, and
 * sets icon contrast to match. When isDark is true, light icons are requested. An unparsable
 * colour string throws before anything is set, and the error is only logged.
 */
package p0;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.valrenix.plugin.androidbridge.AndroidThemeBridge;

import androidx.core.view.WindowInsetsControllerCompat;

/**
 * 设置状态栏与导航栏颜色，并按明暗切换系统栏图标样式。
 */
public final class StatusBarStyleTask implements Runnable {
    public final AndroidThemeBridge bridge;
    public final String colorHex;
    public final boolean isDark;
    public StatusBarStyleTask(AndroidThemeBridge bridge, String colorHex, boolean isDark) { this.bridge = bridge; this.colorHex = colorHex; this.isDark = isDark; }

    @Override
    public void run() {
        try {
            Window window = bridge.activity.getWindow();
            // For example, "#1A1A1A" with isDark true paints both bars that grey and uses light
            // icons.
            int color = Color.parseColor(colorHex);
            window.setStatusBarColor(color);
            window.setNavigationBarColor(color);
            View decorView = window.getDecorView();
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
            // A light appearance means dark icons, which is why the flag is negated here.
            controller.setAppearanceLightStatusBars(!this.isDark);
            controller.setAppearanceLightNavigationBars(!this.isDark);
        } catch (Exception e) {
            Log.e("TavernThemeBridge", "Failed to set status bar style", e);
        }
    }
}
