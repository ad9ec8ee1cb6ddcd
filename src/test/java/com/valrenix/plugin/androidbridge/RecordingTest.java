/*
 * Robolectric tests for the recording commands. A fake audio source serves exactly FED bytes of
 * value 7 and then reads of 0, so the WAV file's size, header and samples are known in advance.
 * Commands answer through Invoke objects, whose resolved and rejection fields await polls up to
 * 500 times at 10 ms intervals.
 */
package com.valrenix.plugin.androidbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.valrenix.app.MainActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import p0.RecordingResultHandler;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
  /**
   * At 32000 bytes per second, 48000 bytes is 1500 ms of audio.
   */
  private static final int FED = 48000;
  private final AtomicInteger left = new AtomicInteger(FED);
  private MainActivity activity;
  private AndroidThemeBridge bridge;

  @Before
  public void start() {
    activity = Robolectric.setupActivity(MainActivity.class);
    bridge = (AndroidThemeBridge) shadowOf(activity.currentWebView).getJavascriptInterface("AndroidThemeBridge");
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        // Each read takes up to size bytes from what is left, e.g. 48000 left and size 1280 gives
        // 1280; once left reaches 0 or below, reads return 0 and the writer keeps looping until
        // stopped.
        int read = Math.max(0, Math.min(size, left.getAndAdd(-size)));
        Arrays.fill(data, offset, offset + read, (byte) 7);
        return read;
      }
    });
  }

  private static Invoke await(Invoke invoke) throws InterruptedException {
    for (int i = 0; i < 500 && invoke.resolved == null && invoke.rejection == null; i++) {
      Thread.sleep(10);
    }
    return invoke;
  }

  @Test
  public void startAndStopGiveAWavFileOfWhatWasRecorded() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Invoke start = new Invoke();
    bridge.startRecording(start);
    assertNotNull(start.resolved);
    // Waits until the source is drained, so the stop finds all FED bytes in the file.
    for (int i = 0; i < 500 && left.get() > 0; i++) {
      Thread.sleep(10);
    }
    JSObject answer = await(stop()).resolved;
    File file = new File(answer.getString("filePath"));
    byte[] wav = Files.readAllBytes(file.toPath());
    assertEquals("audio/wav", answer.getString("mimeType"));
    assertEquals("wav", answer.getString("format"));
    // 44 header bytes plus 48000 data bytes.
    assertEquals(FED + 44, answer.getLong("sizeBytes"));
    assertEquals(FED + 44, wav.length);
    assertEquals(1500, answer.getLong("durationMs"));
    ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(wav, 0, 4));
    // The RIFF size is 36 plus the data size; offset 24 holds the sample rate and offset 40 the
    // data size.
    assertEquals(FED + 36, header.getInt(4));
    assertEquals(16000, header.getInt(24));
    assertEquals(FED, header.getInt(40));
    byte[] samples = new byte[FED];
    Arrays.fill(samples, (byte) 7);
    assertArrayEquals(samples, Arrays.copyOfRange(wav, 44, wav.length));
  }

  private Invoke stop() {
    Invoke stop = new Invoke();
    bridge.stopRecording(stop);
    return stop;
  }

  @Test
  public void startWithoutMicrophonePermissionAndStopWithNothingRecordingAreRejected() {
    Invoke start = new Invoke();
    bridge.startRecording(start);
    // Without the microphone permission nothing starts, so the stop that follows finds no
    // recorder.
    assertEquals("PERMISSION_DENIED", start.rejection);
    assertEquals("NOT_RECORDING", stop().rejection);
  }

  @Test
  public void aStartWhileAStopWaitsSupersedesThatStop() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    bridge.startRecording(new Invoke());
    Invoke olderStop;
    // The stop reads the generation under this lock only after the newer start has taken one.
    synchronized (bridge.recordingLock) {
      // This stop takes the first recording at generation 1; the start below raises the generation
      // to 2, so the older stop is rejected and the first writer drops its result.
      olderStop = stop();
      bridge.startRecording(new Invoke());
    }
    assertEquals("SUPERSEDED", await(olderStop).rejection);
    assertNull(olderStop.resolved);
    // Stops the second recording and waits for its thread, so it does not outlive the test.
    bridge.release(true);
  }

  @Test
  public void aMalformedPayloadIsRejected() {
    Invoke invoke = new Invoke();
    // A payload that holds only success is rejected as malformed.
    new RecordingResultHandler(0, invoke).invoke("{\"success\":true}");
    assertEquals("PAYLOAD_MALFORMED", invoke.rejection);
  }
}
