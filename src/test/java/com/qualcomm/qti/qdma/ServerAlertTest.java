/*
 * Places alert-<name>.properties files in the server folder, then fires the check-in broadcast so
 * the periodic session shows them in DMAlertActivity. The user's answers come back as
 * alert-<name>.result files holding "<code> <text>". The tests cover display, confirm, input,
 * single- and multi-choice alerts, the locked-screen path, and the timeout when no display time is
 * set. The helpers find views depth-first in the top dialog's window, and type goes through the
 * field's input connection so that its limits apply. The result codes seen in these tests are 1
 * for OK, 3 for a rejected confirm and 2 for a timeout.
 */
package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.qualcomm.qti.qdma.ui.alert.DMAlertActivity;
import com.qualcomm.qti.qdma.ui.alert.SDMUnLockerActivity;
import com.qualcomm.qti.qdma.util.PeriodicCIReceiver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;

/**
 * The server asks the user something during a session (here the periodic check-in, which the
 * check-in alarm starts): the alert shows, the user answers on its screen and the server records
 * "<code> <text>" in its folder.
 */
public class ServerAlertTest extends AppTestBase {

    /** The alerts' display time runs on CountDownTimers, which run as on a device. */
    @BeforeClass
    public static void realTimers() {
        // Set before any test so that every alert's timer is created with it in place.
        System.setProperty("robolectric.useRealCountDownTimer", "true");
    }

