package net.tornerel.roadrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import net.tornerel.roadrunner.logsubmitter.LogManagerActivity;
import net.tornerel.roadrunner.shared.DatabaseOpener;

import org.junit.Test;

import standin.host.RobolectricHost;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startOpensTheDatabaseAndLandsOnTheLogList() {
        final Activity main = RobolectricHost.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        RobolectricHost.await(main::isFinishing);

        final Intent next = RobolectricHost.nextStarted();
        assertEquals(LogManagerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(RobolectricHost.screen(RobolectricHost.launch(next)).contains("No log entries yet"));
        try (Cursor cursor = DatabaseOpener.getReadableDb(app).rawQuery("pragma user_version", null)) {
            cursor.moveToFirst();
            assertEquals(12, cursor.getInt(0));
        }
    }
}
