/*
 * Starts LoginActivity under Robolectric after TestSupport sets the latest version to report, and
 * checks the update dialog that appears when the activity starts. A newer version shows a message
 * and a button that opens the store page. After the negative button no dialog appears on the next
 * start, and a matching version shows none. ShadowDialog is reset before each test and between
 * activity starts, so getLatestDialog only sees dialogs from the current step.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.auth.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // Clears the latest dialog so that one left from an earlier test is not taken as this
        // test's dialog.
        ShadowDialog.reset();
    }

    private LoginActivity activity;

    private void resume() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Gives the check time to answer; the stand-in replies within milliseconds. */
    private static void settle() throws InterruptedException {
        // Absence of a dialog can only be shown by waiting, so the tests that expect none wait a
        // full second rather than for a condition.
        long end = System.currentTimeMillis() + 1000;
        TestSupport.await(() -> System.currentTimeMillis() > end);
    }

    private AlertDialog dialogForNewerVersion() throws Exception {
        // Version 41 named "4.1" is newer than the installed 4.0 named in the expected message, so
        // the dialog must appear.
        TestSupport.serveVersion(41, "4.1");
        resume();
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionShowsTheDialogWhoseButtonOpensTheStore() throws Exception {
        AlertDialog dialog = dialogForNewerVersion();
        assertEquals("Tienes la versión 4.0 y ya está disponible la versión 4.1.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper's pending work lets the click's effect complete before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=cl.ucampus.donihue", store.getDataString());
    }

    @Test
    public void rememberTomorrowWaits24Hours() throws Exception {
        // The negative button, per the test name, defers the prompt by a day; a second start right
        // after must then show no dialog even though the newer version is still served.
        dialogForNewerVersion().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.reset();
        resume();
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        TestSupport.serveVersion(40, "4.0");
        resume();
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
