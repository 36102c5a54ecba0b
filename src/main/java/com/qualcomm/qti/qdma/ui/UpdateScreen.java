/*
 * Presents a pending update to the user and turns the choice into an outcome. init sets up the
 * managers, a CPU hold, window flags and, for mandatory updates, a countdown requested from
 * UpdateManager with this activity as its listener. layoutUI then shows either the DSU layout with
 * a single Continue button or the regular one, whose Agree and Remind buttons wait for the
 * checkbox. Accepting, deferring and rejecting store a code in mUserSelectedOption, broadcast it
 * as UPDATE_SCREEN_EVENT and finish, except when applyUpdate refuses, which keeps the screen open
 * behind a LowBatt dialog. onPause deletes the update timer and onResume requests a fresh one.
 */
package com.qualcomm.qti.qdma.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.ICountDownTimerListener;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.ActiveSessionInfo;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.app.PkgInfo;
import com.qualcomm.qti.qdma.defer.DeferConstants;
import com.qualcomm.qti.qdma.dme.DMEConstants;
import com.qualcomm.qti.qdma.update.UpdateConfiguration;
import com.qualcomm.qti.qdma.update.UpdateManager;
import com.qualcomm.qti.qdma.util.ConfigResourceUtil;
import com.qualcomm.qti.qdma.util.ForegroundScreen;
import com.qualcomm.qti.qdma.util.ScreenOn;

import java.io.File;

public class UpdateScreen extends Activity implements IParentNotifier, ICountDownTimerListener {

    // intent extras for starting the update screen
    public static final String KEY_INPUT_UPDATE_SCREEN_SUB_ACTION = "INPUT_UPDATE_SCREEN_PKG_SUB_ACTION";
    public static final String VALUE_INPUT_UPDATE_WAITING_FOR_CNFRM = "VALUE_INPUT_UPDATE_SCREEN_WAITING_FOR_CNFRM";
    public static final String VALUE_INPUT_UPDATE_SCREEN_DELAY_TIMER_EXPIRED = "VALUE_INPUT_UPDATE_SCREEN_DELAY_TIMER_EXPIRED";
    public static final String VALUE_INPUT_UPDATE_SCREEN_BATTERY_THRESHOLD_REACHED = "VALUE_INPUT_UPDATE_SCREEN_BATTERY_THRESHOLD_REACHED";
    public static final String VALUE_INPUT_UPDATE_SCREEN_CALLED_FROM_APP_ICON = "VALUE_INPUT_UPDATE_SCREEN_CALLED_FROM_APP_ICON";

    private static final String VALUE_PACKAGE_NAME = "/ipth_package.bin";
    private static String LOG_TAG = "UpdateScreen";

    private ApplicationManager mAppMgr;
    /**
     * Format template for the mandatory message, taking minutes and then seconds; it stays empty
     * until updateTypeSpecificInit takes its mandatory branch, and each tick reformats it.
     */
    private String mStrNewUpdateInfo = "";

    private UpdateManager mUpdateManager;
    private ScreenOn mScreenOn = null;
    /**
     * After init this is never UPDATE_TYPE_UNKNOWN, and 20, the mandatory type, is the only value
     * for which the timer helpers act.
     */
    private int mUpdateType;
    /**
     * Package description appended below the message, null when ApplicationManager has no package
     * info.
     */
    private String mStrUpdateDescription;

    private TextView mTextView;
    /**
     * Outcome code carried by the broadcast: 0 deferred, 1 accepted, 2 rejected, with rejected set
     * as the starting value in init.
     */
    private int mUserSelectedOption;
    /**
     * Holds at most one dialog, because showLowBatteryDialog and onPause dismiss the old one and
     * clear this field.
     */
    private LowBatt mLowBatteryDialog = null;
    private DlgUpdateDialog mDlgUpdateDialog = null;

    private Button mBtnAgree = null;
    private Button mBtnRemind = null;
    // DSU related buttons
    private Button mBtnCancel = null;
    private Button mBtnContinue = null;


