/*
 * Ties a bridge's cleanup to the destruction of its own activity. The other lifecycle callbacks do
 * nothing. When the bridge's activity is destroyed, it releases the bridge, queues a TTS shutdown
 * and unregisters itself, then clears the shared static instance reference if that still points at
 * this bridge.
 */
package p0;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.valrenix.plugin.androidbridge.AndroidThemeBridge;

import java.lang.ref.Reference;

/**
 * 宿主 Activity 销毁时释放桥接资源、关闭 TTS 并注销自身。
 */
public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    public final AndroidThemeBridge bridge;
    public ActivityLifecycleListener(AndroidThemeBridge bridge) { this.bridge = bridge; }

    @Override public void onActivityCreated(Activity activity, Bundle bundle) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Identity check, so the destruction of any other activity in the application is ignored
        // and the bridge survives unrelated screens.
        if (activity == bridge.activity) {
            bridge.release(false);
            // Action 4 falls to the default branch of ThemeBridgeTask, which shuts the TTS engine
            // down and sets the tts field to null.
            bridge.activity.runOnUiThread(new ThemeBridgeTask(bridge, 4));
            bridge.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            Reference reference = AndroidThemeBridge.instanceReference;
            // The static reference is cleared only while it still holds this bridge, so a newer
            // bridge registered in the meantime is kept.
            if ((reference != null ? reference.get() : null) == bridge) {
                AndroidThemeBridge.instanceReference = null;
            }
        }
    }
}
