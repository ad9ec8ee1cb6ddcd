/*
 * Exposes native features to the page through a JavaScript interface and through Tauri commands.
 * Interface calls arrive off the UI thread, so most methods only hand a task to the activity's UI
 * thread or to webView.post. File-save and permission results go back to the page as window events
 * evaluated in the web view. Recording state (recorder, recordingGeneration, recordingResult) is
 * shared under recordingLock: startRecording raises the generation and starts a writer thread,
 * stopRecording takes the recorder and passes it with the generation to a stop task, and the
 * writer stores its outcome only while its generation is still current.
 */
package com.valrenix.plugin.androidbridge;

import android.Manifest;
import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import com.valrenix.app.PermissionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import kotlin.Pair;

import org.json.JSONObject;

import p0.ActivityLifecycleListener;
import p0.BridgeActionTask;
import p0.RecordingResultHandler;
import p0.RecordingStopTask;
import p0.ShareTextTask;
import p0.SpeakTask;
import p0.StatusBarStyleTask;
import p0.SystemUiTask;
import p0.ThemeBridgeTask;

/**
 * 原生桥接插件：网页通过 JavaScript 接口 AndroidThemeBridge 调用，具体工作交给 p0 中的任务类。
 */
public final class AndroidThemeBridge extends Plugin implements TextToSpeech.OnInitListener {
    /** The loaded bridge, held weakly so that MainActivity.onResume can reach it. */
    public static WeakReference<AndroidThemeBridge> instanceReference;
    /**
     * Samples per second; with 16-bit mono audio, one second takes 16000 × 2 = 32000 bytes, which
     * is the byte rate in the WAV header and the divisor for durationMs.
     */
    private static final int SAMPLE_RATE = 16000;

    public final Activity activity;
    public WebView webView;
    public TextToSpeech tts;
    public final Object recordingLock = new Object();
    /**
     * Counts started recordings, starting from 0 for each bridge; a writer whose generation no
     * longer matches leaves recordingResult alone.
     */
    public int recordingGeneration;
    /**
     * Outcome of the current generation's writer: a JSON string on success or
     * "error:WRITE_FAILED", and null from a start until that writer finishes.
     */
    public String recordingResult;
    /**
     * Set while the settings screen is open for storage access, and cleared when the request is
     * answered.
     */
    public boolean awaitingStoragePermission;
    /** The active AudioRecord and the thread that writes it to a WAV file, under recordingLock. */
    private Pair<AudioRecord, Thread> recorder;

    public AndroidThemeBridge(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void load(WebView webView) {
        // Kept before the interface is added, since saveFile and the permission answers post to
        // this web view.
        this.webView = webView;
        // Replaced on every load, so only the latest bridge is reachable through it.
        instanceReference = new WeakReference<>(this);
        webView.addJavascriptInterface(this, "AndroidThemeBridge");
        activity.runOnUiThread(new ThemeBridgeTask(this, 1));
        // Registered on the application, so it hears about every activity; the tests show it shuts
        // the speech engine down and clears tts and instanceReference when the activity is
        // destroyed.
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleListener(this));
    }

