/*
 * Steps MyNotifier through its events and reads the title of the notification shown under its id
 * after each one. An error outranks sending, sending outranks waiting entries, and the
 * notification goes away once nothing is left to report.
 */
package net.tornerel.roadrunner.logsubmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import net.tornerel.roadrunner.AppTestCase;
import net.tornerel.roadrunner.R;

import org.junit.Test;

public class MyNotifierTest extends AppTestCase {

    /**
     * Returns the shown notification's title, or null when no notification has that id.
     */
    private String shown() {
        final Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(58164952);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void errorsComeBeforeSendingAndSendingBeforeQueued() throws Exception {
        final String errors = app.getString(R.string.notification__when_user_errors_encountered_while_sending__title);
        final String sending = app.getString(R.string.notification__when_log_entries_are_currently_being_sent__title);
        final String queued = app.getString(R.string.notification__when_some_entries_cannot_be_currently_sent_because_of_network_issues__title);
        final MyNotifier notifier = MyNotifier.getInstance(app);
        final UnsubmittedLogEntry waiting = entry("OP1234", null);
        waiting.setStatus(UnsubmittedLogEntry.STATUS_QUEUED);

        // One queued entry and no activity in progress show the waiting title.
        notifier.autoUpdate();
        assertEquals(queued, shown());
        notifier.onBeginSending();
        assertEquals(sending, shown());
        // A second entry with an error message gives onSubmitError something to report.
        entry("OP1234", null).setErrorMessage("Invalid password.");
        notifier.onSubmitError();
        assertEquals(errors, shown());
        notifier.onErrorAcknowledged();
        // Once the error is acknowledged, the update falls back to sending, since sending has not
        // finished.
        notifier.autoUpdate();
        assertEquals(sending, shown());
        // Finishing with false while an entry is still queued goes back to the waiting title.
        notifier.onFinishSending(false);
        assertEquals(queued, shown());
        // With the queued entry gone, only the acknowledged error entry is left, so a sent log
        // removes the notification.
        waiting.delete();
        notifier.onLogSent();
        assertNull(shown());
    }
}
