package com.valrenix.plugin.androidbridge;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import app.tauri.plugin.Plugin;

import com.valrenix.app.PermissionHelper;

import java.lang.ref.WeakReference;

import p0.SystemUiTask;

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
    }

    @Override
    public void onInit(int status) {
    }

    public void release(boolean waitForRecorder) {
    }

    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return PermissionHelper.hasAllPermissions(activity, new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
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
