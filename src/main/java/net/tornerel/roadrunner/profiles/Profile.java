/*
 * Keeps user profiles in SQLite and holds one shared object per profile UUID in memory. Each
 * profile has a name and a map from service provider to that provider's JSON state. The static
 * lookups read the profiles and provider_states rows into a Profile the first time a UUID is asked
 * for, and later calls return the cached object. Setters change the object and then call commit,
 * which rewrites all of the profile's rows. The last used profile's UUID is stored in the vars
 * table and also kept in a static field, and after delete any further commit throws DoesNotExist.
 */
package net.tornerel.roadrunner.profiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.tornerel.roadrunner.R;
import net.tornerel.roadrunner.providers.ProviderDoesNotExist;
import net.tornerel.roadrunner.providers.RevokedAuthException;
import net.tornerel.roadrunner.providers.ServiceProvider;
import net.tornerel.roadrunner.shared.DatabaseOpener;
import net.tornerel.roadrunner.shared.Impossible;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {
    private static final String TAG = Profile.class.getSimpleName();

    /**
     * Shared by every caller; compound check-then-insert steps lock it explicitly, because the
     * synchronized wrapper only guards single calls. Once a UUID is removed here, the next
     * getInstance reads it from the database again.
     */
    private static final Map<String, Profile> cache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Read and written only while the cache lock is held; null means it has not yet been read from
     * the vars table.
     */
    private static String last_used_profile_uuid = null;

    /**
     * Thrown for a null or unknown UUID, when no profile has a given provider, when the profile
     * count is not one, or after the profile was deleted.
     */
    public static class DoesNotExist extends Exception {
        private DoesNotExist(final String string) {
            super(string);
        }
    }

    private final Context context;
    private final String uuid;
    private String name;
    /**
     * A provider counts as authorized for this profile exactly when it has an entry here.
     */
    private final HashMap<ServiceProvider, JSONObject> providerStates;

    /**
     * Set by delete; commit checks it so a reference still held elsewhere can't write the rows
     * back.
     */
    private boolean deleted = false;

    /**
     * The new row, with an empty name, is written before caching. commit only throws DoesNotExist
     * when deleted is set, and a fresh object never has it set.
     */
    public static Profile create(final Context context) {
        final String uuid = UUID.randomUUID().toString();
        final Profile profile = new Profile(context, uuid);
        profile.name = "";
        try {
            profile.commit();
        } catch (final DoesNotExist e) {
            throw new Impossible();
        }
        cache.put(uuid, profile);
        return profile;
    }

    /**
     * Loads every UUID in the table into the cache, then returns the cached values sorted by name
     * ignoring case, with unnamed profiles last. For names "bob", "" and "Alice" the order is
     * Alice, bob, then the unnamed one.
     */
    public static List<Profile> getAll(final Context context) {
        synchronized(cache) {
            final Cursor cursor = DatabaseOpener.getReadableDb(context).rawQuery("select uuid from profiles", null);
            try {
                while (cursor.moveToNext()) {
                    try {
                        getInstance(context, cursor.getString(0));
                    } catch (final DoesNotExist e) {
                        throw new Impossible();
                    }
                }
            } finally {
                cursor.close();
            }
            final ArrayList<Profile> profiles = new ArrayList<>(cache.values());
            Collections.sort(profiles, new Comparator<Profile>() {
                @Override
                public int compare(final Profile o1, final Profile o2) {
                    // Profiles with no name go to the end of the list.
                    final String name1 = o1.getNameOrNull();
                    final String name2 = o2.getNameOrNull();
                    if (name1 == null)
                        return (name2 == null) ? 0 : 1;
                    if (name2 == null)
                        return -1;
                    return name1.compareToIgnoreCase(name2);
                }
            });
            return profiles;
        }
    }

    /**
     * The whole load runs under the cache lock, so two threads can't build two objects for one
     * UUID. Provider rows whose provider can't be found, or whose state is not valid JSON, are
     * logged and skipped. They stay in the table only until the next commit, which rewrites this
     * profile's provider_states rows from the map.
     */
    public static Profile getInstance(final Context context, final String profile_uuid) throws DoesNotExist {
        if (profile_uuid == null)
            throw new DoesNotExist("null was given instead of profile UUID");
        synchronized (cache) {
            if (!cache.containsKey(profile_uuid)) {
                final Cursor cursor = DatabaseOpener.getWritableDb(context).rawQuery("select name from profiles where uuid=?", new String[] {profile_uuid});
                final Profile profile = new Profile(context, profile_uuid);
                try {
                    if (cursor.moveToFirst()) {
                        profile.name = cursor.getString(0);
                    } else {
                        // Throwing here leaves the cache unchanged, and the finally block still
                        // closes the cursor.
                        throw new DoesNotExist("Profile " + profile_uuid + " does not exist.");
                    }
                } finally {
                    cursor.close();
                }
                final Cursor cursor_for_provider_states = DatabaseOpener.getWritableDb(context).rawQuery("select provider_package, state from provider_states where profile_uuid=?", new String[]{profile_uuid});
                try {
                    while (cursor_for_provider_states.moveToNext()) {
                        ServiceProvider provider = null;
                        try {
                            provider = ServiceProvider.getInstance(context, cursor_for_provider_states.getString(0));
                        } catch (ProviderDoesNotExist e) {
                            Log.e(TAG, "Provider " + cursor_for_provider_states.getString(0) + " does not exist. It will not be attached.");
                            continue;
                        }
                        try {
                            JSONObject state = new JSONObject(cursor_for_provider_states.getString(1));
                            profile.providerStates.put(provider, state);
                        } catch (JSONException e) {
                            Log.e(TAG, "Could not deserialize provider state. It will not be attached.", e);
                        }
                    }
                } finally {
                    cursor_for_provider_states.close();
                }
                cache.put(profile.getUuid(), profile);
            }
            return cache.get(profile_uuid);
        }
    }

    /**
     * Matches on the provider's class name, which is the value commit stores. If several profiles
     * have the provider, the first row returned decides. The cache lock is released before
     * getInstance takes it again.
     */
    public static Profile getInstanceForProvider(final Context context, final ServiceProvider provider) throws DoesNotExist {
        String profile_uuid;
        synchronized (cache) {
            final Cursor cursor = DatabaseOpener.getReadableDb(context).rawQuery("select profile_uuid from provider_states where provider_package=?", new String[] {provider.getClass().getName()});
            try {
                if (cursor.moveToFirst()) {
                    profile_uuid = cursor.getString(0);
                } else {
                    throw new DoesNotExist("None of the profiles have " + provider + " attached.");
                }
            } finally {
                cursor.close();
            }
        }
        return getInstance(context, profile_uuid);
    }

    /**
     * Queries the vars table only while the static field is null; after that the field is used,
     * and setAsLastUsed keeps it current.
     */
    public static Profile getLastUsed(final Context context) throws DoesNotExist {
        synchronized (cache) {
            if (last_used_profile_uuid == null) {
                final Cursor cursor = DatabaseOpener.getReadableDb(context).rawQuery("select value from vars where `key`=?", new String[] {"last_used_profile_uuid"});
                try {
                    cursor.moveToFirst();
                    last_used_profile_uuid = cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
            return Profile.getInstance(context, last_used_profile_uuid);
        }
    }

    /**
     * Throws both when there are no profiles and when there are two or more.
     */
    public static Profile getTheOnlyOne(final Context context) throws DoesNotExist {
        List<Profile> profiles = Profile.getAll(context);
        if (profiles.size() != 1)
            throw new DoesNotExist("There are " + profiles.size() + " profiles, you wanted exactly one.");
        return profiles.get(0);
    }

    private Profile(final Context context, final String uuid) {
        this.context = context;
        this.uuid = uuid;
        providerStates = new HashMap<>();
    }

    /**
     * Asks the first provider in the map for the signed-in user's name and saves it as the profile
     * name. Returns false, with the name unchanged, when there is no provider or when the provider
     * reports revoked authorization or an I/O error. Which provider comes first follows HashMap
     * iteration order.
     */
    public Boolean autoRename() throws DoesNotExist {
        final ServiceProvider provider;
        final JSONObject state;
        // The lock is not held over the site's answer, so screens reading the name don't wait.
        synchronized (this) {
            if (providerStates.size() > 0) {
                provider = providerStates.keySet().iterator().next();
                state = providerStates.get(provider);
            } else {  // No provider available. There is no any additional info to assign a user's name to a profile (except the old name of course).
                return false;
            }
        }
        try {
            final String userName = provider.getAuthorizedUserName(state);
            synchronized (this) {
                name = userName;
                commit();
            }
            return true;
        } catch (RevokedAuthException | IOException e) {
            return false;
        }
    }

    /**
     * Writes the in-memory state to the database. It takes the lock on this object first and
     * then on Profile.class, the same order as the synchronized setters that call it.
     */
    private void commit() throws DoesNotExist {
        Log.d(TAG, "Commiting " + toString());
        synchronized (this) {
            synchronized (Profile.class) {
                // Without this check a deleted profile's rows would be written back.
                if (deleted)
                    throw new DoesNotExist("This profile was deleted!");
                final SQLiteDatabase db = DatabaseOpener.getWritableDb(context);
                // All of this profile's provider rows are dropped first, so providers removed from
                // the map also disappear from the table.
                db.delete("provider_states", "profile_uuid=?", new String[] {uuid});
                for (Map.Entry<ServiceProvider, JSONObject> entry : providerStates.entrySet()) {
                    db.execSQL("replace into provider_states (profile_uuid, provider_package, state) values (?, ?, ?)", new Object[]{uuid, entry.getKey().getClass().getName(), entry.getValue().toString()});
                }
                db.execSQL("replace into profiles (uuid, name) values (?, ?)", new Object[] {uuid, name});
                Log.d(TAG, "Commited");
            }
        }
    }

    /**
     * Sets deleted and removes the object from the cache before deleting its rows. After that,
     * getInstance for this UUID throws DoesNotExist, and so does any commit on this object. The
     * cache lock is taken first and then this object's lock.
     */
    public void delete() {
        synchronized (cache) {
            synchronized (this) {
                deleted = true;
                cache.remove(uuid);
                final SQLiteDatabase db = DatabaseOpener.getWritableDb(context);
                db.delete("provider_states", "profile_uuid=?", new String[] {uuid});
                db.delete("profiles", "uuid=?", new String[] {uuid});
            }
        }
    }

    public synchronized void deleteProviderState(final ServiceProvider provider) throws DoesNotExist {
        providerStates.remove(provider);
        commit();
    }

    /**
     * Returns a new list, so the caller can change it without touching the map.
     */
    public List<ServiceProvider> getAuthorizedProviders() {
        return new ArrayList<>(providerStates.keySet());
    }

    /**
     * An empty name means it is not known yet; returning null lets getAll's sort put such profiles
     * last.
     */
    public synchronized String getNameOrNull() {
        if (name.length() > 0)
            return name;
        else
            return null;
    }

    /**
     * An empty name is replaced by a placeholder string from resources.
     */
    public synchronized String getName(Context context) {
        if (name.length() > 0)
            return name;
        else
            return context.getString(R.string.generic__placeholder_for_profile_name_before_actual_username_is_fetched);
    }

    /**
     * Makes the copy by serializing the state and parsing the text again. Returns null when the
     * provider has no state, and the editor relies on that null.
     */
    public synchronized JSONObject getProviderState(final ServiceProvider provider) {
        try {
            final JSONObject state = providerStates.get(provider);
            return (state != null) ? new JSONObject(state.toString()) : null;  // Returns a copy of state, not a reference to it!
        } catch (final JSONException e) {
            throw new Impossible();
        }
    }

    public synchronized String getUuid() {
        return uuid;
    }

    public void setAsLastUsed() {
        // The cache lock, as in getLastUsed, and then this object, as delete takes them.
        synchronized(cache) {
            // Returns without writing when the static field already refers to this profile's uuid
            // string.
            if (last_used_profile_uuid == uuid)
                return;
            synchronized (this) {
                final ContentValues values = new ContentValues();
                values.put("key", "last_used_profile_uuid");
                values.put("value", uuid);
                // The static field is updated only after the vars row has been written.
                DatabaseOpener.getWritableDb(context).replace("vars", null, values);
                last_used_profile_uuid = uuid;
            }
        }
    }

    /**
     * Stores the given object itself rather than a copy, then rewrites all rows.
     */
    public synchronized void setProviderState(final ServiceProvider provider, final JSONObject state) throws DoesNotExist {
        providerStates.put(provider, state);
        commit();
    }

    @Override
    public synchronized String toString() {
        return "Profile " + name + " (" + providerStates.size() + " provider(s))";
    }
}
