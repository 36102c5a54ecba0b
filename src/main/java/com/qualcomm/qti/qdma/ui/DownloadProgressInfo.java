/*
 * Shows a screen with a download status text and a progress bar, and lets code outside the
 * activity refresh it through the static update method. onCreate stores the live activity and a
 * Handler in static fields. update posts a Runnable to that Handler, so view changes run on the
 * thread that created the activity. onDestroy clears the instance so later posts do nothing. The
 * activity registers itself with ApplicationManager as current and unregisters on destroy; OK,
 * back and remove all finish it, and the search key is swallowed.
 */
package com.qualcomm.qti.qdma.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.ApplicationManager;

public class DownloadProgressInfo extends Activity {

    private final String LOG_TAG = "DownloadProgressInfo";
    private ApplicationManager mAppMgr = null;
    /**
     * Static so the Runnable posted by update can reach whichever screen is open; null whenever
     * none is.
     */
    private static DownloadProgressInfo instance = null;
    /**
     * Created in onCreate, so it is bound to the main thread; it is not cleared on destroy, so
     * update can still post after the screen closes, and the Runnable's own instance check covers
     * that.
     */
    private static Handler handler = null;

    public DownloadProgressInfo() {
        super();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(LOG_TAG, "onCreate() invoked.");

        setContentView(R.layout.download_in_progress_info);

        mAppMgr = (ApplicationManager)getApplicationContext();
        mAppMgr.setCurrentActivity(this);

        Button sureButton = (Button)findViewById(R.id.BTN_DOWNLOAD_INFO_OK);
        sureButton.setOnClickListener(buttonClickListener);

        instance = this;
        handler = new Handler();
    }

    /**
     * Returns at once if no screen has been created yet. A null or empty status leaves the text as
     * it is, and a percentage outside 0 to 100, such as -1, leaves the bar as it is, while 40 sets
     * the bar to 40.
     */
    public static void update(final String downloadStatus, final int downloadPercentage) {

        if (instance == null || handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.v("DownloadProgressInfo", "update Invoked.");
                // Checked again because the activity can be destroyed between the post and the
                // run.
                if (instance == null) { // The download info result is not visible...
                    Log.v("DownloadProgressInfo", "update Invoked Download Screen info screen does not exist.");
                    return;
                }

                TextView downloadStatusTextView = (TextView) instance.findViewById(R.id.TXT_VIEW_DOWNLOAD_INFO_STATUS);
                ProgressBar progressDownloadBar = (ProgressBar) instance.findViewById(R.id.ID_PROGRESS_BAR_DOWNLOAD_INFO);

                if (downloadStatusTextView != null && downloadStatus != null && downloadStatus.length() > 0) {
                    Log.v("DownloadProgressInfo", "Update download info screen downloadStatus : " + downloadStatus);
                    downloadStatusTextView.setText(downloadStatus);
                }

                if (progressDownloadBar != null && downloadPercentage >= 0 && downloadPercentage <= 100) {
                    Log.v("DownloadProgressInfo", "Update download progress with : " + downloadPercentage);
                    progressDownloadBar.setProgress(downloadPercentage);
                }
            }
        });

    }

    protected void onDestroy() {
        super.onDestroy();
        Log.v(LOG_TAG, "onDestroy invoked.");
        // Undoes the registration made in onCreate so ApplicationManager no longer points at a
        // finished activity.
        mAppMgr.setCurrentActivity(null);
        instance = null;
    }

    public void remove() {
        Log.v(LOG_TAG, "remove invoked.");
        finish();
    }

    @Override
    public void onBackPressed() {
        Log.v(LOG_TAG, "onBackPressed invoked.");
        finish();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            Log.v(LOG_TAG, "KEYCODE_SEARCH ignored.");
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {

            case R.id.BTN_DOWNLOAD_INFO_OK:
                Log.v(LOG_TAG, "OK selected.");
                finish();
                break;

            default:
                break;
            }
        }
    };
}
