/*
 * Robolectric tests that launch MainActivity and check, through the shadow web view, what start-up
 * sets up: the back press going to the page handler and then to the double-press exit, the resume
 * work, IPC message logging and the user-agent suffix. Each test gets a fresh activity from start.
 * pressBack feeds the page's answer into the evaluateJavascript callback and then drains the main
 * looper so the posted toast or finish takes effect.
 */
package com.valrenix.app;

import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;

import com.valrenix.plugin.androidbridge.AndroidThemeBridge;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The colour the tests expect on both the status bar and the web view background.
   */
  private static final int BACKGROUND = Color.parseColor("#01091c");
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private ShadowWebView page;

  @Before
  public void start() {
    // Robolectric's clock starts near zero, where any first press would count as the second.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    page = shadowOf(activity.currentWebView);
  }

  private void pressBack(String pageAnswer) {
    activity.getOnBackPressedDispatcher().onBackPressed();
    // Null skips the callback for tests without a web view, where no script is evaluated and so no
    // callback exists.
    if (pageAnswer != null) {
      page.getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void startStylesTheBarsAndAttachesPageIpcAndBridge() {
    Window window = activity.getWindow();
    assertEquals(BACKGROUND, window.getStatusBarColor());
    // A zero light-status-bar bit means light icons on the dark background.
    assertEquals(0, window.getInsetsController().getSystemBarsAppearance() & APPEARANCE_LIGHT_STATUS_BARS);
    assertSame(activity.currentWebView, ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0));
    assertEquals(BACKGROUND, page.getBackgroundColor());
    assertTrue(page.getJavascriptInterface("ipc") instanceof Ipc);
    assertSame(activity, AndroidThemeBridge.instanceReference.get().activity);
    assertEquals(TauriActivity.START_URL, page.getLastLoadedUrl());
    assertTrue(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
  }

  @Test
  public void backAsksThePageThenExitsOnTheSecondPress() {
    // A page answer of exactly true consumes the press, so no hint appears.
    pressBack("true");
    assertTrue(page.getLastEvaluatedJavascript().contains("window.__mobileTavernHandleBack"));
    assertNull(ShadowToast.getLatestToast());
    pressBack("false");
    assertEquals(activity.getString(R.string.back_press_exit_hint), ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    // Any answer other than true counts, and this second such press inside the window finishes the
    // activity.
    pressBack("null");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backAfterTwoSecondsOrWithoutWebViewOnlyWarns() {
    // Without a web view, the back callback goes straight to the double-press check.
    activity.currentWebView = null;
    pressBack(null);
    // 2001 ms puts the second press just past the window, so it warns again instead of exiting.
    ShadowSystemClock.advanceBy(Duration.ofMillis(2001));
    pressBack(null);
    assertEquals(2, ShadowToast.shownToastCount());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void resumeAnswersAPendingPermissionRequestAndRequestsInsets() {
    AndroidThemeBridge bridge = AndroidThemeBridge.instanceReference.get();
    int[] insetsApplied = {0};
    activity.currentWebView.setOnApplyWindowInsetsListener((view, insets) -> {
      insetsApplied[0]++;
      return insets;
    });
    // With nothing pending, pause and resume only request insets, which the counter sees, and no
    // script is evaluated.
    controller.pause().resume();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(insetsApplied[0] > 0);
    assertNull(page.getLastEvaluatedJavascript());

    // The flag is set by hand, and the external dir lets the permission check pass, so the resume
    // answers granted: true and clears the flag.
    bridge.awaitingStoragePermission = true;
    ShadowEnvironment.addExternalDir("sdcard");
    controller.pause().resume();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(bridge.awaitingStoragePermission);
    assertEquals("window.dispatchEvent(new CustomEvent('androidStoragePermissionResult', { detail: { granted: true } }));",
        page.getLastEvaluatedJavascript());
  }

  @Test
  public void pageMessagesReachRustAndNullIsDropped() {
    Ipc ipc = (Ipc) page.getJavascriptInterface("ipc");
    // The null message is dropped, so only the second message produces a Rust log line.
    ipc.postMessage(null);
    ipc.postMessage("{\"cmd\":\"ping\"}");
    assertEquals(1, ShadowLog.getLogsForTag("Rust").size());
    assertEquals("ipc webView=" + activity.currentWebView.getId() + " handle=" + ipc.webViewClient.ipcHandle
        + ": {\"cmd\":\"ping\"}", ShadowLog.getLogsForTag("Rust").get(0).msg);
  }

  @Test
  public void userAgentCarriesTheTauriPart() {
    assertTrue(activity.currentWebView.getSettings().getUserAgentString().endsWith(" Tauri"));
  }
}
