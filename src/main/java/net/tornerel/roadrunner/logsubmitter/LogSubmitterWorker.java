/*
 * Runs log sending as background work that waits for a network connection. enqueueMyself chains
 * one run per call under a single unique name. Each run walks every entry that is still queued,
 * marks it as sending and hands it to send. send finds a provider and the author's saved state and
 * submits the entry. It then sorts the outcome three ways: a sent entry is deleted, a refusal
 * becomes a draft with its reason, and an IOException puts the entry back in the queue. Any entry
 * left in the queue makes doWork return retry, so WorkManager runs the whole pass again later.
 */
package net.tornerel.roadrunner.logsubmitter;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.Locale;

import net.tornerel.okapiclient.Okapi4xxException;
import net.tornerel.roadrunner.R;
import net.tornerel.roadrunner.profiles.Profile;
import net.tornerel.roadrunner.providers.ProviderDoesNotExist;
import net.tornerel.roadrunner.providers.RevokedAuthException;
import net.tornerel.roadrunner.providers.ServiceProvider;

import org.json.JSONObject;

/**
 * Sends every queued log entry. Entries the site refuses go back to drafts with the reason;
 * entries that meet a connection error stay queued, and the work is retried.
 */
public class LogSubmitterWorker extends Worker {

    private static final String TAG = LogSubmitterWorker.class.getSimpleName();

    /**
     * Every enqueue uses this one name, so requests join a single chain instead of running side by
     * side.
     */
    private static final String UNIQUE_WORK_NAME = LogSubmitterWorker.class.getCanonicalName();

    public LogSubmitterWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueueMyself(Context context) {
        Log.d(TAG, "enqueueMyself called");

        // The CONNECTED constraint holds the run back until the device has a network.
        OneTimeWorkRequest sendRequest =
                new OneTimeWorkRequest.Builder(LogSubmitterWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();

        // Appended, not kept: a send that is already running may have passed an entry queued
        // just now, so another one follows it.
        WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, sendRequest);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        // The notifier is told a pass has begun before any entry is touched; onFinishSending
        // closes the pass at the end.
        MyNotifier.getInstance(context).onBeginSending();

        // Counts the entries that were put back in the queue after a connection error; refusals
        // and successes do not count.
        int connectionErrors = 0;
        for (final UnsubmittedLogEntry entry : UnsubmittedLogEntry.getAll(context)) {
            // Drafts, and entries another pass already marked as sending, are skipped; only queued
            // entries are sent.
            if (entry.getStatus() != UnsubmittedLogEntry.STATUS_QUEUED)
                continue;
            try {
                // Marking the entry as sending first claims it. If the user has moved it away from
                // queued, this throws InvalidState and the entry is left alone.
                entry.setStatus(UnsubmittedLogEntry.STATUS_SENDING);
                if (!send(context, entry))
                    connectionErrors++;
            } catch (UnsubmittedLogEntry.InvalidState e) {
                // The user took it back to draft meanwhile.
                Log.i(TAG, "Not sending " + entry, e);
            }
        }

        MyNotifier.getInstance(context).onFinishSending(connectionErrors > 0);
        // One connection error is enough to retry. For example, with three queued entries of which
        // one meets an IOException, the other two end deleted or drafted, and the retry picks up
        // only the one back in the queue.
        return connectionErrors > 0 ? Result.retry() : Result.success();
    }

    /**
     * Returns false when the entry stays queued after a connection error.
     */
    private boolean send(final Context context, final UnsubmittedLogEntry entry) throws UnsubmittedLogEntry.InvalidState {
        // Each path that does not return early sets this to the text shown to the user on the
        // draft.
        String error;
        try {
            // Takes the first provider whose canSend accepts the entry; when none does,
            // ProviderDoesNotExist leads to the no-provider message below.
            final ServiceProvider provider = ServiceProvider.getInstanceWhichCanSend(context, entry);
            // A missing profile throws Profile.DoesNotExist. A profile with no saved state for
            // this provider is treated the same as a revoked grant.
            final JSONObject state = Profile.getInstance(context, entry.getProfileUuid()).getProviderState(provider);
            if (state == null)
                throw new RevokedAuthException();
            // The device language, such as "pl", goes along with the entry.
            final JSONObject answer = provider.submitLogEntry(state, entry, Locale.getDefault().getLanguage());
            // optBoolean gives false when "success" is absent, so any answer without it counts as
            // a refusal.
            if (answer.optBoolean("success")) {
                entry.delete();
                MyNotifier.getInstance(context).onLogSent();
                return true;
            }
            // optString gives an empty string when the answer has no "message".
            error = answer.optString("message");
        } catch (IOException e) {
            Log.i(TAG, "Connection error while sending " + entry, e);
            // Putting the entry back in the queue lets the retry of this work find it again;
            // returning false makes doWork ask for that retry.
            entry.setStatus(UnsubmittedLogEntry.STATUS_QUEUED);
            return false;
        } catch (ProviderDoesNotExist e) {
            error = context.getString(R.string.shared_errors__when_no_providers_can_send_log_entry__text);
        } catch (Profile.DoesNotExist e) {
            error = context.getString(R.string.shared_errors__when_trying_send_log_entry_with_no_profile_selected__text);
        } catch (RevokedAuthException e) {
            error = context.getString(R.string.log_submitter__error_when_the_author_has_no_access_to_the_site__text);
        } catch (RuntimeException e) {
            // Only a RuntimeException that wraps an Okapi4xxException counts as a refusal; any
            // other one leaves doWork and ends this pass.
            if (!(e.getCause() instanceof Okapi4xxException))
                throw e;
            error = e.getCause().getMessage();
        }
        Log.w(TAG, "Refused " + entry + ": " + error);
        entry.setErrorMessage(error);
        // The entry becomes a draft carrying the message, so it is not sent again until it is
        // queued once more.
        entry.setStatus(UnsubmittedLogEntry.STATUS_DRAFT);
        MyNotifier.getInstance(context).onSubmitError();
        // Returns true because a refusal is final; it must not trigger a retry.
        return true;
    }
}
