/*
 * Keeps unsubmitted log entries in a static in-memory map keyed by luid, backed by the
 * unsubmitted_logs SQLite table. create, getAll and getInstance fill that map, the last two by
 * loading rows through precache, so each luid maps to one shared object. Every setter that changes
 * a value rewrites the whole row through commit. Entries move between draft, queued and sending
 * states under the rules in setStatus, and setStatus and delete send an empty message to each
 * registered Handler. commit takes the cache monitor while already holding the entry's own
 * monitor, and that cache monitor also guards every database access here.
 */
package net.tornerel.roadrunner.logsubmitter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.tornerel.roadrunner.shared.DatabaseOpener;
import net.tornerel.roadrunner.shared.ISO8601;

public class UnsubmittedLogEntry {
	/**
	 * Status codes kept in the status field; DELETED is set only by delete, after which commit
	 * throws instead of writing.
	 */
	public static final int STATUS_DRAFT = 0;
	public static final int STATUS_QUEUED = 1;
	public static final int STATUS_SENDING = 2;
	public static final int STATUS_DELETED = 5;

	public static final int TYPE_FOUND_IT = 0;
	public static final int TYPE_DIDNT_FIND_IT = 1;
	public static final int TYPE_COMMENT = 2;
	public static final int TYPE_WILL_ATTEND = 3;
	public static final int TYPE_ATTENDED = 4;
	
	// Map<luid, UnsubmittedLogEntry>
	private static final Map<String, UnsubmittedLogEntry> cache = Collections.synchronizedMap(new HashMap<String, UnsubmittedLogEntry>());
	/**
	 * Handlers notified by setStatus and delete with an empty message of what 0; they learn that
	 * something changed, not which entry or status.
	 */
	private static final List<Handler> statusChangeListeners = Collections.synchronizedList(new ArrayList<Handler>());
	
    private static final String TAG = UnsubmittedLogEntry.class.getSimpleName();
    private String cache_code;
    private String cache_url;
    private String comment;
    private String datetime;
    /**
     * Set by each content setter that actually changes a value and by create; cleared only by
     * clearSemiDirty, and stored in the table.
     */
    private boolean is_semi_dirty;
    private String synced_prop_name;
    private String last_prop_sync_datetime;
    /**
     * Held only in memory: commit writes no column for it, so an entry loaded by precache starts
     * with this empty default.
     */
    private String error_message = "";
    private int log_type;
    private final String luid;
    private boolean needs_maintenance;
    private String password = "";
    private String profile_uuid;
    private int rating;
    private boolean recommend;
    private int status;
    private final Context context;
    
	/**
	 * Builds a draft with a random UUID luid, found-it type and the current time, then caches it
	 * and writes its row at once, so getAll lists it before any field is edited.
	 */
	public static UnsubmittedLogEntry create(Context context) {
		String luid = UUID.randomUUID().toString();
		UnsubmittedLogEntry newEntry = new UnsubmittedLogEntry(context, luid);
		newEntry.cache_code = null;
		newEntry.cache_url = "";
		newEntry.comment = "";
		newEntry.log_type = TYPE_FOUND_IT;
		newEntry.profile_uuid = null;
		newEntry.status = STATUS_DRAFT;
		newEntry.datetime = ISO8601.now();
		newEntry.rating = 0;
		newEntry.recommend = false;
		newEntry.needs_maintenance = false;
		newEntry.is_semi_dirty = true;
		newEntry.synced_prop_name = null;
		newEntry.last_prop_sync_datetime = null;
		cache.put(newEntry.getLuid(), newEntry);
		newEntry.commit();
		return newEntry;
	}

	/** Compares x and y for equality, treating null's as equal */
	private static boolean eq(String x, String y) {
		if (x == null) {
			return y == null;
		} else {
			return x.equals(y);
		}
	}
	
	/**
	 * Copies the cache after loading any rows not yet cached, then sorts by comparing datetime
	 * strings as text with the sign flipped, so for ISO 8601 strings of one format the latest
	 * entry comes first.
	 */
	public static List<UnsubmittedLogEntry> getAll(final Context context) {
		List<UnsubmittedLogEntry> ret;
		synchronized (cache) {
			ret = new ArrayList<UnsubmittedLogEntry>(cache.size());
			precache(context);
			for (UnsubmittedLogEntry entry : cache.values()) {
				ret.add(entry);
			}
		}
		
		Collections.sort(ret, new Comparator<UnsubmittedLogEntry>() {
			@Override
			public int compare(UnsubmittedLogEntry arg0, UnsubmittedLogEntry arg1) {
				return -arg0.getDatetime().compareTo(arg1.getDatetime());
			}
		});
		return ret;
	}
	
