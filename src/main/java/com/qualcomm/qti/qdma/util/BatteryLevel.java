/*
 * Tracks battery charge from ACTION_BATTERY_CHANGED broadcasts. The first getInstance call creates
 * the shared instance and registers a receiver that keeps rawLevel, scale and percentLevel
 * current, and the getters return -1 until a broadcast with usable values arrives.
 * getOneTimeBatteryValue reads the current sticky broadcast once and keeps no receiver.
 */
package com.qualcomm.qti.qdma.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.os.BatteryManager;
import android.os.Looper;

public class BatteryLevel {

  private static BatteryLevel instance = null;
  
  private int percentLevel = -1;
  
  private int rawLevel = -1;
   
  private int scale = -1;
  
  private BatteryLevel() {
  }
  
  public static BatteryLevel getInstance(Context context) {
    
    // Prepares a Looper for the calling thread if it has none.
    Looper lp = Looper.myLooper();
    if (lp == null) {
      Looper.prepare();
    }
    
    // Only the first call registers the receiver; the context passed to later calls is not used.
    if (instance == null) {
      instance = new BatteryLevel();
      BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          instance.rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
          instance.scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
          // The percentage is updated only for a non-negative level and a positive scale, with
          // integer division: level 33 and scale 70 give 3300/70 = 47.
          if (instance.rawLevel >= 0 && instance.scale > 0) {
            instance.percentLevel = (instance.rawLevel * 100) / instance.scale;
          }
        }
      };
      IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      context.registerReceiver(batteryLevelReceiver, batteryLevelFilter);
    }
    return instance;
  }
  
  public int getInPercent() {
    return percentLevel;
  }
  
  public int getInValue() {
    return rawLevel;
  }
  
  public int getScale() {
    return scale;
  }  

  public static int getOneTimeBatteryValue(Context context) {
    int mCurrentBatteryLevel = -1;
    try {
      // A null receiver returns the current sticky intent without registering anything; if the
      // call is not allowed, the exception is printed and -1 is returned.
      Intent batteryIntent = context.getApplicationContext().registerReceiver(null,
          new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      int rawlevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      if (rawlevel >= 0 && scale > 0) {
        mCurrentBatteryLevel = (rawlevel * 100) / scale;
      }
    } catch (ReceiverCallNotAllowedException e) {
      e.printStackTrace();
    }
    return mCurrentBatteryLevel;
  }
}
