/*
 * Dialog key listener that consumes the search key and passes every other key on; LowBatt installs
 * it.
 */
package com.qualcomm.qti.qdma.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.qualcomm.qti.innodme.util.Log;

class MyKeyListener implements DialogInterface.OnKeyListener {
   public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
       if (keyCode == KeyEvent.KEYCODE_SEARCH) {
           Log.i("MyKeyListener", "SEARCH key event is skipped for LowBatt...");
           return true;
       }
       return false;
   }
}