	/**
	 * A cache hit returns at once; a miss loads the table once and returns null if the luid is
	 * still absent, for example after delete removed it.
	 */
	public static UnsubmittedLogEntry getInstance(Context context, final String luid) {
		synchronized (cache) {
			if (cache.containsKey(luid)) {
				return cache.get(luid);
			} else {
				precache(context);
				if (cache.containsKey(luid)) {
					return cache.get(luid);
				} else {
					return null;
				}
			}
		}
	}
	
	/**
	 * Loads every row, but skips any luid already cached, so existing objects and their in-memory
	 * state such as error_message are never replaced by a second instance.
	 */
	private static void precache(final Context context) {
		synchronized (cache) {
			SQLiteDatabase db = DatabaseOpener.getReadableDb(context);
			Cursor c = db.rawQuery(
					"select luid, status, profile_uuid, cache_code, log_type, " +
							"comment, extra_tag, password, datetime, rating, " +
							"recommend, needs_maintenance, " +
							"is_semi_dirty, synced_prop_name, last_prop_sync_datetime " +
							"from unsubmitted_logs", null);
			
			try {
				while (c.moveToNext()) {
					String curLuid = c.getString(0);
					if (cache.containsKey(curLuid)) {
						continue;
					}
					
					UnsubmittedLogEntry curEntry = new UnsubmittedLogEntry(context, curLuid);
					curEntry.cache_code = c.getString(3);
					// A row stored as SENDING is loaded as QUEUED, so no loaded entry starts
					// mid-send; commit never stores SENDING either.
					curEntry.status = (c.getInt(1) == UnsubmittedLogEntry.STATUS_SENDING ?
							UnsubmittedLogEntry.STATUS_QUEUED : c.getInt(1));
					curEntry.profile_uuid = c.getString(2);
					curEntry.log_type = c.getInt(4);
					curEntry.comment = c.getString(5);
					// The extra_tag column holds cache_url, the same mapping commit uses when
					// writing.
					curEntry.cache_url = c.getString(6);
					curEntry.password = c.getString(7);
					curEntry.datetime = c.getString(8);
					curEntry.rating = c.getInt(9);
					curEntry.recommend = (c.getInt(10) != 0);
					curEntry.needs_maintenance = (c.getInt(11) != 0);
					curEntry.is_semi_dirty = (c.getInt(12) != 0);
					curEntry.synced_prop_name = c.getString(13);
					curEntry.last_prop_sync_datetime = c.getString(14);
					
					cache.put(curEntry.luid, curEntry);
				}
			} finally {
				c.close();
			}
		}
	}
	
	public static void registerStatusChangeHandler(Handler h) {
		statusChangeListeners.add(h);
	}
	
	public static void unregisterStatusChangeHandler(Handler h) {
		statusChangeListeners.remove(h);
	}
	
	private UnsubmittedLogEntry(Context context, String luid) {
		this.context = context;
		this.luid = luid;
	}
	
	/**
	 * Builds every column from the current fields and calls replace, so each call rewrites the
	 * full row for this luid rather than only the changed field.
	 */
	private synchronized void commit() {
		if (status == STATUS_DELETED) {
			throw new RuntimeException("Commiting deleted entry is forbidden.");
		}
		
		ContentValues values = new ContentValues();
		values.put("luid", luid);
		// SENDING is written as QUEUED, matching how precache reads it back.
		values.put("status",
				(status == STATUS_SENDING ? STATUS_QUEUED : status));
		values.put("profile_uuid", profile_uuid);
		values.put("cache_code", cache_code);
		values.put("log_type", log_type);
		values.put("comment", comment);
		values.put("extra_tag", cache_url);
		values.put("password", password);
		values.put("datetime", datetime);
		values.put("is_semi_dirty", is_semi_dirty);
		values.put("rating", rating);
		values.put("recommend", recommend);
		values.put("needs_maintenance", needs_maintenance);
		values.put("synced_prop_name", synced_prop_name);
		values.put("last_prop_sync_datetime", last_prop_sync_datetime);
		
		// Holding the cache monitor keeps this write from interleaving with precache reads and
		// delete.
		synchronized (cache) {
			SQLiteDatabase db = DatabaseOpener.getWritableDb(context);
			db.replace("unsubmitted_logs", null, values);
		}
	}
	
