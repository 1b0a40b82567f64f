/*
 * Checks that upgrading a version-6 database ends with the same table definitions as a fresh
 * install and moves stored OAuth tokens into provider_states. The test first records the fresh
 * schema, then drops the opener's instance and the database file. It rebuilds an old database by
 * calling ver1 to ver6 by reflection on an opener made through its private constructor. Opening
 * the file through getWritableDb then runs the upgrade.
 */
package net.tornerel.roadrunner.shared;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;

import net.tornerel.roadrunner.AppTestCase;

import org.junit.Test;

public class DatabaseOpenerTest extends AppTestCase {

    private static String schema(SQLiteDatabase db) {
        final StringBuilder schema = new StringBuilder();
        // Only the table SQL is compared, ordered by name, leaving out Android's android_metadata
        // table. Indexes, views and triggers are therefore not compared.
        try (Cursor cursor = db.rawQuery("select sql from sqlite_master where type='table' and name!='android_metadata' order by name", null)) {
            while (cursor.moveToNext())
                schema.append(cursor.getString(0)).append('\n');
        }
        return schema.toString();
    }

    @Test
    public void anUpgradeFromVersion6EndsLikeAFreshInstallAndKeepsTokens() throws Exception {
        final String fresh = schema(DatabaseOpener.getWritableDb(app));
        DatabaseOpener.getWritableDb(app).close();
        forget(DatabaseOpener.class, "instance");
        app.deleteDatabase("db");

        final Constructor<DatabaseOpener> constructor = DatabaseOpener.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        final DatabaseOpener steps = constructor.newInstance(app);
        final SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("db"), null);
        for (int n = 1; n <= 6; n++)
            DatabaseOpener.class.getMethod("ver" + n, SQLiteDatabase.class).invoke(steps, old);
        old.execSQL("insert into tokens values ('p1', 'some.Provider', 'oauth_token=a&oauth_token_secret=b')");
        // Marking the file as version 6 makes the next open treat it as an existing old database
        // rather than an empty one.
        old.setVersion(6);
        old.close();

        final SQLiteDatabase upgraded = DatabaseOpener.getWritableDb(app);
        assertEquals(fresh, schema(upgraded));
        try (Cursor cursor = upgraded.rawQuery("select provider_package, state from provider_states where profile_uuid='p1'", null)) {
            cursor.moveToFirst();
            assertEquals("some.Provider", cursor.getString(0));
            assertEquals("oauth_token=a&oauth_token_secret=b", cursor.getString(1));
        }
    }
}
