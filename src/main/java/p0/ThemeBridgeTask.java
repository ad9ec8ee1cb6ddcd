/*
 * Runnable that performs one text-to-speech step or storage-settings step on the bridge, chosen by
 * an action code. The TTS steps read and write the bridge's tts field. Creation passes the bridge
 * as the init listener. The shutdown branch, reached by any code above 3, sets the field to null,
 * so later stop and language steps do nothing. The settings step tries two intents. Only when both
 * fail does it clear awaitingStoragePermission and post a not-granted event to the page.
 */
package p0;

import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.valrenix.plugin.androidbridge.AndroidThemeBridge;

import java.util.Locale;

import kotlin.Result;
import kotlin.Unit;

/**
 * 按 action 执行的桥接任务：停止 TTS(0)/创建 TTS(1)/设置 TTS 语言(2)/
 * 打开全部文件访问设置(3)/释放 TTS(其他)。
 */
public final class ThemeBridgeTask implements Runnable {
    public final int action;
    public final AndroidThemeBridge bridge;
    public ThemeBridgeTask(AndroidThemeBridge bridge, int action) { this.action = action; this.bridge = bridge; }

    @Override
    public void run() {
        switch (action) {
            case 0:
                try {
                    // With no engine yet, or one already shut down, this step does nothing.
                    TextToSpeech textToSpeech = bridge.tts;
                    if (textToSpeech != null) {
                        textToSpeech.stop();
                    }
                } catch (Exception e) {
                    Log.e("TavernThemeBridge", "Error stopping native TTS", e);
                }
                return;
            case 1:
                try {
                    // The bridge itself is passed as the OnInitListener, so the engine reports its
                    // initialisation status to the bridge.
                    bridge.tts = new TextToSpeech(bridge.activity, bridge);
                } catch (Exception e) {
                    Log.e("TavernThemeBridge", "Failed to instantiate TextToSpeech", e);
                }
                return;
            case 2:
                try {
                    TextToSpeech textToSpeech = bridge.tts;
                    // setLanguage returns a status code. A null here means there is no engine, so
                    // the fallback is skipped.
                    Integer result = textToSpeech != null ? Integer.valueOf(textToSpeech.setLanguage(Locale.CHINESE)) : null;
                    // Missing data or an unsupported language falls back to the default; any
                    // other result, or no engine yet, keeps the Chinese locale.
                    if ((result != null && result.intValue() == TextToSpeech.LANG_MISSING_DATA) || (result != null && result.intValue() == TextToSpeech.LANG_NOT_SUPPORTED)) {
                        Log.w("TavernThemeBridge", "Chinese language is not supported or missing data in system TTS, falling back to default");
                        TextToSpeech engine = bridge.tts;
                        if (engine != null) {
                            engine.setLanguage(Locale.getDefault());
                        }
                    }
                } catch (Exception e) {
                    Log.e("TavernThemeBridge", "Failed to set TTS language on init", e);
                }
                return;
            case 3:
                // 先打开本应用的全部文件访问设置，失败再打开通用设置页；都失败则通知网页未授权
                Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", Uri.parse("package:" + bridge.activity.getPackageName()));
                // Unit stands for success and Result.Failure wraps the thrown value. This single
                // variable records whether either attempt succeeded.
                Object outcome = Unit.INSTANCE;
                try {
                    bridge.activity.startActivity(intent);
                    outcome = Unit.INSTANCE;
                } catch (Throwable th) {
                    // Holds the failure so the fallback intent below is tried; outcome ends as Unit.INSTANCE
                    // as soon as either intent starts.
                    outcome = new Result.Failure(th);
                }
                // A null failure means the app-specific settings screen opened, so the general
                // fallback screen below is never tried.
                Throwable failure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                if (failure != null) {
                    try {
                        bridge.activity.startActivity(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"));
                        outcome = Unit.INSTANCE;
                    } catch (Throwable th2) {
                        outcome = new Result.Failure(th2);
                    }
                }
                if (outcome instanceof Result.Failure) {
                    // This runs only when both intents failed. The page then receives granted
                    // false through SystemUiTask action 1, posted to the WebView so it runs on the
                    // WebView's thread.
                    bridge.awaitingStoragePermission = false;
                    Log.e("TavernThemeBridge", "Failed to open all-files access settings");
                    bridge.webView.post(new SystemUiTask(bridge, false, 1));
                }
                return;
            default:
                // Runs as action 4 from ActivityLifecycleListener when the bridge's activity is
                // destroyed.
                try {
                    TextToSpeech textToSpeech = bridge.tts;
                    if (textToSpeech != null) {
                        textToSpeech.shutdown();
                    }
                    // The field is set to null even when no engine existed, so a later creation
                    // starts from an empty field.
                    bridge.tts = null;
                } catch (Exception e) {
                    Log.e("TavernThemeBridge", "Failed to shutdown TextToSpeech", e);
                }
                return;
        }
    }
}
