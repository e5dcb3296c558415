/*
 * Covers the kill switch end to end: a feed with killswitch 1 sends both the article list and a
 * details page opened with FORCE_UPDATE to KillSwitchActivity. assertOpensTheKillNotice is public
 * and static, so other screen tests can reuse the same check. The second test fills files and
 * preferences with a real refresh before opening the notice, then checks that only the flag
 * remains, that the widget's rotation service is started, and that the dialog's button closes the
 * screen.
 */
package com.obsadex.android.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class KillSwitchActivityTest extends AppTestBase {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The screen hands over to the kill notice and closes. */
    public static void assertOpensTheKillNotice(final Activity screen) throws Exception {
        // The update runs on a worker thread, so the started activity is polled rather than read
        // once; peek leaves the intent in the queue.
        waitFor("the kill notice", () -> {
            Intent next = shadowOf(screen).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(KillSwitchActivity.class.getName());
        });
        assertTrue(screen.isFinishing());
    }

    @Test
    public void killedFeedTakesTheListAndThePageToTheNotice() throws Exception {
        sFeed = sampleFeed().replace("<killswitch>0", "<killswitch>1");
        assertOpensTheKillNotice(Robolectric.buildActivity(ArticleListActivity.class).setup().get());

        Intent forced = new Intent(mApp, ArticleDetailsActivity.class).putExtra("FORCE_UPDATE", true);
        assertOpensTheKillNotice(Robolectric.buildActivity(ArticleDetailsActivity.class, forced).setup().get());
    }

    @Test
    public void noticeWipesEverythingButTheFlag() throws Exception {
        // A real refresh, with no handler or count, stores the sample feed, so preferences and
        // files are not empty when the notice opens.
        new HttpUtils().updateContent(mApp, null, null, null);
        mApp.openFileOutput("IMG_0_1", 0).close();
        SharedPreferences prefs = mApp.getSharedPreferences("WIDGET_DROID", 0);
        prefs.edit().putBoolean("WD_KILLSWITCH", true).commit();

        Activity notice = Robolectric.buildActivity(KillSwitchActivity.class).setup().get();

        assertEquals(0, mApp.fileList().length);
        // The whole preference map must equal just the flag, so the notice cleared every other key
        // but kept WD_KILLSWITCH set to true.
        assertEquals(Collections.singletonMap("WD_KILLSWITCH", true), prefs.getAll());
        assertEquals(WidgetDroid.RotationService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the title and the body in one message, separated by a blank line.
        assertEquals(mApp.getString(R.string.kill_dialog_title) + "\n\n" + mApp.getString(R.string.kill_dialog_body),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's click only takes effect once the main looper runs, which is why the
        // activity is checked after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notice.isFinishing());
    }
}