    private void init() {
        // 2 = rejected
        mUserSelectedOption = 2;

        mAppMgr = (ApplicationManager) getApplicationContext();
        if (mAppMgr == null) {
            Log.v(LOG_TAG, "UpdateScreen:mAppMgr is NULL...so ne use of showing UpdateScreen");
            finish();
            return;
        }

        // init must run before layoutUI and the lifecycle callbacks, which all dereference the
        // managers set here.
        mUpdateManager = mAppMgr.updateManager();
        // refresh the currently known battery level in the update manager
        mUpdateManager.batteryLevel();
        mLowBatteryDialog = null;

        // keep the CPU awake
        accuireScreen();

        // the update screen is shown, so pending update notifications are removed
        mUpdateManager.stopUpdateNotificationIf();

        // update screen type specific elements
        mUpdateType = this.mAppMgr.getUpdateType();
        // 30 = unknown, 10 = optional
        if (mUpdateType == DeferConstants.UPDATE_TYPE_UNKNOWN) {
            // unknown is handled as optional for update screen
            Log.v(LOG_TAG,
                    "ApplicationManager returned UPDATE_TYPE_UNKNOWN, a known BUG."
                            + " UpdateScreen handles all such types as UPDATE_TYPE_OPTIONAL");
            mUpdateType = DeferConstants.UPDATE_TYPE_OPTIONAL;
        }
        // Keyguard dismissal and turning the screen on apply to every update type, and only a
        // mandatory update also keeps the screen lit while shown.
        int flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        // 20 = mandatory
        if (mUpdateType == 20)
            flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        // wake the screen and dismiss the keyguard
        getWindow().addFlags(flags);
        // This activity stays registered with ApplicationManager until onDestroy sets it back to
        // null.
        this.mAppMgr.setCurrentActivity(this);

        // Requests the full-length countdown, and for non-mandatory types doInitUpdateTimer does
        // nothing.
        doInitUpdateTimer(updateTimerDurationInMillis());
    }

    /**
     * @return update timer duration in milliseconds
     */
    private long updateTimerDurationInMillis() {
        long updateTimerMinutes = UpdateConfiguration.STR_UPDATE_TIMER_MINUTES(mAppMgr);
        long updateTimerSecondss = UpdateConfiguration.STR_UPDATE_TIMER_SECONDS(mAppMgr);

        // Sums configured minutes and seconds, so 2 minutes and 30 seconds give (60*2+30)*1000 =
        // 150000 ms.
        return (60 * updateTimerMinutes + updateTimerSecondss) * 1000;
    }

    private void handleIntent() {
        Intent it = getIntent();
        String subAction = it.getStringExtra(KEY_INPUT_UPDATE_SCREEN_SUB_ACTION);
        subAction = new String(VALUE_INPUT_UPDATE_WAITING_FOR_CNFRM);
        if (subAction.equals(VALUE_INPUT_UPDATE_WAITING_FOR_CNFRM)) {
            mAppMgr.computeStartTimeIfZero();
        }
    }

    /**
     * Returns null when there is no package info and an empty string when the package has no
     * description, so the two cases stay distinct for callers.
     */
    private String getPackageDescription() {
        String updateDescription = null;
        PkgInfo p = null;
        p = mAppMgr.getPackageInfo();
        if (p != null) {
            Log.v(LOG_TAG, p.toString());
            updateDescription = p.getPkgDescription();
            if (updateDescription == null) {
                updateDescription = "";
                Log.v(LOG_TAG, "updateDescription was null so just make it empty text");
            }
        } else {
            Log.v(LOG_TAG, "PkgInfo was null so no description can be shown");
        }
        return updateDescription;
    }

