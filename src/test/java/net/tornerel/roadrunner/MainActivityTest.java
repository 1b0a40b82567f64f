/*
 * Starts the app from its launch intent and checks that the main activity finishes. The checks are
 * that it hands over to the log list, which shows its empty text, and that the database is left at
 * schema version 12. A second test shows that a main activity destroyed before its start-up work
 * can run, while this test holds the DatabaseOpener class lock, shows no dialog after two seconds
 * and still finishes.
 */
package net.tornerel.roadrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.time.Duration;

import net.tornerel.roadrunner.logsubmitter.LogManagerActivity;
import net.tornerel.roadrunner.shared.DatabaseOpener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.host.RobolectricHost;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startOpensTheDatabaseAndLandsOnTheLogList() {
        final Activity main = RobolectricHost.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Waits for the main activity to finish before looking at what it started.
        RobolectricHost.await(main::isFinishing);

        final Intent next = RobolectricHost.nextStarted();
        assertEquals(LogManagerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(RobolectricHost.screen(RobolectricHost.launch(next)).contains("No log entries yet"));
        try (Cursor cursor = DatabaseOpener.getReadableDb(app).rawQuery("pragma user_version", null)) {
            cursor.moveToFirst();
            assertEquals(12, cursor.getInt(0));
        }
    }

    @Test
    public void aScreenGoneWithinTheFirstSecondShowsNoDialog() {
        final Activity main;
        synchronized (DatabaseOpener.class) {  // keeps the start's work busy
            final ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
            main = rotated.get();
            // Destroys the activity while the start-up work is still blocked on the lock.
            rotated.pause().stop().destroy();
            // Two seconds pass on the main looper with no dialog appearing, even though the work
            // was still running.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNull(ShadowDialog.getLatestDialog());
        }
        // Once the lock is released, the blocked work goes on and the activity still finishes.
        RobolectricHost.await(main::isFinishing);
    }
}
