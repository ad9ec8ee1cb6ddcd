package com.valrenix.plugin.androidbridge;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.tauri.plugin.Plugin;

import com.valrenix.app.PermissionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import p0.ActivityLifecycleListener;
import p0.BridgeActionTask;
import p0.ShareTextTask;
import p0.SpeakTask;
import p0.StatusBarStyleTask;
import p0.SystemUiTask;
import p0.ThemeBridgeTask;

/**
 * 原生桥接插件：网页通过 JavaScript 接口 AndroidThemeBridge 调用，具体工作交给 p0 中的任务类。
 */
public final class AndroidThemeBridge extends Plugin implements TextToSpeech.OnInitListener {
    public static final Companion Companion = new Companion();
    /** The loaded bridge, held weakly so that MainActivity.onResume can reach it. */
    public static WeakReference<AndroidThemeBridge> instanceReference;

    public final Activity activity;
    public WebView webView;
    public TextToSpeech tts;
    public final Object recordingLock = new Object();
    public int recordingGeneration;
    public String recordingResult;
    public boolean awaitingStoragePermission;

    public AndroidThemeBridge(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void load(WebView webView) {
        this.webView = webView;
        instanceReference = new WeakReference<>(this);
        webView.addJavascriptInterface(this, "AndroidThemeBridge");
        activity.runOnUiThread(new ThemeBridgeTask(this, 1));
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleListener(this));
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            activity.runOnUiThread(new ThemeBridgeTask(this, 2));
        }
    }

    @JavascriptInterface
    public void setStatusBarStyle(String colorHex, boolean isDark) {
        activity.runOnUiThread(new StatusBarStyleTask(this, colorHex, isDark));
    }

    @JavascriptInterface
    public void setImmersiveMode(boolean enabled) {
        activity.runOnUiThread(new SystemUiTask(this, enabled, 0));
    }

    @JavascriptInterface
    public void speak(String text, float speed, float pitch) {
        TextToSpeech engine = tts;
        if (engine != null) {
            activity.runOnUiThread(new SpeakTask(engine, speed, pitch, text));
        }
    }

    @JavascriptInterface
    public void stopSpeaking() {
        activity.runOnUiThread(new ThemeBridgeTask(this, 0));
    }

    @JavascriptInterface
    public void shareText(String title, String text, String mimeType) {
        activity.runOnUiThread(new ShareTextTask(this, title, mimeType, text));
    }

    @JavascriptInterface
    public void openExternalUrl(String url) {
        activity.runOnUiThread(new BridgeActionTask(url, this));
    }

    /** Writes UTF-8 text under the shared storage root and tells the page by an androidFileSaveResult event. */
    @JavascriptInterface
    public void saveFile(String relativePath, String content) {
        boolean success = false;
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            success = true;
        } catch (Exception e) {
            Log.e("TavernThemeBridge", "Failed to save file: " + relativePath, e);
        }
        if (success) {
            activity.runOnUiThread(new BridgeActionTask(this, relativePath, 1));
        }
        webView.post(new BridgeActionTask(this, "window.dispatchEvent(new CustomEvent('androidFileSaveResult', { detail: { success: "
                + success + ", path: " + JSONObject.quote(relativePath) + " } }));", 0));
    }

    public void release(boolean waitForRecorder) {
    }

    @JavascriptInterface
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return PermissionHelper.hasAllPermissions(activity, new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    /** Answers at once when granted; else opens the settings, and the answer waits for the app's resume. */
    @JavascriptInterface
    public void requestStoragePermission() {
        if (hasStoragePermission()) {
            webView.post(new SystemUiTask(this, true, 1));
        } else {
            awaitingStoragePermission = true;
            activity.runOnUiThread(new ThemeBridgeTask(this, 3));
        }
    }

    /** Answers a storage-permission request that waited for the user to come back from the settings. */
    public static void _access$completeStoragePermissionRequestIfPending(AndroidThemeBridge bridge) {
        if (bridge.awaitingStoragePermission) {
            bridge.awaitingStoragePermission = false;
            bridge.webView.post(new SystemUiTask(bridge, bridge.hasStoragePermission(), 1));
        }
    }

    public static final class Companion {
    }
}