    /**
     * Builds the initial message and caches mStrUpdateDescription for later ticks. Non-mandatory
     * types get the optional text followed by the description. The mandatory branch formats its
     * template with 0 minutes and 0 seconds and keeps the template in mStrNewUpdateInfo so
     * onCountDownTimerTick can refill the numbers.
     */
    private String updateTypeSpecificInit(int aUpdateType) {

        String s;

        mStrUpdateDescription = getPackageDescription();

        // every type other than mandatory is treated as optional
        if (aUpdateType != DeferConstants.UPDATE_TYPE_MANDATORY) {
            Log.v(LOG_TAG, "DeferConstants.UPDATE_TYPE_OPTIONAL");
            s = getString(R.string.STR_NEW_UPDATE_INFO_OPTIONAL);
            s += "\n\n" + mStrUpdateDescription;
        } else {
            Log.v(LOG_TAG, "DeferConstants.UPDATE_TYPE_MANDATORY");
            mStrNewUpdateInfo = getString(R.string.STR_NEW_UPDATE_INFO_MANDATORY);
            s = String.format(mStrNewUpdateInfo, 0, 0);
            if (mStrUpdateDescription != null)
                s += "\n\n" + mStrUpdateDescription;
            else
                s += "\n\n";
        }
        return s;
    }

    /**
     * True only when an active session exists, the server started it and the package severity is
     * optional, and no active session gives false.
     */
    public boolean isRejectButtonNeeded() {

        Log.v(LOG_TAG, "isRejectButtonNeeded() invoked.");

        ActiveSessionInfo activeSessionInfo = ApplicationManager.getActiveSession();
        if (activeSessionInfo != null) {
            return (activeSessionInfo.getSessionInitiator() == DMEConstants.DM_SESSION_INITIATOR_SERVER)
                    && (activeSessionInfo.getPkgSeverity() == ActiveSessionInfo.PKG_SEVERITY_OPTIONAL);
        }
        return false;
    }

    private void layoutUI() {
        // Each call inflates the layout again, replacing every view and listener, which is why the
        // buttons and checkbox are looked up and wired after it.
        setContentView(R.layout.final_approval);

        // In DSU mode the checkbox, Agree and Remind are hidden and only Continue gets the click
        // listener.
        if (mAppMgr.getDSUTrigger()) {
            /*** DSU specific UI changes : Begin ***/
            // Disable checkbox related UI.
            CheckBox checkbox = (CheckBox) findViewById(R.id.CHECKBOX);
            if (checkbox != null) {
                checkbox.setEnabled(false);
                checkbox.setVisibility(View.GONE);
            }

            mBtnContinue = (Button) findViewById(R.id.BTN_CONTINUE);
            if (mBtnContinue != null) {
                mBtnContinue.setOnClickListener(buttonClickListener);
            }

            // Disable regular update related UIs.
            mBtnAgree = (Button) findViewById(R.id.BTN_AGREE);
            if (mBtnAgree != null) {
                mBtnAgree.setEnabled(false);
                mBtnAgree.setVisibility(View.GONE);
            }
            mBtnRemind = (Button) findViewById(R.id.BTN_REMIND_ME_LATER);
            if (mBtnRemind != null) {
                mBtnRemind.setEnabled(false);
                mBtnRemind.setVisibility(View.GONE);
            }

            /*** DSU specific UI changes : End ***/
        } else {
            mBtnContinue = (Button) findViewById(R.id.BTN_CONTINUE);
            if (mBtnContinue != null) {
                mBtnContinue.setEnabled(false);
                mBtnContinue.setVisibility(View.GONE);
            }

            mBtnAgree = (Button) findViewById(R.id.BTN_AGREE);
            if (mBtnAgree != null) {
                mBtnAgree.setOnClickListener(buttonClickListener);
                // Agree and Remind start disabled here, and only the checkbox listener enables
                // them.
                mBtnAgree.setEnabled(false);
            }
            mBtnRemind = (Button) findViewById(R.id.BTN_REMIND_ME_LATER);
            if (mBtnRemind != null) {
                mBtnRemind.setOnClickListener(buttonClickListener);
                mBtnRemind.setEnabled(false);
            }
        }

        // Fetch the screen size.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mAppMgr.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        float txtSize = (float) metrics.heightPixels;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init comes first because layoutUI reads mAppMgr.getDSUTrigger().
        init();

        layoutUI();

        // The checkbox listener is attached only in regular mode, the only mode in which the
        // checkbox stays visible.
        if (mAppMgr.getDSUTrigger() == false)
            addListenerOnCheckbox();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(LOG_TAG, "onResume");

        // Marks the update screen to be shown again, and onStop resets this flag, restoring it
        // only when canApplyUpdate returns 0.
        mUpdateManager.enableShowUpdateScreen();

        // Re-acquires the CPU hold while the ScreenOn object from init still exists, and onDestroy
        // is what drops it.
        if (mScreenOn != null)
            mScreenOn.accuireOnlyCPU();

        // onPause deleted the previous timer, so a new one is requested with the full configured
        // duration.
        doInitUpdateTimer(updateTimerDurationInMillis());

        if (mLowBatteryDialog != null)
            mLowBatteryDialog.restartAlertDurationTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(LOG_TAG, "onPause ");

        // Leaving to the home screen counts as a deferral that broadcasts code 0 and finishes,
        // while any other pause only drops the timer.
        if (ForegroundScreen.isHomeScreen(this)) {
            Log.v(LOG_TAG, "Is home screen");
            onBackOrHomePressed();
        } else {
            Log.v(LOG_TAG, "Is not home screen");
            // upon pause, just remove the timer. without removing it would leak timers
            // for every onResume/onPause pair
            doDeleteUpdateTimer();
        }

        // a low battery dialog does not outlive the pause
        if (mLowBatteryDialog != null) {
            mLowBatteryDialog.cancelAlertDurationTimer();
            mLowBatteryDialog.dismiss();
            mLowBatteryDialog = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "------------------------- onStop -----------------------------");
        mUpdateManager.resetshowUpdateScreenIf();
        // 0 = the update can not be applied because of low battery
        if (mUpdateManager.canApplyUpdate() == 0) {
            Log.v(LOG_TAG, "OnStop invoked for UpdateScreen. It had a"
                    + " low battery dialog, save the showupdate screen flag as true.");
            mUpdateManager.enableShowUpdateScreen();
        }
    }