	/**
	 * Marks the entry DELETED first, so any later commit on this object throws, then removes it
	 * from both cache and table and notifies listeners.
	 */
	public void delete() {
		synchronized (this) {
			status = STATUS_DELETED;
		}
		
		synchronized (cache) {
			cache.remove(this.luid);
			SQLiteDatabase db = DatabaseOpener.getWritableDb(context);
			db.delete("unsubmitted_logs", "luid=?", new String[] {luid});
		}
		
		synchronized (statusChangeListeners) {
			for (Handler h : statusChangeListeners) {
				h.sendEmptyMessage(0);
			}
		}
	}

	public synchronized String getCacheCode() {
		// Returns an upper-cased copy using Locale.US, e.g. "gc12ab" becomes "GC12AB"; the stored
		// value keeps the case it was set with.
		return (cache_code == null? null : cache_code.toUpperCase(Locale.US));
	}

	public synchronized String getCacheUrl() {
		return cache_url;
	}

	public synchronized String getComment() {
		return comment;
	}	
	
	public synchronized String getDatetime() {
		return datetime;
	}
	
	public synchronized boolean isSemiDirty() {
		return is_semi_dirty;
	}
	
	public synchronized String getSyncedPropName() {
		return synced_prop_name;
	}
	
	public synchronized String getLastPropSyncDatetime() {
		return last_prop_sync_datetime;
	}

	public synchronized String getErrorMessage() {
		return error_message;
	}

	public synchronized int getLogType() {
		return log_type;
	}

	public synchronized String getLuid() {
		return luid;
	}

	public synchronized boolean getNeedsMaintenance() {
		return needs_maintenance;
	}

	public synchronized String getPassword() {
		return password;
	}

	public synchronized String getProfileUuid() {
		return profile_uuid;
	}

	public synchronized Integer getRating() {
		return rating;
	}
	
	public synchronized boolean getRecommend() {
		return recommend;
	}
	
	public synchronized int getStatus() {
		return status;
	}
	
	/**
	 * Used by toString; a status code outside the four constants throws.
	 */
	private synchronized String getStatusString() {
		switch (status) {
		case STATUS_DRAFT:
			return "DRAFT";
		case STATUS_QUEUED:
			return "QUEUED";
		case STATUS_SENDING:
			return "SENDING";
		case STATUS_DELETED:
			return "DELETED";
		default:
			throw new RuntimeException();
		}
	}
	
	

	/**
	 * Like the other setters, an equal value returns without writing; a change sets the semi-dirty
	 * flag and commits. Cache code, URL and profile may change in any status.
	 */
	public synchronized void setCacheCode(String cacheCode) {
		if (eq(cacheCode, this.cache_code)) {
			return;
		}
		
		this.cache_code = cacheCode;
		this.is_semi_dirty = true;
		commit();
	}

	public synchronized void setCacheUrl(String cacheUrl) {
		if (eq(cacheUrl, this.cache_url)) {
			return;
		}
		
		this.cache_url = cacheUrl;
		this.is_semi_dirty = true;
		commit();
	}

	/**
	 * Content fields such as the comment may change only while the entry is a draft.
	 */
	public synchronized void setComment(String comment) throws InvalidState {
		if (status != STATUS_DRAFT) {
			throw new InvalidState();
		}

		if (eq(comment, this.comment)) {
			return;
		}
		
		this.comment = comment;
		this.is_semi_dirty = true;
		commit();
	}

	public synchronized void setDatetime(String datetime) throws InvalidState {
		if (status != STATUS_DRAFT) {
			throw new InvalidState();
		}
		
		if (eq(datetime, this.datetime)) {
			return;
		}

		this.datetime = datetime;
		this.is_semi_dirty = true;
		commit();
	}

	/**
	 * Unlike the content setters this neither checks status nor marks the entry semi-dirty, and
	 * the commit rewrites the row without storing the message.
	 */
	public synchronized void setErrorMessage(String message) {
		if (eq(message, this.error_message)) {
			return;
		}
		this.error_message = message;
		
		commit();
	}

	public synchronized void setLogType(int log_type) throws InvalidState {
		if (status != STATUS_DRAFT) {
			throw new InvalidState();
		}
		
		if (log_type == this.log_type) {
			return;
		}
		
		this.log_type = log_type;
		this.is_semi_dirty = true;
		commit();
	}

