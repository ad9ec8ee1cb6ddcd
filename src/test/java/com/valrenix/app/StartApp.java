/*
 * Launches MainActivity under Robolectric and prints the status bar colour and the content view
 * with its background, loaded page and attached interfaces. It then presses back twice with the
 * page answering false, and prints the toast and finishing state after each press.
 */
package com.valrenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app under Robolectric as Android launches it and prints what the screen holds: mvn test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() {
    // Moves the clock well away from zero so that the first back press is not taken as a second
    // one.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    ShadowWebView page = shadowOf(activity.currentWebView);
    // Masking off alpha prints the colour as six hex digits.
    System.out.printf("status bar: #%06x%n", activity.getWindow().getStatusBarColor() & 0xffffff);
    System.out.printf("content: %s, background #%06x, page %s, ipc %s, bridge %s%n",
        activity.currentWebView.getClass().getSimpleName(),
        page.getBackgroundColor() & 0xffffff,
        page.getLastLoadedUrl(), page.getJavascriptInterface("ipc"),
        page.getJavascriptInterface("AndroidThemeBridge"));
    // The first press should show the hint, and the second should finish the activity.
    for (int press = 1; press <= 2; press++) {
      activity.getOnBackPressedDispatcher().onBackPressed();
      page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
      shadowOf(Looper.getMainLooper()).idle();
      System.out.printf("back press %d (page answers false): toast \"%s\", finishing %s%n",
          press, ShadowToast.getTextOfLatestToast(), activity.isFinishing());
    }
  }
}
