/*
 * Robolectric tests for the about screen, driving both the full-screen AboutActivity and the
 * dialog-styled AboutDialogActivity. Each test builds the activity, checks that the three about
 * strings reach the screen, then presses the action that writes an email. Both tests check the
 * started chooser with the shared assertEmailChooser helper.
 */
package com.obsadex.android.bw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.obsadex.android.fragments.bw.AboutDialogActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AboutActivityTest extends AppTestBase {

    /**
     * Checks that the intent is a chooser wrapping an ACTION_SEND intent under EXTRA_INTENT,
     * addressed to exactly the one feedback recipient.
     */
    private static void assertEmailChooser(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"feedback@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void panelShowsTheTextsAndItsActionWritesAnEmail() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.about_1), ((TextView) about.findViewById(R.id.about_title)).getText().toString());
        assertEquals(about.getString(R.string.about_2), ((TextView) about.findViewById(R.id.about_body_1)).getText().toString());
        assertEquals(about.getString(R.string.about_3), ((TextView) about.findViewById(R.id.about_body_2)).getText().toString());

        // The email button starts the chooser at once, so the next started activity can be read
        // straight away.
        about.findViewById(R.id.about_email).performClick();
        assertEmailChooser(shadowOf(about).getNextStartedActivity());

        // Closing is posted on the main looper and not done during the click: isFinishing is still
        // false until the looper has run 500 ms of posted work.
        about.findViewById(R.id.about_close).performClick();
        assertFalse(about.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(about.isFinishing());
    }

    @Test
    public void tabletDialogShowsTheTextsAndLearnMoreWritesAnEmail() {
        Activity about = Robolectric.buildActivity(AboutDialogActivity.class).setup().get();
        // The dialog activity builds an AlertDialog in setup, so the latest dialog shown is the
        // one under test.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(about.getString(R.string.about_1), shadowOf(dialog).getTitle().toString());
        // The dialog joins the two body strings with a blank line into a single message.
        assertEquals(about.getString(R.string.about_2) + "\n\n" + about.getString(R.string.about_3),
                shadowOf(dialog).getMessage().toString());

        // The positive button's work is posted, so the looper is idled before the chooser and
        // finishing can be seen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEmailChooser(shadowOf(about).getNextStartedActivity());
        assertTrue(about.isFinishing());
    }
}
