/*
 * Background job that fills in the geocache name for each unsubmitted log entry that has not been
 * synced yet. Callers enqueue it as unique work that needs a network connection, optionally with a
 * listener told when every run under that name has succeeded. doWork walks all entries, finds each
 * one's provider and profile, fetches the name and stamps a sync time so later runs skip the
 * entry. forceFullResync clears those stamps so every entry is fetched again.
 */
package net.tornerel.roadrunner.shared;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.List;

import net.tornerel.roadrunner.logsubmitter.UnsubmittedLogEntry;
import net.tornerel.roadrunner.profiles.Profile;
import net.tornerel.roadrunner.providers.ProviderDoesNotExist;
import net.tornerel.roadrunner.providers.RevokedAuthException;
import net.tornerel.roadrunner.providers.ServiceProvider;

import org.json.JSONObject;

public class PropSyncWorker extends Worker {

    private static final String TAG = PropSyncWorker.class.getSimpleName();

    /**
     * One name for every run, so at most one sync is queued or running at a time.
     */
    private static final String UNIQUE_WORK_NAME = PropSyncWorker.class.getCanonicalName();

    public interface PropSyncListener {
        LifecycleOwner getLifecycleOwner();
        void onPropsSynced();
    }

    public PropSyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void  forceFullResync(Context context) {
        Log.i(TAG, "Full resync forced");

        // Cancelling first is needed because enqueueMyself uses KEEP, which would otherwise leave
        // a queued or running sync in place instead of starting a fresh one.
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME);

        // A null stamp is what makes doWork process an entry again.
        for (UnsubmittedLogEntry log : UnsubmittedLogEntry.getAll(context))
            log.setLastSyncDatetimeOnly(null);

        enqueueMyself(context, null);
    }

    public static void enqueueMyself(Context context, PropSyncListener listener) {

        Log.d(TAG, "enqueueMyself called");

        OneTimeWorkRequest syncRequest =
                new OneTimeWorkRequest.Builder(PropSyncWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();

        // KEEP leaves an unfinished sync under the same name untouched and drops this request.
        WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP, syncRequest);


        // The observer is bound to the listener's lifecycle owner, so it stops receiving updates
        // once that owner is destroyed.
        if (listener != null)
            WorkManager.getInstance(context).getWorkInfosForUniqueWorkLiveData(UNIQUE_WORK_NAME).observe(listener.getLifecycleOwner(), new Observer<List<WorkInfo>>() {
            @Override
            public void onChanged(List<WorkInfo> workInfos) {

                Log.d(TAG, "WorkInfos changed: "+workInfos);

                // The callback fires only when every reported run succeeded; an empty list also
                // counts as finished, while a failed or cancelled run holds it back.
                boolean finished = true;
                for (WorkInfo workInfo: workInfos)
                    if (!workInfo.getState().equals(WorkInfo.State.SUCCEEDED))
                        finished = false;

                if (finished)
                    listener.onPropsSynced();
            }
        });
    }

    /**
     * The activity serves as the lifecycle owner, and the runnable runs on each observed
     * completion.
     */
    public static void enqueueMyself(final AppCompatActivity activity, final Runnable runnable) {

        enqueueMyself(activity, new PropSyncListener() {
            @Override
            public LifecycleOwner getLifecycleOwner() {
                return activity;
            }

            @Override
            public void onPropsSynced() {
                runnable.run();
            }
        });
    }

    @NonNull
    @Override
    public Result doWork() {

        Log.d(TAG, "Sync started...");

        for (final UnsubmittedLogEntry log : UnsubmittedLogEntry.getAll(getApplicationContext())) {

            // Already stamped entries are skipped until forceFullResync clears the stamp.
            if (log.getLastPropSyncDatetime() != null) {
                continue;
            }

            ServiceProvider provider;

            try {
                // Entries that no provider can send are skipped without a stamp, so they are
                // checked again on later runs; the same holds for the two skips below.
                provider = ServiceProvider.getInstanceWhichCanSend(getApplicationContext(), log);
            } catch (ProviderDoesNotExist e) {
                Log.w(TAG, e.getMessage());
                continue;
            }

            if (log.getCacheCode() == null) {
                Log.w(TAG, "Cache without a code; no longer supported");
                continue;
            }

            Profile profile;

            try {
                profile = Profile.getInstanceForProvider(getApplicationContext(), provider);
            } catch (Profile.DoesNotExist e) {
                Log.i(TAG, e.getMessage());
                continue;
            }

            JSONObject providerState = profile.getProviderState(provider);

            try {
                // On success the name and the stamp are stored together.
                log.setAllSyncedProps(ISO8601.now(), provider.getCacheName(providerState, log.getCacheCode()));
            } catch (RevokedAuthException e) {
                Log.w(TAG, "Revoked auth while getting a cache name", e);
                // Stamping without a name stops retries for this entry until a full resync.
                log.setLastSyncDatetimeOnly(ISO8601.now());
            } catch (IOException e) {
                Log.i(TAG, "Could not get the geocache name (IO exception).");
                // Allow to try again.
            }
        }

        Log.d(TAG, "Sync finished.");

        // Reports success even when some entries failed; those keep a null stamp and are retried
        // on the next enqueued run.
        return Result.success();
    }
}