    @Test
    public void displayAlertAnsweredWithOk() throws Exception {
        alert("a", "type", "display", "prompt", "Your device restarts tonight.", "maxdt", "30");
        checkIn();
        assertTrue(host.screenTexts().contains("Your device restarts tonight."));
        ((AlertDialog) host.topDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK on a display alert sends code 1 with the text 1.
        assertEquals("1 1", answer("a"));
    }

    @Test
    public void confirmAlertAnsweredWithReject() throws Exception {
        alert("a", "type", "confirm", "prompt", "Allow remote lock?", "maxdt", "30");
        checkIn();
        ((AlertDialog) host.topDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Reject on a confirm alert sends code 3 with the text 0.
        assertEquals("3 0", answer("a"));
    }

    @Test
    public void lockedScreenShowsTheAlertInTheUnlockerActivity() throws Exception {
        host.setLocked(true);
        alert("a", "type", "confirm", "prompt", "Allow remote lock?", "maxdt", "30");
        checkIn();
        // checkIn's wait already passed, so the unlocker screen is also a DMAlertActivity.
        assertTrue(host.topActivity() instanceof SDMUnLockerActivity);
        ((AlertDialog) host.topDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("1 1", answer("a"));
    }

    @Test
    public void typedPasswordIsMaskedAndSentAsTyped() throws Exception {
        // echo set to 1 masks the field, yet the answer carries the text as typed.
        alert("a", "type", "input", "prompt", "Enter the unlock code", "echo", "1", "maxdt", "30");
        checkIn();
        EditText edit = editText();
        assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
        type(edit, "s3cret word");
        click("OK");
        assertEquals("1 s3cret word", answer("a"));
    }

    @Test
    public void typedTextStopsAtTheMaximumLength() throws Exception {
        // maxlen 4 keeps "123456" to "1234".
        alert("a", "type", "input", "prompt", "PIN", "maxlen", "4", "maxdt", "30");
        checkIn();
        type(editText(), "123456");
        click("OK");
        assertEquals("1 1234", answer("a"));
    }

    @Test
    public void numberAndIpAddressInputsRefuseLetters() throws Exception {
        alert("a", "type", "input", "prompt", "Amount", "inputtype", "1", "maxdt", "30");
        // Both alerts come in one session, the second appears after the first is answered, and the
        // server gets both answers together.
        alert("b", "type", "input", "prompt", "Proxy address", "inputtype", "5", "maxlen", "20", "maxdt", "30");
        checkIn();
        // inputtype 1 drops the letters, so "12ab.5" becomes "12.5".
        type(editText(), "12ab.5");
        click("OK");
        assertTrue(host.runUntil(() -> host.screenTexts().contains("Proxy address"), 15000));
        type(editText(), "10.0.0.1x");
        click("OK");
        assertEquals("1 10.0.0.1", answer("b"));
        assertEquals("1 12.5", answer("a"));
    }

    @Test
    public void chosenItemIsSentByItsOneBasedNumber() throws Exception {
        alert("a", "type", "single", "prompt", "Install when?", "items", "Now|Tonight|Weekend", "default", "2",
                "maxdt", "30");
        checkIn();
        // default 2 preselects the second item, Tonight.
        assertTrue(((CompoundButton) view("Tonight")).isChecked());
        view("Now").performClick();
        click("OK");
        // Choosing Now, the first of three items, sends 1.
        assertEquals("1 1", answer("a"));
    }

    @Test
    public void chosenItemsAreSentJoinedByDashes() throws Exception {
        alert("a", "type", "multi", "prompt", "Which apps?", "items", "Mail|Maps|Music", "maxdt", "30");
        checkIn();
        view("Mail").performClick();
        view("Music").performClick();
        click("OK");
        // Mail is item 1 and Music item 3, so the choice is sent as "1-3".
        assertEquals("1 1-3", answer("a"));
    }

    @Test
    public void multiChoiceWithNothingChosenSendsTheDefault() throws Exception {
        alert("a", "type", "multi", "prompt", "Which apps?", "items", "Mail|Maps|Music", "default", "2-3",
                "maxdt", "30");
        checkIn();
        click("OK");
        // With nothing ticked, OK sends the default "2-3" unchanged.
        assertEquals("1 2-3", answer("a"));
    }

    @Test
    public void defaultsOutOfRangeOrNotNumbersBecomeTheFirstItem() throws Exception {
        // default 4 is past the three items, so Now is checked instead.
        alert("a", "type", "single", "prompt", "Install when?", "items", "Now|Tonight|Weekend", "default", "4",
                "maxdt", "30");
        // "1-x" is not all numbers, so the answer falls back to item 1.
        alert("b", "type", "multi", "prompt", "Which apps?", "items", "Mail|Maps|Music", "default", "1-x",
                "maxdt", "30");
        checkIn();
        assertTrue(((CompoundButton) view("Now")).isChecked());
        click("OK");
        assertTrue(host.runUntil(() -> host.screenTexts().contains("Which apps?"), 15000));
        click("OK");
        assertEquals("1 1", answer("b"));
        assertEquals("1 1", answer("a"));
    }

    @Test
    public void alertWithoutMaxDisplayTimeTimesOutAfterAMinuteWithTheDefault() throws Exception {
        // Without maxdt the alert stays up for a minute.
        alert("b", "type", "single", "prompt", "Install when?", "items", "Now|Tonight|Weekend", "default", "3");
        checkIn();
        host.passTime(Duration.ofSeconds(59));
        assertTrue(host.topActivity() instanceof DMAlertActivity);
        assertFalse(new File(serverDir, "alert-b.result").exists());
        // Two more seconds make 61 s, past the minute, so the default 3 is sent with code 2 and
        // the dialog closes.
        host.passTime(Duration.ofSeconds(2));
        assertEquals("2 3", answer("b"));
        assertNull(host.topDialog());
    }

    // ---- the user's and the server's side ----

    /** Writes alert-<name>.properties in the server's folder from key/value pairs. */
    private void alert(String name, String... keyValues) throws IOException {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(serverDir, "alert-" + name + ".properties"))) {
            p.store(out, null);
        }
    }

    /** The check-in alarm goes off; the session's first alert is then on the screen. */
    private void checkIn() {
        // The broadcast is addressed to PeriodicCIReceiver with the package-qualified action, as
        // the check-in alarm sends it. The wait then needs DMAlertActivity with its dialog
        // showing.
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, PeriodicCIReceiver.class)
                .setAction(app.getPackageName() + ".PERIODIC_CI_REGISTRATION"));
        assertTrue(host.runUntil(() -> host.topActivity() instanceof DMAlertActivity && host.topDialog() != null,
                15000));
    }

    /** What the server recorded for that alert (it gets a session's answers together). */
    private String answer(String name) throws IOException {
        // Waits up to 15 s for the server to write the file and returns its whole content.
        File result = new File(serverDir, "alert-" + name + ".result");
        assertTrue(host.runUntil(result::isFile, 15000));
        return new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8);
    }

    private EditText editText() {
        // Returns the first EditText found depth-first in the top dialog's window.
        return (EditText) find(host.topDialog().getWindow().getDecorView(), v -> v instanceof EditText);
    }

    /** Types as the on-screen keyboard does, through the field's input connection. */
    private void type(EditText edit, String text) {
        // The field takes focus first, and the committed text then passes its length and
        // input-type filters as keyboard input does. step runs the work that follows.
        edit.requestFocus();
        edit.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        host.step();
    }

    private void click(String text) {
        // step after the click runs the work it posted, such as showing the next alert.
        view(text).performClick();
        host.step();
    }

    private View view(String text) {
        // The match is on exact full text, and buttons and choice items match too because they are
        // TextViews. Without a match this returns null and the caller's click throws.
        return find(host.topDialog().getWindow().getDecorView(),
                v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /**
     * Searches in pre-order: a view is tested before its children and the first match wins. It
     * returns null when nothing under v matches.
     */
    private static View find(View v, java.util.function.Predicate<View> match) {
        if (match.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
