/*
 * Lists the locally stored log entries that have not been submitted yet, and offers a menu of
 * extra actions around them. On every resume the activity reloads all entries into the list
 * adapter and registers a handler, so status changes reported by UnsubmittedLogEntry trigger
 * another reload on the UI thread until onPause unregisters it. When the list is empty it shows a
 * how-to-use view instead. Binding a row whose cache name is still missing starts one background
 * property sync, which is given refreshAll as its callback. Tapping a row opens LogEditorActivity
 * for that entry's luid. The shared MyNotifier is told on resume that errors have been seen and is
 * asked to bring its notification up to date.
 */
package net.tornerel.roadrunner.logsubmitter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.tornerel.roadrunner.R;
import net.tornerel.roadrunner.profiles.Profile;
import net.tornerel.roadrunner.profiles.ProfileManagerActivity;
import net.tornerel.roadrunner.shared.ISO8601;
import net.tornerel.roadrunner.shared.PropSyncWorker;
import net.tornerel.roadrunner.shared.RoadrunnerUtils;

public class LogManagerActivity extends AppCompatActivity {

    private static final String TAG = LogManagerActivity.class.getSimpleName();
    final Context context = this;
    private RecyclerView logEntriesView;
    private View howToUseView;
    /**
     * Snapshot from the most recent refreshAll. The adapter receives its own copy of the entries,
     * and this field is only used to decide between the list and the empty-state view.
     */
    private List<UnsubmittedLogEntry> entries;
    private RoadrunnerUtils utils;
    /**
     * Tinted icons built once in onCreate and reused by every row, so binding a row never creates
     * a new drawable.
     */
    private Drawable iconFoundIt;
    private Drawable iconDidntFindIt;
    private Drawable iconComment;
    /**
     * Becomes true the first time a row lacks a synced cache name and is never reset here, so each
     * activity instance enqueues at most one property sync.
     */
    private Boolean namesStartedLoading = false;

    /**
     * Turns an ISO 8601 timestamp into a short row label. It returns null when the string cannot
     * be parsed and a placeholder text when the moment lies in the future. Otherwise it returns
     * the local time of day for recent moments and the local date for older ones.
     */
    String getTimeString(String isostring) {
        Calendar when;
        try {
            when = ISO8601.toCalendar(isostring);
        } catch (ParseException e) {
            Log.w(TAG, "Failed to parse ISO string: " + isostring, e);
            return null;
        }
        if (when.after(Calendar.getInstance())) {
             return getResources().getString(R.string.log_manager__item__date_placeholder_when_date_is_in_the_future__text);
        }

        // Local midnight at the start of today, used as one of the two candidate cutoffs.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar six_hours_ago = Calendar.getInstance();
        six_hours_ago.add(Calendar.HOUR, -6);
        // The cutoff is whichever is earlier, midnight or six hours ago, so anything from the last
        // six hours shows a time even across midnight. At 02:00, six hours ago is 20:00 yesterday,
        // so a log from 21:00 yesterday shows "21:00". At 15:00 the cutoff is midnight, so 07:00
        // today shows a time and anything yesterday shows a date.
        Calendar cutoff = six_hours_ago.before(today) ? six_hours_ago : today;
        if (when.after(cutoff)) {
            return DateFormat.getTimeFormat(this).format(when.getTime());
        } else {
            return DateFormat.getDateFormat(this).format(when.getTime());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // utils has to exist before the icon copies below and before onCreateOptionsMenu, because
        // both depend on it.
        utils = new RoadrunnerUtils(this);
        setContentView(R.layout.activity_log_manager);
        logEntriesView = findViewById(R.id.log_entries_view);
        howToUseView = findViewById(R.id.how_to_use);
        MaterialToolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        // Each icon is a copy of the drawable tinted from a theme attribute, one for each log kind
        // shown in the rows.
        iconFoundIt = utils.copyDrawableWithChangedTint(R.drawable.outline_done_24, R.attr.cacheIconColorFoundIt);
        iconDidntFindIt = utils.copyDrawableWithChangedTint(R.drawable.outline_sentiment_dissatisfied_24, R.attr.cacheIconColorDidntFindIt);
        iconComment = utils.copyDrawableWithChangedTint(R.drawable.outline_comment_24, R.attr.cacheIconColorComment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.log_manager_menu, menu);
        utils.fixMenuIcons(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.log_manager_menu_user_profiles:
                startActivity(new Intent(this, ProfileManagerActivity.class));
                return true;
            // Opens a dialog that asks for a cache code and then creates a new entry for it in the
            // editor.
            case R.id.log_manager_menu_add_custom: {

                // Inflated with no parent, because the dialog attaches the view itself through
                // setView.
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_new_log_entry, null);

                MaterialAlertDialogBuilder builder = utils.alertDialogBuilder();
                builder.setView(view);
                EditText cachecodeView = view.findViewById(R.id.custom_cachecode);
                // On OK, the typed code is passed to LogEditorActivity, which creates the entry
                // and opens it for editing. Cancel only closes the dialog.
                AlertDialog dialog = builder
                        .setTitle(R.string.log_manager__dialog_for_manual_cache_creation__title)
                        .setMessage(R.string.log_manager__dialog_for_manual_cache_creation__message)
                        .setPositiveButton(R.string.generic__ok, (dialogInterface, i) -> LogEditorActivity.createNewEntryAndStartEditingIt(this, cachecodeView.getText().toString()))
                        .setNegativeButton(R.string.generic__cancel, (dialogInterface, i) -> {
                        })
                        .show();

                // The button can only be fetched after show(), since the dialog's buttons do not
                // exist before that. OK starts disabled and is enabled only while the text has at
                // least four characters: "AB1" keeps it off, while "AB12" turns it on.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                cachecodeView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() >= 4);
                    }
                });

