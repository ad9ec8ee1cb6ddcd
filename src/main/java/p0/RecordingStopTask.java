/*
 * Finishes a recording on whichever thread runs it. It stops the AudioRecord, waits briefly for
 * the capture thread, reads the bridge's stored result under recordingLock, and then passes one
 * string to the callback. The generation captured at construction is compared with the bridge's
 * current one. A stop that overlaps a newer recording therefore reports a superseded error instead
 * of the newer recording's result.
 */
package p0;

import android.media.AudioRecord;

import com.valrenix.plugin.androidbridge.AndroidThemeBridge;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

/**
 * 停止录音、等待录音线程结束，并以当前代次的录音结果回调。
 */
public final class RecordingStopTask implements Runnable {
    public final AndroidThemeBridge bridge;
    public final Pair<AudioRecord, Thread> recorder;
    public final Function1 callback;
    public final int generation;
    public RecordingStopTask(AndroidThemeBridge bridge, Pair<AudioRecord, Thread> recorder,
            Function1 callback, int generation) {
        this.bridge = bridge;
        this.recorder = recorder;
        this.callback = callback;
        this.generation = generation;
    }

    @Override
    public void run() {
        try {
            // Either half of the pair may be null. Stop failures are swallowed so that the join
            // and the callback still run.
            AudioRecord audioRecord = recorder.getFirst();
            if (audioRecord != null) {
                audioRecord.stop();
            }
        } catch (Throwable th) {
        }
        Thread thread = recorder.getSecond();
        // A thread is never joined to itself. The wait is capped at 1500 ms, so a capture thread
        // that has not finished by then leaves whatever result has been stored so far.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1500L);
            } catch (Throwable th2) {
            }
        }
        String result = null;
        synchronized (bridge.recordingLock) {
            // 代次不一致说明已开始新的录音
            if (generation != bridge.recordingGeneration) {
                result = "error:SUPERSEDED";
            } else {
                String message = bridge.recordingResult;
                if (message == null) {
                    message = "error:STOP_INCOMPLETE";
                }
                result = message;
            }
        }
        // Called outside the lock, and always with a non-null string.
        callback.invoke(result);
    }
}
