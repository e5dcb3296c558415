/*
 * Tests the refresh-interval picker shared by SettingsActivity and SettingsDialogActivity: each of
 * the nine list rows stores a minutes value in WD_UPDATEFREQ_MINS, and a reopened screen checks
 * the row that matches the stored value. Closing with the close button or Back starts an exit
 * animation first, and the activity finishes only after 500 ms of main-looper time have run.
 */
package com.obsadex.android.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.obsadex.android.fragments.bw.SettingsDialogActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTestBase {

    /**
     * Maps each row index to the minutes it stores, in list order; row 0 stores -1.
     */
    private static final int[] MINUTES = {-1, 5, 10, 15, 30, 60, 180, 360, 1440};
    private final SharedPreferences mPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("WIDGET_DROID", 0);

    private static ListView rows(Activity settings) {
        return (ListView) settings.findViewById(R.id.set_refresh_list);
    }

    @Test
    public void tapStoresTheIntervalAndReopeningChecksIt() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(9, rows(settings).getCount());
        // With no value stored, the checked row is 4, the 30-minute entry.
        assertEquals(4, rows(settings).getCheckedItemPosition());

        // performItemClick takes a position and an id; row 6 maps to MINUTES[6], which is 180.
        rows(settings).performItemClick(null, 6, 6);
        assertEquals(180, mPrefs.getInt("WD_UPDATEFREQ_MINS", 0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.settings_updated), ShadowToast.getTextOfLatestToast());

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(6, rows(settings).getCheckedItemPosition());
    }

    @Test
    public void everyRowMapsToItsMinutesAndBackOnBothScreens() {
        for (Class<? extends Activity> screen : java.util.Arrays.asList(SettingsActivity.class, SettingsDialogActivity.class)) {
            for (int row = 0; row < MINUTES.length; row++) {
                rows(Robolectric.buildActivity(screen).setup().get()).performItemClick(null, row, row);
                assertEquals(screen.getSimpleName(), MINUTES[row], mPrefs.getInt("WD_UPDATEFREQ_MINS", 0));
                // A fresh instance is built for each check, so the checked row comes from the
                // stored preference and not from the instance that was clicked.
                assertEquals(screen.getSimpleName(), row, rows(Robolectric.buildActivity(screen).setup().get()).getCheckedItemPosition());
            }
        }
    }

    @Test
    public void closeAndBackSlideThePanelOutBeforeFinishing() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.set_close).performClick();
        // Right after the click the activity is still alive while the panel slides out.
        assertFalse(settings.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(settings.isFinishing());

        Activity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // onKeyDown returns true, so Back is consumed and the activity does not finish at once.
        assertTrue(again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(again.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(again.isFinishing());
    }
}
