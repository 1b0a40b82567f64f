/*
 * Keeps a single app-wide notification in step with the stored log entries. Every public event
 * method first recounts the entries through updateLogsInfo, which chooses title, details, icon and
 * channel in priority order: unacknowledged errors, then active sending, then queued entries
 * waiting for a retry. It then either posts a new notification or refreshes or cancels the one
 * already shown. The public methods are synchronized on the singleton. The sending flag, the
 * acknowledged error set and the last posted notification persist between calls, so the result of
 * a call depends on the events before it.
 */
package net.tornerel.roadrunner.logsubmitter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.HashSet;

import net.tornerel.roadrunner.MainActivity;
import net.tornerel.roadrunner.R;

public class MyNotifier {

    private static final String TAG = MyNotifier.class.getSimpleName();
    /**
     * One fixed id is used for every post, so each new notification replaces the previous one
     * instead of adding another.
     */
    private static final int NOTIFICATION = 58164952;
    private static final String CHANNEL_SENDING_STATUS = "sending_status";
    private static final String CHANNEL_NEEDS_FIXING = "needs_fixing";
    /**
     * Created by the first getInstance call using the context given then. Contexts passed to later
     * calls are ignored.
     */
    private static MyNotifier instance;
    private final PendingIntent mainActivityIntent;
    private final Context context;
    private final NotificationManager notificationManager;
    /**
     * Luids of drafts that carry an error message, rebuilt on every recount.
     */
    private final HashSet<String> errorsLuids = new HashSet<>();
    /**
     * Snapshot of errorsLuids taken at the most recent acknowledgement, compared on later recounts
     * to detect new errors.
     */
    private final HashSet<String> confirmedErrorLuids = new HashSet<>();
    private int icon = R.drawable.ic_notification_error;
    private int queuedCount = 0;
    private int draftCount = 0;
    private boolean important = false;
    private String notification_title = null;
    private String notification_details = null;
    /**
     * The notification most recently posted. Null means nothing is shown, so updateExisting will
     * not create one.
     */
    private Notification notification = null;
    private Boolean sending = false;
    private Boolean thereAreUnacknowledgedErrors = false;

    public static synchronized MyNotifier getInstance(Context c) {
        if (instance == null) {
            instance = new MyNotifier(c);
        }
        return instance;
    }

    private MyNotifier(Context c) {
        context = c;
        notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        mainActivityIntent = PendingIntent.getActivity(c, 0,
                new Intent(context, MainActivity.class), 0);
        createNotificationChannels();
    }

    /**
     * Posts a new notification only when there is something to show and nothing is shown yet. In
     * every other case it refreshes the existing one, which also cancels it when there is nothing
     * left to show.
     */
    public synchronized void autoUpdate() {
        updateLogsInfo();
        if (notification_title != null && notification == null) {
            postNew();
        } else {
            updateExisting();
        }
    }

    public synchronized void onBeginSending() {
        sending = true;
        updateLogsInfo();
        updateExisting();
    }

    /**
     * After this snapshot, later recounts find errorsLuids equal to the confirmed set and stop
     * treating those errors as new. With {a} acknowledged, a new error b makes the set {a, b},
     * which no longer matches, so the error state returns.
     */
    public synchronized void onErrorAcknowledged() {
        updateLogsInfo();
        confirmedErrorLuids.clear();
        confirmedErrorLuids.addAll(errorsLuids);
        updateExisting();
    }

    /**
     * A run that ended with connection errors posts a fresh notification so the outcome is
     * announced again. Otherwise the existing notification is only updated.
     */
    public synchronized void onFinishSending(Boolean there_were_connection_errors) {
        sending = false;
        updateLogsInfo();
        if (there_were_connection_errors) {
            postNew();
        } else {
            updateExisting();
        }
    }

    public synchronized void onLogQueued() {
        updateLogsInfo();
        // Set after the recount, so this icon replaces the one updateLogsInfo chose until the next
        // recount.
        icon = R.drawable.ic_notification_sending;
        updateExisting();
    }

    public synchronized void onLogSent() {
        updateLogsInfo();
        updateExisting();
    }

    public synchronized void onSubmitError() {
        updateLogsInfo();
        postNew();
    }

    /**
     * Built as a new notification, so if important is set it gets vibration and high priority.
     * important is then cleared, and a later refresh without a recount uses the sending-status
     * channel.
     */
    private synchronized void postNew() {
        notification = buildNotification(true);
        notificationManager.notify(NOTIFICATION, notification);
        important = false;
    }