                // Focus and the soft keyboard are requested 200 ms later, once the dialog window
                // is showing, rather than right away.
                final long SHOW_KEYBOARD_DELAY = 200;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cachecodeView.requestFocus();
                        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(cachecodeView, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, SHOW_KEYBOARD_DELAY);

                return true;
            }
            case R.id.log_manager__menu__translations:
                utils.alertDialogBuilder()
                        .setTitle(R.string.log_manager__dialog_describing_how_to_work_with_translations__title)
                        .setMessage(R.string.log_manager__dialog_describing_how_to_work_with_translations__message)
                        .setPositiveButton(R.string.log_manager__dialog_describing_how_to_work_with_translations__email_button__text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                utils.openEmailApp(
                                        "developer@mail.example",
                                        "Translation suggestions for QuickFind 2.1.3",
                                        "Please try to use English or Polish :)");
                            }
                        })
                        .setNegativeButton(R.string.generic__cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                return true;
            case R.id.log_manager__menu__send_me_an_email:
                utils.openEmailApp(
                        "developer@mail.example",
                        getText(R.string.generic__app_name__short) + " 2.1.3",
                        "Please try to use English or Polish :)");
                return true;
            case R.id.log_manager_menu_notification_settings:
                // Opens the system notification settings for this app, choosing the intent by API
                // level. From O it uses the documented package extra. From Lollipop up to O it
                // uses the same action with "app_package" and "app_uid" extras. On older versions
                // it falls back to the app details screen, addressed by a package URI.
                Intent intent = new Intent();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra("app_package", getPackageName());
                    intent.putExtra("app_uid", getApplicationInfo().uid);
                } else {
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                }
                startActivity(intent);
                return true;
            case R.id.log_manager__menu__google_play:
                // First tries the store app through the market scheme. If no activity can handle
                // that, the ActivityNotFoundException is caught and the same listing is opened as
                // a web page.
                Intent googleplay = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.tornerel.roadrunner"));
                googleplay.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(googleplay);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=net.tornerel.roadrunner")));
                }
                return true;
            case R.id.log_manager__menu__forum_ocpl:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://forum.opencaching.pl/viewtopic.php?f=6&t=7089")));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The Handler is created while the activity is being constructed on the main thread, so
     * refreshAll runs on the UI thread whichever thread sends the message. The content of the
     * message is ignored.
     */
    private final Handler onLogStatusChanged = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "Status changed");
            refreshAll();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here, paired with registering in onResume, means status changes only
        // refresh the list while the activity is in the foreground.
        UnsubmittedLogEntry.unregisterStatusChangeHandler(onLogStatusChanged);

    }

    @Override
    protected void onResume() {
        super.onResume();
        MyNotifier.getInstance(this).onErrorAcknowledged();
        // The list is refreshed before the handler is registered, so it starts out current and
        // later changes arrive through the handler. autoUpdate then posts or updates the
        // notification to match the entries that were just loaded.
        refreshAll();
        UnsubmittedLogEntry.registerStatusChangeHandler(onLogStatusChanged);
        MyNotifier.getInstance(this).onErrorAcknowledged();
        MyNotifier.getInstance(this).autoUpdate();
    }

    /**
     * Reloads every entry and pushes it into the adapter. The adapter is created the first time
     * and reused afterwards. invalidateOptionsMenu makes the options menu get rebuilt.
     */
    private void refreshAll() {
        entries = UnsubmittedLogEntry.getAll(this);

        LogEntryRecyclerViewAdapter adapter = (LogEntryRecyclerViewAdapter) logEntriesView.getAdapter();
        if (adapter == null) {
            adapter = new LogEntryRecyclerViewAdapter(new ArrayList<>());
            logEntriesView.setAdapter(adapter);
        }
        // The adapter's own list is emptied and refilled in place, because the adapter reads rows
        // from that same list object. notifyDataSetChanged then rebinds every visible row.
        adapter.logs.clear();
        adapter.logs.addAll(entries);
        adapter.notifyDataSetChanged();

        invalidateOptionsMenu();

        if (entries.size() == 0) {
            logEntriesView.setVisibility(View.GONE);
            howToUseView.setVisibility(View.VISIBLE);
        } else {
            logEntriesView.setVisibility(View.VISIBLE);
            howToUseView.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onBindViewHolder, possibly once for each bound row. The synchronized
     * check-and-set lets only the first caller go on to enqueue the PropSyncWorker, with
     * refreshAll as its callback.
     */
    private void someCacheNamesAreMissing() {
        synchronized (this) {
            if (namesStartedLoading) return;
            namesStartedLoading = true;
        }
        PropSyncWorker.enqueueMyself(this, this::refreshAll);
    }

    /**
     * Binds one row per entry. The list passed to the constructor is kept as is and later filled
     * directly by refreshAll.
     */
    private class LogEntryRecyclerViewAdapter extends RecyclerView.Adapter<LogEntryRecyclerViewAdapter.ViewHolder> {
        private final ArrayList<UnsubmittedLogEntry> logs;

        public LogEntryRecyclerViewAdapter(ArrayList<UnsubmittedLogEntry> originalItems) {
            this.logs = originalItems;
        }

        @Override
        public LogEntryRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_log_entry, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // The entry is stored in the holder so that the click listener opens whichever entry
            // the row shows now, not the one it showed when it was created.
            holder.log = logs.get(position);
            UnsubmittedLogEntry log = holder.log;
            // A log type outside the TYPE_ constants gets the comment icon and an empty label.
            switch (log.getLogType()) {
                case UnsubmittedLogEntry.TYPE_FOUND_IT:
                    holder.icon.setImageDrawable(iconFoundIt);
                    holder.logStatus.setText(R.string.generic__log_type__found_it);
                    break;
                case UnsubmittedLogEntry.TYPE_DIDNT_FIND_IT:
                    holder.icon.setImageDrawable(iconDidntFindIt);
                    holder.logStatus.setText(R.string.generic__log_type__didnt_find_it);
                    break;
                case UnsubmittedLogEntry.TYPE_COMMENT:
                    holder.icon.setImageDrawable(iconComment);
                    holder.logStatus.setText(R.string.generic__log_type__comment);
                    break;
                case UnsubmittedLogEntry.TYPE_WILL_ATTEND:
                    holder.icon.setImageDrawable(iconComment);
                    holder.logStatus.setText(R.string.generic__log_type__will_attend);
                    break;
                case UnsubmittedLogEntry.TYPE_ATTENDED:
                    holder.icon.setImageDrawable(iconComment);
                    holder.logStatus.setText(R.string.generic__log_type__attended);
                    break;
                default:
                    holder.icon.setImageDrawable(iconComment);
                    holder.logStatus.setText("");
            }

            // An entry with no cache code shows a fixed "Geocache" label in both fields. When the
            // synced name is missing, the code stands in for the name and a background name sync
            // is requested.
            if (log.getCacheCode() != null) {
                holder.cacheCode.setText(log.getCacheCode());
                String name = log.getSyncedPropName();
                if (name != null) {
                    holder.cacheName.setText(name);
                } else {
                    holder.cacheName.setText(log.getCacheCode());
                    someCacheNamesAreMissing();
                }
            } else {
                holder.cacheCode.setText("Geocache");
                holder.cacheName.setText("Geocache");
            }

            // A timestamp that cannot be parsed gives an empty label rather than leaving the text
            // from a recycled row.
            String when = getTimeString(log.getDatetime());
            if (when != null) {
                holder.when.setText(when);
            } else {
                holder.when.setText("");
            }

            // An entry with a non-empty error message shows only that error and hides the status,
            // author and comment row. Each branch sets visibility both ways, because recycled rows
            // keep their earlier state.
            if (log.getErrorMessage().length() == 0) {
                holder.error.setVisibility(View.GONE);
                holder.commentRow.setVisibility(View.VISIBLE);
                // Any status other than draft, queued, sending and deleted on an entry without an
                // error throws.
                switch (log.getStatus()) {
                    case UnsubmittedLogEntry.STATUS_DRAFT:
                        holder.status.setVisibility(View.GONE);
                        break;
                    case UnsubmittedLogEntry.STATUS_QUEUED:
                        holder.status.setVisibility(View.VISIBLE);
                        holder.status.setText(R.string.log_manager__item__status__QUEUED_for_sending__text);
                        break;
                    case UnsubmittedLogEntry.STATUS_SENDING:
                        holder.status.setVisibility(View.VISIBLE);
                        holder.status.setText(R.string.log_manager__item__status__currently_SENDING__text);
                        break;
                    case UnsubmittedLogEntry.STATUS_DELETED:
                        holder.status.setVisibility(View.VISIBLE);
                        holder.status.setText(R.string.log_manager__item__status__after_its_SENT_and_DELETED_from_db__text);
                        break;
                    default:
                        throw new RuntimeException();
                }
                // The author is the profile's name. It is left empty when the entry has no profile
                // uuid, when that profile no longer exists, or when the profile has no name.
                if (log.getProfileUuid() != null) {
                    try {
                        Profile profile = Profile.getInstance(LogManagerActivity.this, log.getProfileUuid());
                        String name = profile.getNameOrNull();
                        if (name != null) {
                            holder.author.setText(name);
                        } else {
                            holder.author.setText("");
                        }
                    } catch (Profile.DoesNotExist e) {
                        holder.author.setText("");
                    }
                } else {
                    holder.author.setText("");
                }

                holder.comment.setText(log.getComment());

                // An empty comment is replaced by a placeholder text, so the row never shows a
                // blank comment area.
                if (log.getComment().length() == 0) {
                    holder.comment.setText(R.string.log_manager__item__replacement_for_nonexistent_comment_when_displaying_readonly_logentry__text);
                }
            } else {
                holder.commentRow.setVisibility(View.GONE);
                holder.error.setText(log.getErrorMessage());
                holder.error.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return logs.size();
        }

        /**
         * Looks up the child views once per row view. The log field is reassigned on every bind.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView icon;
            private final TextView cacheCode;
            private final TextView cacheName;
            private final View commentRow;
            private final TextView status;
            private final TextView author;
            private final TextView comment;
            private final TextView error;
            private final TextView logStatus;
            private final TextView when;
            private UnsubmittedLogEntry log;

            private ViewHolder(View itemView) {
                super(itemView);
                this.icon = itemView.findViewById(R.id.icon);
                this.cacheCode = itemView.findViewById(R.id.cache_code);
                this.logStatus = itemView.findViewById(R.id.log_status);
                this.when = itemView.findViewById(R.id.when);
                this.cacheName = itemView.findViewById(R.id.cache_name);
                this.commentRow = itemView.findViewById(R.id.comment_row);
                this.status = itemView.findViewById(R.id.status);
                this.author = itemView.findViewById(R.id.author);
                this.comment = itemView.findViewById(R.id.comment);
                this.error = itemView.findViewById(R.id.error_message);

                // The entry is read from the holder at click time and sent to LogEditorActivity
                // under a fixed extra key, by its luid.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(LogManagerActivity.this, LogEditorActivity.class);
                        String luid = ViewHolder.this.log.getLuid();
                        intent.putExtra("net.tornerel.roadrunner.unsubmitted_log_luid", luid);
                        LogManagerActivity.this.startActivity(intent);
                    }
                });
            }
        }
    }
}