    // called when the activity is finishing (due to a call to finish())
    // or when Android is destroying the activity
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the CPU hold and unregisters this activity from ApplicationManager before
        // dropping the timer.
        releaseScreen();
        mAppMgr.setCurrentActivity(null);

        // upon death, the timer is no longer needed. remove it from update manager.
        doDeleteUpdateTimer();

    }

    // asks UpdateManager to set up the timer for mandatory updates
    private void doInitUpdateTimer(long DurationInMillis) {
        // Other update types get no countdown from this activity, so none of them reaches
        // onCountDownTimerFinish through it.
        if (mUpdateType == 20)
            mUpdateManager.initUpdateTimer(this, DurationInMillis);
    }

    // destroys the timer held by UpdateManager
    private void doDeleteUpdateTimer() {
        // Runs for every update type, unlike the init, pause and resume helpers, which check for
        // type 20.
        mUpdateManager.deleteUpdateTimer();
    }

    // pauses the timer for mandatory updates
    private void doPauseUpdateTimer() {
        if (mUpdateType == 20)
            mUpdateManager.pauseUpdateTimer();
    }

    // resumes the timer for mandatory updates
    private void doResumeUpdateTimer() {
        if (mUpdateType == 20)
            mUpdateManager.resumeUpdateTimer();
    }

    public void remove() {
        finish();
    }

    @Override
    public void popParentActivity() {
        // Finishes without a broadcast, so no outcome code is reported on this path.
        finish();
    }

    @Override
    // the search key is consumed
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onBackOrHomePressed() {
        // Back and home both end in defer, which sends code 0 and finishes.
        defer();
    }

    @Override
    public void onBackPressed() {
        onBackOrHomePressed();
        setResult(RESULT_CANCELED);
    }

    /* Called on configuration changes such as rotation */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The activity is kept across this change, so the views are rebuilt, the rebuilt Agree and
        // Remind start disabled again and the new checkbox needs its listener.
        layoutUI();
        if (mAppMgr.getDSUTrigger() == false)
            addListenerOnCheckbox();
    }

    private boolean isPortraitMode() {
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        if (width > height)
            return false;
        return true;
    }

    private void accuireScreen() {
        // A new ScreenOn is created each time and holds only the CPU, and releaseScreen in
        // onDestroy is the matching release.
        mScreenOn = new ScreenOn();
        mScreenOn.accuireOnlyCPU();
    }

    private void releaseScreen() {
        if (mScreenOn != null) {
            mScreenOn.release();
            mScreenOn = null;
        }
    }

    private void sendBroadcast() {
        Intent intent = new Intent("com.qualcomm.qti.qdma.UPDATE_SCREEN_EVENT");
        // Sends whatever mUserSelectedOption holds at that moment, so callers set the code first,
        // and the one-argument call below resolves to Context.sendBroadcast(Intent).
        intent.putExtra("UpdateScreenUserSelectedOption", mUserSelectedOption);
        sendBroadcast(intent);
    }

    private void applyUpdateIfFavrorableBattery() {
        // A false result from applyUpdate shows the low-battery dialog without a broadcast and
        // leaves the screen open for another try, while true broadcasts code 1 and finishes.
        boolean canApply = false;
        // 1 = accepted
        mUserSelectedOption = 1;
        canApply = mUpdateManager.applyUpdate();
        if (canApply == false) {
            showLowBatteryDialog();
        } else {
            sendBroadcast();
            finish();
        }
    }

    private void applyUpdateIfValidPackageAndFavrorableBattery(boolean aIsReboot) {
        // Checks package expiry first, and a failed check closes the screen without any broadcast,
        // while otherwise it behaves like applyUpdateIfFavrorableBattery.
        if (mUpdateManager.validatePackageExpiry(aIsReboot)) {
            mUserSelectedOption = 1;
            boolean canBroadcast = mUpdateManager.applyUpdate();
            if (!canBroadcast) {
                showLowBatteryDialog();
            } else {
                sendBroadcast();
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * A deferral goes to the app manager and is broadcast, which records it in the session.
     */
    private void defer() {
        // 0 = deferred
        mUserSelectedOption = 0;
        mAppMgr.defer();
        sendBroadcast();
        finish();
    }

    private void addListenerOnCheckbox() {
        final CheckBox checkbox = (CheckBox) findViewById(R.id.CHECKBOX);
        // Checking the box enables both Agree and Remind and unchecking disables both, so neither
        // choice can be made before the box is ticked.
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    if (mBtnAgree != null) {
                        mBtnAgree.setEnabled(true);
                        mBtnRemind.setEnabled(true);
                    }
                } else {
                    if (mBtnAgree != null) {
                        mBtnAgree.setEnabled(false);
                        mBtnRemind.setEnabled(false);
                    }
                }
            }
        });
    }

    /**
     * One listener serves Agree, Continue and Remind, telling them apart by view id.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
            case R.id.BTN_AGREE:
            case R.id.BTN_CONTINUE:
                Log.v(LOG_TAG, "User clicks on the \"Agree\" or \"Continue\" button.");
                // The folder the engine was given for the package (UPDATE_PKG_FILE_FOLDER).
                byte[] folder = DMEFacade.devCtl("UPDATE_PKG_FILE_FOLDER", "", null);
                String package_folder = folder == null ? null : new String(folder);
                // With a known folder the package file name is appended and that file must exist,
                // otherwise the engine's isPkgExisting decides, and in both cases a missing
                // package leads to rejection with code 2 instead of an apply.
                if(package_folder!=null)
                {
                    package_folder +=VALUE_PACKAGE_NAME;
                    File f = new File(package_folder);
                    if(f!=null && f.exists())
                    {
                        applyUpdateIfFavrorableBattery();
                    }
                    else
                    {
                        Log.w(LOG_TAG, "the firmware package was removed manually by user, not to proceed to update...");
                        userRejectUpdate();
                    }
                } else {
                    if(!DMEFacade.isPkgExisting())
                    {
                        Log.w(LOG_TAG, "the firmware package was removed manually by user, not to proceed to update...");
                        userRejectUpdate();
                    }
                    else
                    {
                        applyUpdateIfFavrorableBattery();
                    }
                }
                break;

            case R.id.BTN_REMIND_ME_LATER:
                Log.v(LOG_TAG, "User clicks on the \"Remind Me Later\" button.");
                // Remind defers, which sends code 0.
                defer();
                break;

            default:
                break;
            }
        }
    };

    private void launchUpdateDialog() {
        String tmpStr = ApplicationManager.getContext().getString(
                R.string.STR_ALERT_DURATION_IN_SECONDS);
        // Integer.parseInt throws NumberFormatException here if the trimmed resource text is not a
        // whole number.
        int mAlertDuration = (Integer.parseInt(tmpStr.trim()));
        mDlgUpdateDialog = new DlgUpdateDialog(this, mAlertDuration);
        mDlgUpdateDialog.show();

    }

    public void userRejectUpdate() {

        // Sends code 2 and finishes, and it is the path taken when the update package is missing.
        mUserSelectedOption = 2;
        sendBroadcast();
        finish();
    }

    private void showLowBatteryDialog() {

        // the previous dialog and its timer go off together
        if (mLowBatteryDialog != null) {
            mLowBatteryDialog.cancelAlertDurationTimer();
            mLowBatteryDialog.dismiss();
            mLowBatteryDialog = null;
        }

        // The short alert duration comes from the configuration through ConfigResourceUtil.
        int mAlertShortDuration = ConfigResourceUtil.getInt(ApplicationManager.getContext(),
                R.string.STR_ALERT_SHORT_DURATION_IN_SECONDS);
        mLowBatteryDialog = new LowBatt(this, mAlertShortDuration, this);

        if (mLowBatteryDialog == null) {
            Log.v(LOG_TAG, "showLowBatteryDialog::mLowBatteryDialog was NULL");
            return;
        }
        mLowBatteryDialog.show();
    }

    @Override
    public void onCountDownTimerStart() {
        // Start, pause and resume only log, and only tick and finish change anything here.
        Log.v(LOG_TAG, "--->onCountDownTimerStart");
    }

    @Override
    public void onCountDownTimerPause() {
        Log.v(LOG_TAG, "--->onCountDownTimerPause");
    }

    @Override
    public void onCountDownTimerResume() {
        Log.v(LOG_TAG, "--->onCountDownTimerResume");
    }

    @Override
    public void onCountDownTimerTick(long aMillisUntilFinished) {
        Log.v(LOG_TAG, "--->onCountDownTimerTick \t aMillisUntilFinished : " + aMillisUntilFinished);
        String seconds = String.format("%02d",
                ((aMillisUntilFinished / 1000) > 1000) ? (((aMillisUntilFinished / 1000) / 1000))
                        : (aMillisUntilFinished / 1000));
        String minutes = ((aMillisUntilFinished / 1000) > 60) ? String.format("%02d", ((aMillisUntilFinished / 1000 / 60)))
                : "00";
        // Splits the remaining time into whole minutes and leftover seconds, so 150000 ms is 150
        // s, giving 2 and 30, which fill the template in that order.
        long secs = (aMillisUntilFinished / 1000) % 60;
        long mins = (aMillisUntilFinished / 1000) / 60;
        String s = String.format(mStrNewUpdateInfo, mins, secs);
        if (mStrUpdateDescription != null)
            s += "\n\n" + mStrUpdateDescription;
        else
            s += "\n\n";
        if (mTextView != null) {
            mTextView.setText(s);
            mTextView.invalidate();
        }
    }

    @Override
    public void onCountDownTimerFinish() {
        Log.v(LOG_TAG, "--->onCountDownTimerFinish");

        // When the mandatory countdown ends, the update is applied as if the user had accepted,
        // including the low-battery dialog if applyUpdate refuses.
        applyUpdateIfFavrorableBattery();
    }

}
