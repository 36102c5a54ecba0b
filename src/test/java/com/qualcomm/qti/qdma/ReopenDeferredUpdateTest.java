/*
 * Defers an agreed update with Remind-me-later, relaunches the app, agrees again on the update
 * screen that comes up and reboots. Once the result dialog shows and no session is active, the
 * reminder must be gone.
 */
package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.ui.DlgUpdateResult;
import com.qualcomm.qti.qdma.ui.UpdateScreen;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * A deferred update is installed from the app's icon; the finished session drops the reminder.
 * (A class of its own: the deferral leaves state in the app's statics.)
 */
@Config(shadows = ShadowRecoverySystem.class)
public class ReopenDeferredUpdateTest extends AppTestBase {

    @Test
    public void reopenedAppShowsTheDeferredUpdateAndTheFinishedSessionDropsTheReminder() throws Exception {
        UpdateScreen screen = openUpdateScreen();
        screen.findViewById(R.id.CHECKBOX).performClick();
        // The checkbox is ticked first to enable Remind-me-later.
        screen.findViewById(R.id.BTN_REMIND_ME_LATER).performClick();
        // session(3, 4) and a pending reminder together mark the deferral as recorded.
        assertTrue(host.runUntil(() -> session(3, 4) && DeferUpdateTest.reminder() != null, 5000));
        // A launch with a deferred update goes straight to UpdateScreen rather than MainScreen.
        host.launch();
        assertTrue(host.runUntil(() -> host.topActivity() instanceof UpdateScreen, 10000));
        UpdateScreen again = (UpdateScreen) host.topActivity();
        again.findViewById(R.id.CHECKBOX).performClick();
        again.findViewById(R.id.BTN_AGREE).performClick();
        assertTrue(host.runUntil(() -> session(3, 6), 10000));
        host.reboot();
        // Both conditions are awaited together, because the dialog can appear before the session
        // is cleared.
        assertTrue(host.runUntil(() -> host.topDialog() instanceof DlgUpdateResult
                && ApplicationManager.getActiveSession() == null, 20000));
        assertNull("no reminder for a finished session", DeferUpdateTest.reminder());
    }

}
