package com.qualcomm.qti.qdma.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.qualcomm.qti.innodme.util.Log;

import java.util.List;

/**
 * Inspects only the top task through getRunningTasks(1).
 */
public class ForegroundScreen {
  private static String LOG_TAG = "HomeScreen";

  /**
   * Check if home screen is in the foreground.
   */
  public static boolean isHomeScreen(Context ctxt) {

    final Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
    homeIntent.addCategory(Intent.CATEGORY_HOME);

    // Resolves the default launcher. Both the launcher and any task whose package begins with
    // com.android.settings count as the home screen.
    final ComponentName defaultLaunchActivity = homeIntent.resolveActivity(ctxt.getPackageManager());

    ActivityManager activityManager = (ActivityManager) ctxt.getSystemService(Context.ACTIVITY_SERVICE);

    final List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

    //if you are not in launcher or settings main screen, return false
    if ((!defaultLaunchActivity.equals(tasks.get(0).baseActivity))
        && (!tasks.get(0).baseActivity.getPackageName().startsWith("com.android.settings"))) {
      Log.i(LOG_TAG, "Not Homescreen");
      return false;
    }
    Log.i(LOG_TAG, "Found home screen");
    return true;
  }

  /**
   * Check if application is in foreground.
   */
  public static boolean isApplicationScreenInFront(Context ctxt) {
    ActivityManager activityManager = (ActivityManager) ctxt.getSystemService(Context.ACTIVITY_SERVICE);

    List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

    ActivityManager.RunningTaskInfo taskInfo = tasks.get(0);

    String packageName = taskInfo.baseActivity.getPackageName();

    // The application counts as in front when the top task's base package is this app's.
    if (packageName.equals(ctxt.getPackageName())) {
      Log.i(LOG_TAG, "Found Application Screen in front.");
      return true;
    }
    Log.i(LOG_TAG, "Not application screen in front.");
    return false;
  }

  /**
   * Blocks the calling thread and polls every 30 seconds until the home screen is on top. It returns
   * true once it is, or false if the thread is interrupted, so it must not run on the main thread.
   */
  public static boolean checkForHomeScreenOnly(Context context) {

    int MILLISECONDS_SLEEP = 30 * 1000;

    while (!ForegroundScreen.isHomeScreen(context)) {
      try {

        Log.d(LOG_TAG, "checkForHomeScreenAndPhoneCall...Sleeping....");
        
        Thread.sleep(MILLISECONDS_SLEEP);
      } catch (InterruptedException e) {
        e.printStackTrace();
        Thread.currentThread().interrupt();
        return false;
      }
    }
    Log.d(LOG_TAG,
        "checkForHomeScreenAndPhoneCall...Home Screen detected...next breakpoint should be in UpdateScreen::onCreate()....");
    return true;
  }
}
