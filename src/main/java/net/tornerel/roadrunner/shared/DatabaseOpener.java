/*
 * Keeps one shared SQLiteOpenHelper for the app's database and builds its schema by stepping
 * through numbered migration methods. Both static getters create the helper lazily under the class
 * lock and then return a readable or writable handle. Creating the database and upgrading it both
 * go through onUpgrade. It calls verN reflectively for each version after the old one, all inside
 * a single transaction.
 */
package net.tornerel.roadrunner.shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

public class DatabaseOpener extends SQLiteOpenHelper {

    /**
     * Raising this runs every verN above the stored version on the next open, so each new number
     * needs a matching public verN method or the upgrade fails.
     */
    private static final int VERSION = 12;
    private static final String TAG = DatabaseOpener.class.getSimpleName();
    private static final String dbName = "db";
    /**
     * Created by whichever getter runs first, using that call's context; contexts passed in later
     * calls are ignored.
     */
    private static DatabaseOpener instance = null;

    /**
     * Synchronized on the class so that concurrent first calls cannot build two helpers.
     */
    public static synchronized SQLiteDatabase getReadableDb(final Context context) {

        if (instance == null) {
            instance = new DatabaseOpener(context);
        }

        return instance.getReadableDatabase();
    }


    public static synchronized SQLiteDatabase getWritableDb(final Context context) {

        if (instance == null) {
            instance = new DatabaseOpener(context);
        }

        return instance.getWritableDatabase();
    }


    private DatabaseOpener(final Context context) {

        super(context, dbName, null, VERSION);
    }


    @Override
    public synchronized void onCreate(final SQLiteDatabase db) {

        // A new database is treated as already at version 1, so creation runs ver2 through ver12
        // and ver1 is never invoked from here.
        onUpgrade(db, 1, VERSION);
    }


    @Override
    public synchronized void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

        // First version to apply; for example, upgrading from 7 to 12 runs ver8, ver9, ver10,
        // ver11 and ver12 in that order.
        Integer n = oldVersion+1;

        // One transaction covers every step, so a failure in any step rolls back all earlier steps
        // of this run.
        db.beginTransaction();
        try {
            while (n <= newVersion) {
                    Log.d(TAG, "Applying mutation #"+n.toString());
                    try {
                       // getMethod finds only public methods, which is why every verN is public;
                       // the name is built from the counter, so n=9 looks up ver9.
                       DatabaseOpener.class.getMethod("ver" + n.toString(), SQLiteDatabase.class).invoke(this, db);
                    } catch (SecurityException e) {
                        // Any reflective failure, including an exception thrown inside a step,
                        // becomes Impossible, which skips setTransactionSuccessful so
                        // endTransaction rolls back.
                        throw new Impossible();
                    } catch (NoSuchMethodException e) {
                        throw new Impossible();
                    } catch (IllegalArgumentException e) {
                        throw new Impossible();
                    } catch (IllegalAccessException e) {
                        throw new Impossible();
                    } catch (InvocationTargetException e) {
                        throw new Impossible();
                    }
                n++;
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }


    /**
     * Empty baseline step for version 1.
     */
    public void ver1(final SQLiteDatabase db) {
    }

    public void ver2(final SQLiteDatabase db) {

        db.execSQL("create table profiles (uuid text primary key," +
                                          "name text)");

        db.execSQL("create table vars (`key` text primary key, value text)");

        // Starts with no profile recorded as last used.
        ContentValues cv = new ContentValues();
        cv.put("key", "last_used_profile_uuid");
        cv.putNull("value");
        db.insert("vars", null, cv);

        db.execSQL("create table tokens (profile_uuid text, " +
                                        "service_provider_package text, " +
                                        "token text," +
                                        "primary key (profile_uuid, service_provider_package))");
    }


    public void ver3(final SQLiteDatabase db) {

        db.execSQL("create table unsubmitted_logs (luid text, " +
                                                  "status int, " +
                                                  "profile_uuid text, " +
                                                  "cache_code text, " +
                                                  "log_type int, " +
                                                  "comment text, " +
                                                  "primary key (luid))");
    }


    public void ver4(final SQLiteDatabase db) {

        db.execSQL("alter table unsubmitted_logs add column extra_tag text");
    }


    public void ver5(final SQLiteDatabase db) {

        db.execSQL("alter table unsubmitted_logs add column password text");
    }


    public void ver6(final SQLiteDatabase db) {

        db.execSQL("alter table unsubmitted_logs add column datetime text");
    }


    public void ver7(final SQLiteDatabase db) {

        // Replaces tokens with the same two-column key, renaming service_provider_package to
        // provider_package and token to state.
        db.execSQL("create table provider_states (profile_uuid text, " +
                     "provider_package text, " +
                     "state text, " +
                     "primary key (profile_uuid, provider_package))");

        // Copies every existing tokens row before the table is dropped, so current rows survive
        // the rename.
        db.execSQL("insert into provider_states (profile_uuid, provider_package, state) select profile_uuid, service_provider_package, token from tokens");
        db.execSQL("drop table tokens");
    }

    public void ver8(final SQLiteDatabase db) {

        db.execSQL("alter table unsubmitted_logs add column rating int");
    }

    public void ver9(final SQLiteDatabase db) {

        db.execSQL("alter table unsubmitted_logs add column recommend int");
        db.execSQL("alter table unsubmitted_logs add column needs_maintenance int");
    }

    public void ver10(final SQLiteDatabase db) {

        db.execSQL("alter table unsubmitted_logs add column launch_geokrety_later int");
    }

    public void ver11(final SQLiteDatabase db) {

        db.execSQL("alter table unsubmitted_logs add column is_semi_dirty int");
        // Rows that existed before the column was added would otherwise hold null here; rows
        // inserted later are not affected by this update.
        db.execSQL("update unsubmitted_logs set is_semi_dirty=0");
    }

    public void ver12 (final SQLiteDatabase db) {

       db.execSQL("alter table unsubmitted_logs add column synced_prop_name text");
       db.execSQL("alter table unsubmitted_logs add column last_prop_sync_datetime text");
    }
}