	public synchronized void setNeedsMaintenance(boolean needsMaintenance) throws InvalidState {
		if (status != STATUS_DRAFT) {
			throw new InvalidState();
		}
		
		if (needsMaintenance == this.needs_maintenance) {
			return;
		}
		
		this.needs_maintenance = needsMaintenance;
		this.is_semi_dirty = true;
		commit();
	}

	public synchronized void setPassword(String password) throws InvalidState {
		if (status != STATUS_DRAFT) {
			throw new InvalidState();
		}
		
		if (eq(password, this.password)) {
			return;
		}
		
		this.password = password;
		this.is_semi_dirty = true;
		commit();
	}

	public synchronized void setProfileUuid(String profileUuid) {
		if (eq(profileUuid, this.profile_uuid)) {
			return;
		}
		
		this.profile_uuid = profileUuid;
		this.is_semi_dirty = true;
		commit();
	}

	public synchronized void setRating(int rating) throws InvalidState {
		if (status != STATUS_DRAFT) {
			throw new InvalidState();
		}
		
		// Checked after the status check, so a draft given 6 throws RuntimeException while a
		// queued entry given 6 throws InvalidState.
		if (rating < 0 || 5 < rating) {
			throw new RuntimeException("Invalid rating value: " + rating);
		}
		
		if (rating == this.rating) {
			return;
		}
		
		this.rating = rating;
		this.is_semi_dirty = true;
		commit();
	}
	
	public synchronized void setRecommend(boolean recommend) throws InvalidState {
		if (status != STATUS_DRAFT) {
			throw new InvalidState();
		}
		
		if (recommend == this.recommend) {
			return;
		}
		
		this.recommend = recommend;
		this.is_semi_dirty = true;
		commit();
	}
	
	/**
	 * Only a draft can be cleared; an already clean entry returns without writing.
	 */
	public synchronized void clearSemiDirty() throws InvalidState {
		if (status != STATUS_DRAFT) {
			throw new InvalidState();
		}
		
		if (!is_semi_dirty) {
			return;
		}
		
		this.is_semi_dirty = false;
		commit();
	}
	
	public synchronized void setStatus(int status) throws InvalidState {
		// Allowed moves: DRAFT to QUEUED, QUEUED to SENDING or DRAFT, SENDING to DRAFT or QUEUED.
		// Setting the current status again, e.g. QUEUED to QUEUED, and any move to or from DELETED
		// throw InvalidState.
		boolean stateTransitionValid =
				(this.status == STATUS_DRAFT
					&& status == STATUS_QUEUED)
				|| (this.status == STATUS_QUEUED
					&& (status == STATUS_SENDING ||
						status == STATUS_DRAFT))
				|| (this.status == STATUS_SENDING
					&& ((status == STATUS_DRAFT ||
						status == STATUS_QUEUED)));
		
		if (!stateTransitionValid) {
			throw new InvalidState();
		}
		
		// Queuing a draft clears the previous error message; returning to draft keeps it.
		if (this.status == STATUS_DRAFT
				&& status == STATUS_QUEUED) {
			this.error_message = "";
		}
		
		this.status = status;
		commit();
		
		Log.d(TAG, "Log status changed: " + toString());
		
		// Listeners are notified after the row is written, so a handler that reloads sees the new
		// status, with SENDING read back as QUEUED.
		synchronized (statusChangeListeners) {
			for (Handler h : statusChangeListeners) {
				h.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * Always commits, with no equality check, and does not touch the semi-dirty flag.
	 */
	public synchronized void setAllSyncedProps(String updatedValue, String syncedPropName) {
		this.last_prop_sync_datetime = updatedValue;
		this.synced_prop_name = syncedPropName;
		
		commit();
	}
	
	public synchronized void setLastSyncDatetimeOnly(String updatedValue) {
		this.last_prop_sync_datetime = updatedValue;
		commit();
	}
	
	public synchronized String toString() {
		// Shows the first four characters of the luid, e.g. "3f2a" from a UUID, and the cache URL
		// when no cache code is set.
		return "Log entry " + luid.substring(0, 4) +
				" for " + (cache_code == null ? cache_url : cache_code) +
				" - " + getStatusString() + ": " + comment;
	}

	/**
	 * Thrown by the draft-only setters and by setStatus on a disallowed move; as an inner class it
	 * is created through an entry instance.
	 */
	public class InvalidState extends Exception {}
}