    /**
     * From API level O, two channels with old ids are deleted and two are created: a
     * low-importance channel for sending status and a high-importance one for entries that need
     * fixing. Below O nothing happens, and priority is set on the builder instead.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.deleteNotificationChannel("low");
            notificationManager.deleteNotificationChannel("high");
            String name = context.getString(R.string.notification_channel__for_log_entry_sending_status__name);
            String description = context.getString(R.string.notification_channel__for_log_entry_sending_status__desc);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_SENDING_STATUS, name, importance);
            mChannel.setDescription(description);
            notificationManager.createNotificationChannel(mChannel);

            name = context.getString(R.string.notification_channel__for_things_that_need_fixing__name);
            description = context.getString(R.string.notification_channel__for_things_that_need_fixing__desc);
            importance = NotificationManager.IMPORTANCE_HIGH;
            mChannel = new NotificationChannel(CHANNEL_NEEDS_FIXING, name, importance);
            mChannel.setDescription(description);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * The channel follows the important flag. The vibration pattern alternates wait and vibrate in
     * steps of 80 ms, which gives three short buzzes, and it is only added to new, important
     * notifications.
     */
    private Notification buildNotification(Boolean newNotification) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context,
                        important ? CHANNEL_NEEDS_FIXING : CHANNEL_SENDING_STATUS);
        builder.setSmallIcon(icon);
        builder.setContentTitle(notification_title);
        builder.setContentText(notification_details);
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(notification_details));
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(mainActivityIntent);
        if (newNotification && important) {
            builder.setVibrate(new long[]{80, 80, 80, 80, 80, 80});
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        return builder.build();
    }

    /**
     * Never creates a notification: with none shown it logs a warning and returns. When
     * updateLogsInfo left no details, the notification is cancelled and forgotten.
     */
    private synchronized void updateExisting() {
        if (notification == null) {
            Log.w(TAG, "Tried to update canceled notification");
            return;
        }

        if (notification_details == null) {
            notificationManager.cancel(NOTIFICATION);
            notification = null;
        } else {
            notification = buildNotification(false);
            notificationManager.notify(NOTIFICATION, notification);
        }
    }

    /**
     * Counts queued and sending entries together, counts drafts, and collects the luids of drafts
     * that have an error message. Other statuses are skipped. Title, details and the important
     * flag are then reset, so when no case applies they stay null and the next updateExisting
     * cancels the notification. With one queued entry, sending off and no errors, the result is
     * the will-retry icon and details that end in a pluralized "(1 …)" count.
     */
    private synchronized void updateLogsInfo() {
        queuedCount = 0;
        draftCount = 0;
        errorsLuids.clear();
        for (UnsubmittedLogEntry log : UnsubmittedLogEntry.getAll(context)) {
            switch (log.getStatus()) {
                case UnsubmittedLogEntry.STATUS_QUEUED:
                case UnsubmittedLogEntry.STATUS_SENDING:
                    queuedCount += 1;
                    break;
                case UnsubmittedLogEntry.STATUS_DRAFT:
                    draftCount += 1;
                    if (log.getErrorMessage() != null && log.getErrorMessage().length() > 0) {
                        errorsLuids.add(log.getLuid());
                    }
                    break;
                default:
                    break;
            }
        }

        // An empty error set never counts as unacknowledged, and a set identical to the
        // acknowledged one does not count either.
        thereAreUnacknowledgedErrors = errorsLuids.size() > 0 && !errorsLuids.equals(confirmedErrorLuids);

        notification_title = null;
        notification_details = null;
        important = false;

        if (thereAreUnacknowledgedErrors) {
            important = true;
            notification_title = context.getString(R.string.notification__when_user_errors_encountered_while_sending__title);
            notification_details = context.getString(R.string.notification__when_user_errors_encountered_while_sending__details);
            if (sending) {
                icon = R.drawable.ic_notification_sending_error;
            } else {
                icon = R.drawable.ic_notification_error;
            }
        } else if (sending) {
            notification_title = context.getString(R.string.notification__when_log_entries_are_currently_being_sent__title);
            notification_details = context.getString(R.string.notification__when_log_entries_are_currently_being_sent__details);
            icon = R.drawable.ic_notification_sending;
        } else if (queuedCount > 0) {
            notification_title = context.getString(R.string.notification__when_some_entries_cannot_be_currently_sent_because_of_network_issues__title);
            notification_details = context.getString(R.string.notification__when_some_entries_cannot_be_currently_sent_because_of_network_issues__details) +
                    " (" +
                    String.format(
                            context.getResources().getQuantityString(R.plurals.generic__X_log_entries, queuedCount),
                            queuedCount) +
                    ").";
            icon = R.drawable.ic_notification_will_retry;
        }
    }

}