    @Override
    public void onInit(int status) {
        // The follow-up task is queued only after a successful start; the tests show it sets the
        // engine's language.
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
        // Read once into a local, so a shutdown that nulls tts after the check cannot hand null to
        // SpeakTask; after shutdown the call does nothing.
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
        // relativePath is joined to the storage root as given, e.g. Download/笔记.txt lands in the
        // Download folder under the root.
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        // If a part of the path is an existing file, the folders cannot be made, the stream below
        // throws, and success stays false.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            success = true;
        } catch (Exception e) {
            Log.e("TavernThemeBridge", "Failed to save file: " + relativePath, e);
        }
        // The toast task runs only on success, while the event below is sent either way, so the
        // page learns the outcome in both cases.
        if (success) {
            activity.runOnUiThread(new BridgeActionTask(this, relativePath, 1));
        }
        // JSONObject.quote turns the path into a string literal and escapes quotes and slashes
        // (Download/a.txt becomes "Download\/a.txt"), so the path stays inside the string.
        webView.post(new BridgeActionTask(this, "window.dispatchEvent(new CustomEvent('androidFileSaveResult', { detail: { success: "
                + success + ", path: " + JSONObject.quote(relativePath) + " } }));", 0));
    }

    /**
     * Stops an active recording; its thread then completes the file and frees the AudioRecord.
     * waitForRecorder waits for that, so that the microphone is free for a new recording.
     */
    public void release(boolean waitForRecorder) {
        Pair<AudioRecord, Thread> current;
        // Swapped out under the lock, so only one caller gets to stop a given recorder; a later
        // release or stopRecording sees null.
        synchronized (recordingLock) {
            current = recorder;
            recorder = null;
        }
        if (current == null) {
            return;
        }
        try {
            // stop() ends the writer's read loop, after which the writer fills in the header and
            // releases the record; join gives up after 1500 ms, and the old thread may then still
            // be running.
            current.getFirst().stop();
            if (waitForRecorder) {
                current.getSecond().join(1500L);
            }
        } catch (IllegalStateException | InterruptedException e) {
            Log.w("TavernThemeBridge", "Failed to release the recorder", e);
        }
    }

    /** Tauri command: records the microphone (16 kHz, mono, PCM 16 bit) into a WAV file until stopRecording. */
    public void startRecording(Invoke invoke) {
        // Rejecting before any AudioRecord is built leaves an ongoing recording untouched.
        if (!PermissionHelper.hasAllPermissions(activity, new String[] {Manifest.permission.RECORD_AUDIO})) {
            invoke.reject("PERMISSION_DENIED");
            return;
        }
        // A record that a stop task has already taken is no longer in recorder, so it is not
        // stopped or waited for here.
        release(true);
        // The smallest buffer the device accepts for this format is also the size of each read in
        // writeRecording.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        record.startRecording();
        Thread thread;
        synchronized (recordingLock) {
            // Generation, cleared result and file name are set together under the lock, e.g. the
            // first start makes recording-1-<millis>.wav; the time stamp keeps names apart across
            // bridges whose generation restarts at 1.
            int generation = ++recordingGeneration;
            recordingResult = null;
            File file = new File(activity.getCacheDir(), "recording-" + generation + "-" + System.currentTimeMillis() + ".wav");
            thread = new Thread(() -> writeRecording(record, file, generation, bufferSize));
            recorder = new Pair<>(record, thread);
        }
        // Started after the lock is released, since the writer takes the same lock when it
        // finishes.
        thread.start();
        // Resolves with an empty object as soon as capture begins, not when it ends.
        invoke.resolve(new JSObject());
    }

    /** Tauri command: stops the recording and answers with the WAV file's details, or rejects with an error code. */
    public void stopRecording(Invoke invoke) {
        Pair<AudioRecord, Thread> current;
        int generation;
        synchronized (recordingLock) {
            current = recorder;
            recorder = null;
            // The generation is read together with the recorder so the stop task can tell whether
            // a newer start has taken over; the tests expect SUPERSEDED in that case.
            generation = recordingGeneration;
        }
        if (current == null) {
            invoke.reject("NOT_RECORDING");
            return;
        }
        // Waiting for the writer happens on a new thread, so this call returns at once and the
        // answer reaches the invoke through the handler.
        new Thread(new RecordingStopTask(this, current, new RecordingResultHandler(0, invoke), generation)).start();
    }

    /** Runs on the recording thread until the record is stopped, then leaves the outcome for its generation. */
    private void writeRecording(AudioRecord record, File file, int generation, int bufferSize) {
        String result;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Reserves the 44-byte WAV header, whose sizes are known only once recording ends.
            out.write(new byte[44]);
            byte[] buffer = new byte[bufferSize];
            // Loops until stop() changes the state; a read that returns 0 or a negative error code
            // writes nothing.
            while (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                int read = record.read(buffer, 0, buffer.length);
                if (read > 0) {
                    out.write(buffer, 0, read);
                }
            }
            // For example, 48000 sample bytes give a 48044-byte file and a dataSize of 48000.
            int dataSize = (int) out.length() - 44;
            out.seek(0);
            // A little-endian PCM header: RIFF size 36 + dataSize, a 16-byte fmt chunk, format 1,
            // 1 channel, 16000 Hz, byte rate 32000, block align 2, 16 bits, then the data size.
            out.write(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                    .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                    .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                    .putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize).array());
            // durationMs is dataSize / 32000 bytes per second in milliseconds, e.g. 48000 × 1000 /
            // 32000 = 1500; sizeBytes counts the header too.
            result = new JSONObject().put("success", true).put("filePath", file.getAbsolutePath())
                    .put("mimeType", "audio/wav").put("format", "wav")
                    .put("durationMs", dataSize * 1000L / (SAMPLE_RATE * 2)).put("sizeBytes", out.length()).toString();
        } catch (Exception e) {
            Log.e("TavernThemeBridge", "Failed to write recording", e);
            result = "error:WRITE_FAILED";
        } finally {
            // Runs on every path, so the microphone is freed even when writing fails.
            record.release();
        }
        synchronized (recordingLock) {
            // A writer from a superseded generation drops its result and does not overwrite the
            // newer recording's slot.
            if (generation == recordingGeneration) {
                recordingResult = result;
            }
        }
    }

    @JavascriptInterface
    public boolean hasStoragePermission() {
        // From Android 11 the check is the all-files access setting; earlier versions need both
        // the read and the write storage permissions.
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
            // Already granted: the tests show this task dispatches androidStoragePermissionResult
            // with granted: true.
            webView.post(new SystemUiTask(this, true, 1));
        } else {
            // Set before the settings task runs, so a resume after it finds the flag; the tests
            // show that when the settings cannot open, the answer is false at once and the flag
            // ends up cleared.
            awaitingStoragePermission = true;
            activity.runOnUiThread(new ThemeBridgeTask(this, 3));
        }
    }

    /** Answers a storage-permission request that waited for the user to come back from the settings. */
    public static void completeStoragePermissionRequestIfPending(AndroidThemeBridge bridge) {
        if (bridge.awaitingStoragePermission) {
            // Cleared before posting so a second resume does not answer again; the answer
            // re-checks permission, since the user may have changed it in the settings.
            bridge.awaitingStoragePermission = false;
            bridge.webView.post(new SystemUiTask(bridge, bridge.hasStoragePermission(), 1));
        }
    }
}
