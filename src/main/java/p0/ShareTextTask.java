/*
 * Runnable that hands text to the system share sheet as an ACTION_SEND intent wrapped in a
 * chooser. The title serves as both the subject extra and the chooser heading. Failures are logged
 * and not thrown.
 */
package p0;

import android.content.Intent;
import android.util.Log;

import com.valrenix.plugin.androidbridge.AndroidThemeBridge;

import kotlin.text.StringsKt;

/**
 * 通过系统分享面板分享文本；mimeType 为空白时使用 text/plain。
 */
public final class ShareTextTask implements Runnable {
    public final AndroidThemeBridge bridge;
    public final String title;
    public final String mimeType;
    public final String text;
    public ShareTextTask(AndroidThemeBridge bridge, String title, String mimeType, String text) { this.bridge = bridge; this.title = title; this.mimeType = mimeType; this.text = text; }

    @Override
    public void run() {
        try {
            Intent intent = new Intent("android.intent.action.SEND");
            // Empty and whitespace-only types are treated the same way. For example, " " becomes
            // text/plain.
            intent.setType(StringsKt.isBlank(mimeType) ? "text/plain" : mimeType);
            intent.putExtra("android.intent.extra.SUBJECT", title);
            intent.putExtra("android.intent.extra.TEXT", text);
            bridge.activity.startActivity(Intent.createChooser(intent, title));
        } catch (Exception e) {
            Log.e("TavernThemeBridge", "Failed to share text", e);
        }
    }
}
