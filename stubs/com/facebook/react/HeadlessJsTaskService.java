// Stand-in for React Native's HeadlessJsTaskService (no registry here serves React Native): a Service
// that runs the JS task its config names through the app's ReactHost, then stops itself.
package com.facebook.react;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public abstract class HeadlessJsTaskService extends Service {
  private static PowerManager.WakeLock sWakeLock;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    HeadlessJsTaskConfig config = getTaskConfig(intent);
    if (config == null) {
      return START_NOT_STICKY;
    }
    ReactHost host = ((ReactApplication) getApplication()).getReactHost();
    if (!config.isAllowedInForeground() && host.isForeground()) {
      throw new IllegalStateException(
          "Tried to start task " + config.getTaskKey() + " while in foreground, but this is not allowed.");
    }
    // Here the task runs synchronously, without taking the wake lock, and stopSelf follows at
    // once. React Native takes the wake lock, runs the task asynchronously and stops only when no
    // task remains.
    onHeadlessJsTaskFinish(host.startHeadlessTask(config.getTaskKey(), config.getData().toHashMap()));
    return START_REDELIVER_INTENT;
  }

  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    return null;
  }

  public void onHeadlessJsTaskFinish(int taskId) {
    stopSelf();
  }

  /** Keeps the CPU awake until the task has run; released when the service is destroyed. */
  public static void acquireWakeLockNow(Context context) {
    if (sWakeLock == null || !sWakeLock.isHeld()) {
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService.class.getName());
      sWakeLock.setReferenceCounted(false);
      sWakeLock.acquire();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (sWakeLock != null) {
      sWakeLock.release();
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
