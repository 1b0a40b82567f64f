/*
 * Submits drafts through the editor's submit menu item and follows the background work to the
 * okapi server object from the test base. Accepted entries are sent with all their fields and then
 * removed. An entry the server refuses returns to draft with the server's reason and a user-error
 * notification. When the server cannot be reached, the entry stays queued, the worker's unique
 * work is enqueued again, and the network notification is shown.
 */
package net.tornerel.roadrunner.logsubmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;


import net.tornerel.roadrunner.AppTestCase;
import net.tornerel.roadrunner.R;
import net.tornerel.roadrunner.profiles.Profile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.host.RobolectricHost;

public class LogSubmitterWorkerTest extends AppTestCase {

    /**
     * Builds the intent that opens the editor on one entry by its luid.
     */
    private static Intent editorIntent(Context context, UnsubmittedLogEntry entry) {
        return new Intent(context, LogEditorActivity.class).putExtra("net.tornerel.roadrunner.unsubmitted_log_luid", entry.getLuid());
    }

    /**
     * Builds and sets up the editor directly, presses submit, and checks that submitting also
     * closes the editor.
     */
    private void submitFromEditor(UnsubmittedLogEntry entry) {
        final LogEditorActivity editor = Robolectric.buildActivity(LogEditorActivity.class, editorIntent(app, entry)).setup().get();
        shadowOf(editor).clickMenuItem(R.id.menuitem_submit);
        assertTrue(editor.isFinishing());
    }

    /**
     * Fills in every field; the comment is "Comment " plus the type, so the found-it log sent
     * later has the comment "Comment 0".
     */
    private UnsubmittedLogEntry draft(Profile author, int type, String password) throws Exception {
        final UnsubmittedLogEntry entry = entry("OP1234", author);
        entry.setLogType(type);
        entry.setComment("Comment " + type);
        entry.setPassword(password);
        entry.setRating(4);
        entry.setRecommend(true);
        entry.setNeedsMaintenance(true);
        return entry;
    }

    @Test
    public void submittedEntriesAreSentAndRemoved() throws Exception {
        final Profile alice = linkedProfile("alice");
        final UnsubmittedLogEntry found = draft(alice, UnsubmittedLogEntry.TYPE_FOUND_IT, "secret");
        // Records the entry's time before submitting, so the test can check it is sent unchanged
        // as "when".
        final String when = found.getDatetime();
        submitFromEditor(found);
        submitFromEditor(draft(alice, UnsubmittedLogEntry.TYPE_COMMENT, ""));

        // Sent entries are removed, so an empty list means both were delivered.
        RobolectricHost.await(() -> UnsubmittedLogEntry.getAll(app).isEmpty());
        assertEquals(2, okapi.logs.size());
        // The two logs may arrive in either order, so the found-it log is picked by its type.
        final JSONObject log = okapi.logs.get(0).getString("logtype").equals("Found it") ? okapi.logs.get(0) : okapi.logs.get(1);
        assertEquals("OP1234", log.getString("cache_code"));
        assertEquals("Comment 0", log.getString("comment"));
        assertEquals(when, log.getString("when"));
        // The server records every value as a string, including the rating and the two booleans.
        assertEquals("4", log.getString("rating"));
        assertEquals("true", log.getString("recommend"));
        assertEquals("true", log.getString("needs_maintenance"));
        assertEquals("alice", log.getString("user"));
    }

    @Test
    public void aRefusedEntryComesBackAsADraftWithTheReason() throws Exception {
        // The password "wrong" makes the server refuse the log with "Invalid password.".
        final UnsubmittedLogEntry entry = draft(linkedProfile("alice"), UnsubmittedLogEntry.TYPE_FOUND_IT, "wrong");
        submitFromEditor(entry);

        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for both the notification and the status change to draft, since the worker does
        // them on its own thread.
        RobolectricHost.await(() -> shadowOf(notifications).getNotification(58164952) != null && entry.getStatus() == UnsubmittedLogEntry.STATUS_DRAFT);
        assertEquals("Invalid password.", entry.getErrorMessage());
        final Notification notification = shadowOf(notifications).getNotification(58164952);
        assertEquals(app.getString(R.string.notification__when_user_errors_encountered_while_sending__title),
                notification.extras.getString(Notification.EXTRA_TITLE));
        // The reason shows in the editor's error field when the draft is opened again.
        final LogEditorActivity editor = RobolectricHost.launch(editorIntent(app, entry));
        assertEquals("Invalid password.", ((TextView) editor.findViewById(R.id.error_message)).getText().toString());
    }

    @Test
    public void aConnectionErrorKeepsTheEntryQueuedForARetry() throws Exception {
        final UnsubmittedLogEntry entry = draft(linkedProfile("alice"), UnsubmittedLogEntry.TYPE_FOUND_IT, "secret");
        // Stopping the server makes the send fail with a connection error rather than a refusal.
        okapi.stop();
        submitFromEditor(entry);

        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final String waiting = app.getString(R.string.notification__when_some_entries_cannot_be_currently_sent_because_of_network_issues__title);
        // The notification may first show another title, so the test waits until it switches to
        // the network-issue title.
        RobolectricHost.await(() -> shadowOf(notifications).getNotification(58164952) != null
                && waiting.equals(shadowOf(notifications).getNotification(58164952).extras.getString(Notification.EXTRA_TITLE)));
        boolean retried = false;
        // The unique work is named after the worker's canonical class name; one enqueued run with
        // one attempt already made shows that a retry was scheduled.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(LogSubmitterWorker.class.getCanonicalName()).get())
            retried |= info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() == 1;
        assertTrue(retried);
        assertEquals(UnsubmittedLogEntry.STATUS_QUEUED, entry.getStatus());
        // A connection failure sets no error message, unlike a refusal.
        assertEquals("", entry.getErrorMessage());
    }
}
