/*
 * Robolectric tests that drive the AndroidThemeBridge that MainActivity attached to its web view.
 * They check the effects on the window, the speech engine shadow, started intents, toasts, files
 * under the external storage root and the scripts evaluated in the page. start adds an external
 * dir so saveFile and the storage checks have a root. allFilesAccess sets the all-files access
 * app-op read by the storage check on newer Android, and idle drains tasks posted to the main
 * looper.
 */
package com.valrenix.plugin.androidbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.core.view.WindowInsetsControllerCompat;

import com.valrenix.app.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AndroidThemeBridgeTest {
  /**
   * The event that answers a storage request, with granted filled in by String.format.
   */
  private static final String PERMISSION_EVENT =
      "window.dispatchEvent(new CustomEvent('androidStoragePermissionResult', { detail: { granted: %s } }));";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private ShadowActivity started;
  private ShadowWebView page;
  private AndroidThemeBridge bridge;

  @Before
  public void start() {
    ShadowEnvironment.addExternalDir("sdcard");
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    started = shadowOf(activity);
    page = shadowOf(activity.currentWebView);
    bridge = (AndroidThemeBridge) page.getJavascriptInterface("AndroidThemeBridge");
  }

  private void allFilesAccess(int mode) {
    // Targets this app's uid and package, which the all-files access check looks up.
    shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
        activity.getApplicationInfo().uid, activity.getPackageName(), mode);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void statusBarStyleColoursBothBarsAndKeepsThemOnABadColour() {
    Window window = activity.getWindow();
    WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(window, window.getDecorView());
    // A light colour with isDark false gives both bars the light appearance, that is dark icons.
    bridge.setStatusBarStyle("#f0f0f0", false);
    assertEquals(Color.parseColor("#f0f0f0"), window.getStatusBarColor());
    assertEquals(Color.parseColor("#f0f0f0"), window.getNavigationBarColor());
    assertTrue(bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());
    // An unparseable colour changes nothing, not even the appearance, even though isDark is true.
    bridge.setStatusBarStyle("not a colour", true);
    assertEquals(Color.parseColor("#f0f0f0"), window.getStatusBarColor());
    assertTrue(bars.isAppearanceLightStatusBars());
  }

  @Test
  public void immersiveModeHidesAndShowsTheBars() {
    WindowInsetsController bars = activity.getWindow().getInsetsController();
    // Immersive mode hides the bars and lets a swipe show them briefly; idle runs the posted work
    // before the insets are checked.
    bridge.setImmersiveMode(true);
    idle();
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
    assertFalse(activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
    bridge.setImmersiveMode(false);
    idle();
    assertTrue(activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
  }

  @Test
  public void speechEngineIsMadeOnLoadSpeaksStopsAndShutsDownWithTheActivity() {
    ShadowTextToSpeech engine = shadowOf(bridge.tts);
    // The language must be available before onInit, since the task queued after a successful start
    // sets Chinese.
    ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
    engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals(Locale.CHINESE, engine.getCurrentLanguage());
    bridge.speak("你好", 1.5f, 0.8f);
    assertEquals("你好", engine.getLastSpokenText());
    bridge.stopSpeaking();
    assertTrue(engine.isStopped());
    // Destroying the activity reaches the listener the bridge registered, which shuts the engine
    // down and clears tts and instanceReference.
    controller.pause().stop().destroy();
    assertTrue(engine.isShutdown());
    assertNull(bridge.tts);
    assertNull(AndroidThemeBridge.instanceReference);
    engine.clearLastSpokenText();
    // With tts null, speak returns without posting anything, so nothing is spoken.
    bridge.speak("没有引擎", 1f, 1f);
    assertNull(engine.getLastSpokenText());
  }

  @Test
  public void shareTextOpensTheChooserWithPlainTextForABlankType() {
    // A blank type falls back to text/plain, and the title serves as both the chooser title and
    // the subject.
    bridge.shareText("标题", "正文", " ");
    Intent chooser = started.getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("标题", chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("text/plain", send.getType());
    assertEquals("正文", send.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("标题", send.getStringExtra(Intent.EXTRA_SUBJECT));
  }

  @Test
  public void openExternalUrlStartsAViewOrSaysNoAppOpensIt() {
    bridge.openExternalUrl("https://example.com/a");
    Intent view = started.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("https://example.com/a"), view.getData());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    // From here, starting an activity that no app handles fails, so the next URL shows the
    // could-not-open toast.
    shadowOf(activity.getApplication()).checkActivities(true);
    bridge.openExternalUrl("nothing:opens");
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无法打开链接: "));
  }

  @Test
  public void saveFileWritesTheTextShowsAToastAndTellsThePage() throws Exception {
    // Parent folders are created under the external root, and the content is written as UTF-8.
    bridge.saveFile("Download/笔记.txt", "内容");
    idle();
    File file = new File(Environment.getExternalStorageDirectory(), "Download/笔记.txt");
    assertEquals("内容", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    assertEquals("文件已成功保存到手机 /Download/笔记.txt", ShadowToast.getTextOfLatestToast());
    // Slashes in the path come back escaped as \/ by JSONObject.quote.
    assertEquals("window.dispatchEvent(new CustomEvent('androidFileSaveResult', { detail: { success: true, path: \"Download\\/笔记.txt\" } }));",
        page.getLastEvaluatedJavascript());

    // The saved file is used here as a folder, so the write fails: no new toast appears, and the
    // event reports success false.
    bridge.saveFile("Download/笔记.txt/下级.txt", "内容");
    idle();
    assertEquals(1, ShadowToast.shownToastCount());
    assertTrue(page.getLastEvaluatedJavascript().contains("{ success: false, path: \"Download\\/笔记.txt\\/下级.txt\" }"));
  }

  @Test
  public void storagePermissionRequestOpensTheSettingsAndIsAnsweredOnResume() {
    // With all-files access denied, the request opens this app's all-files access settings and
    // waits.
    allFilesAccess(AppOpsManager.MODE_ERRORED);
    assertFalse(bridge.hasStoragePermission());
    bridge.requestStoragePermission();
    Intent settings = started.getNextStartedActivity();
    assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", settings.getAction());
    assertEquals(Uri.parse("package:com.valrenix.app"), settings.getData());
    assertTrue(bridge.awaitingStoragePermission);
    // Granting access before the resume makes the waiting answer true.
    allFilesAccess(AppOpsManager.MODE_ALLOWED);
    controller.pause().resume();
    idle();
    assertEquals(String.format(PERMISSION_EVENT, true), page.getLastEvaluatedJavascript());
    assertFalse(bridge.awaitingStoragePermission);
  }

  @Test
  public void storagePermissionIsAnsweredAtOnceWhenGrantedOrWhenTheSettingsWontOpen() {
    // Access is granted by default here, so the request answers at once without opening anything.
    assertTrue(bridge.hasStoragePermission());
    bridge.requestStoragePermission();
    idle();
    assertNull(started.getNextStartedActivity());
    assertEquals(String.format(PERMISSION_EVENT, true), page.getLastEvaluatedJavascript());

    allFilesAccess(AppOpsManager.MODE_ERRORED);
    // Access is denied and no settings screen can start, so the request answers false at once and
    // leaves the flag cleared.
    shadowOf(activity.getApplication()).checkActivities(true);
    bridge.requestStoragePermission();
    idle();
    assertFalse(bridge.awaitingStoragePermission);
    assertEquals(String.format(PERMISSION_EVENT, false), page.getLastEvaluatedJavascript());
  }
}
