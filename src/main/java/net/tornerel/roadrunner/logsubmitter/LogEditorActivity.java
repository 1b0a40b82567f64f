/*
 * Shows one unsubmitted geocache log entry, named by the luid extra, in a form and lets the user
 * edit, delete, submit or leave it as a draft. Every widget listener passes its change straight to
 * the entry's setters, and updateUi copies the entry's whole state back into the views after
 * changes and on resume. Submitting needs a provider that can send the entry, a chosen profile,
 * and that profile's state for the provider, and each missing piece stops the submit with a
 * dialog. Only draft entries are editable, so onCreate pulls a queued entry back to draft first.
 */
package net.tornerel.roadrunner.logsubmitter;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import net.tornerel.roadrunner.R;
import net.tornerel.roadrunner.profiles.Profile;
import net.tornerel.roadrunner.profiles.ProfileEditorActivity;
import net.tornerel.roadrunner.profiles.ProfileManagerActivity;
import net.tornerel.roadrunner.providers.ProviderDoesNotExist;
import net.tornerel.roadrunner.providers.ServiceProvider;
import net.tornerel.roadrunner.providers.StateSaverWrapperActivity;
import net.tornerel.roadrunner.shared.ISO8601;
import net.tornerel.roadrunner.shared.Impossible;
import net.tornerel.roadrunner.shared.PropSyncWorker;
import net.tornerel.roadrunner.shared.RoadrunnerUtils;

/**
 * The logentry field is set in onCreate and read by every listener, menu callback and dialog
 * callback, so onCreate must have set it before any of them can run.
 */
public class LogEditorActivity extends AppCompatActivity
{
	/**
	 * Creates a fresh entry, fills in the cache code and the last used profile, then opens this
	 * activity on it, so the editor always starts from a stored entry rather than an empty form.
	 */
	public static void createNewEntryAndStartEditingIt(Context ctx, String geocacheCode)
	{
		// The code is stored upper-cased, so "op12ab" becomes "OP12AB" before any provider sees
		// it.
		geocacheCode = geocacheCode.toUpperCase();

		final UnsubmittedLogEntry newlogentry = UnsubmittedLogEntry.create(ctx);
		newlogentry.setCacheCode(geocacheCode);

		try
		{
			// If no profile was used before, the entry keeps no profile, and onSubmit later
			// reports the empty author field.
			final Profile defaultProfile = Profile.getLastUsed(ctx);
			newlogentry.setProfileUuid(defaultProfile.getUuid());
		}
		catch (final Profile.DoesNotExist ignored)
		{
			// there is no "last used" profile
		}

		Log.d(TAG, "Opening LogEntryEditorActivity with " + newlogentry.toString());

		final Intent intent = new Intent(ctx, LogEditorActivity.class);
		// The extra key must match the one onCreate reads, or onCreate finds no entry and closes
		// at once.
		intent.putExtra("net.tornerel.roadrunner.unsubmitted_log_luid", newlogentry.getLuid());
		ctx.startActivity(intent);
	}

	/**
	 * Deletion happens only after the user confirms; cancelling leaves the entry untouched.
	 */
	private void onDelete()
	{
		utils.alertDialogBuilder()
				.setMessage(R.string.log_editor__dialog_to_confirm_log_entry_deletion__message)
				.setPositiveButton(R.string.log_editor__dialog_to_confirm_log_entry_deletion__confirm_button__text, (dialog, which) -> {
					logentry.delete();
					// The notifier is refreshed after the delete so it no longer counts this
					// entry, and the editor then closes because its entry is gone.
					MyNotifier.getInstance(this).autoUpdate();
					this.finish();
				})
				.setNegativeButton(R.string.generic__cancel, (dialog, which) -> {})
				.show();
	}

	@Override
	public void onBackPressed()
	{
		// Leaving with back always runs the draft step first, so the user sees the saved toast
		// whenever there were unconfirmed edits.
		onSaveDraft();
		super.onBackPressed();
	}

	/**
	 * Edits are already handed to the entry's setters as they happen, so this only tells the user
	 * and clears the semi-dirty flag; with no pending edits it does nothing.
	 */
	private void onSaveDraft()
	{
		if (logentry.isSemiDirty())
		{
			Toast.makeText(this, R.string.log_editor__reaffirm_the_user_that_log_is_saved__message, Toast.LENGTH_LONG).show();
			try
			{
				// Clearing the flag also turns the save-draft menu item off again, because
				// onPrepareOptionsMenu enables it only while the entry is semi-dirty.
				logentry.clearSemiDirty();
			}
			catch (UnsubmittedLogEntry.InvalidState e)
			{
				Log.e(TAG, "Couldn't change semi-dirty status", e);
			}
		}
	}


	/**
	 * Checks run in a fixed order: a provider that can send the entry, then the author profile,
	 * then the profile's stored state for that provider. Only when all three exist is the entry
	 * queued and the editor closed.
	 */
	private void onSubmit()
	{
		ServiceProvider provider;
		try
		{
			provider = ServiceProvider.getInstanceWhichCanSend(this, logentry);
		}
		catch (ProviderDoesNotExist providerDoesntExist)
		{
			utils.alertDialogBuilder()
					.setMessage(R.string.shared_errors__when_no_providers_can_send_log_entry__text)
					.setPositiveButton(R.string.generic__ok, (dialog, id) -> {})
					.show();
			return;
		}

		Profile author;
		try
		{
			author = Profile.getInstance(this, logentry.getProfileUuid());
		}
		catch (Profile.DoesNotExist profileDoesntExist)
		{
			// The error is set on the author field as well as shown in a dialog, so it stays
			// visible after the dialog closes; changeAuthor clears it.
			authorTextViewLayout.setErrorEnabled(true);
			authorTextViewLayout.setError(getResources().getText(R.string.shared_errors__when_trying_send_log_entry_with_no_profile_selected__text));
			utils.alertDialogBuilder()
					.setMessage(R.string.shared_errors__when_trying_send_log_entry_with_no_profile_selected__text)
					.setPositiveButton(R.string.generic__ok, (dialog, id) -> {})
					.show();
			return;
		}

		// A profile with no state for this provider cannot send yet, so the user is offered to
		// attach the provider and the entry stays a draft; they must submit again afterwards.
		if (author.getProviderState(provider) == null)
		{
			attachProvider(author, provider);
			return;
		}

		try
		{
			// The status changes to queued before the worker is enqueued, so the worker finds the
			// entry waiting when it runs.
			logentry.setStatus(UnsubmittedLogEntry.STATUS_QUEUED);
			MyNotifier.getInstance(this).onLogQueued();
			LogSubmitterWorker.enqueueMyself(this);
		}
		catch (UnsubmittedLogEntry.InvalidState invalidState)
		{
			Log.e(TAG, "Could not enqueue log entry", invalidState);
		}
		// The editor closes even when queuing failed; the failure only reaches the log.
		finish();
	}

	/**
	 * Opens the cache page on the site of the provider that would send the entry. The menu item is
	 * disabled when there is no such provider, so the catch only covers a click that slips
	 * through.
	 */
	private void launchCacheInOpencaching()
	{
		final ServiceProvider provider;
		try
		{
			provider = ServiceProvider.getInstanceWhichCanSend(this, logentry);
		}
		catch (ProviderDoesNotExist providerDoesntExist)
		{
			Log.e(TAG, "This menu item should have been disabled. Ignoring click.");
			return;
		}

		final Uri cacheuri = provider.getCacheUriForCode(logentry.getCacheCode());
		if (!openUriInBrowser(cacheuri))
		{
			Log.e(TAG, "Failed to open the link in opencaching site.");
			Toast.makeText(this, R.string.generic__something_went_wrong, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns false only when no browser activity can be started, letting the caller show its own
	 * error toast.
	 */
	private boolean openUriInBrowser(final Uri uri)
	{
		// The browser is picked by category selector, and it views the URI.
		final Intent selectbrowser = new Intent(Intent.ACTION_VIEW, uri);
		selectbrowser.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER));
		try
		{
			startActivity(selectbrowser);
		}
		catch (final ActivityNotFoundException e)
		{
			return false;
		}
		return true;
	}

	@SuppressWarnings("unused")
	private boolean viewUriWithInstalledAppExceptCurrentApp(final Uri uri)
	{
		final Intent intentForUriToOpen = new Intent();
		intentForUriToOpen.setAction(Intent.ACTION_VIEW);
		intentForUriToOpen.setData(uri);

		// check which installed apps are registered to handle the URI
		final List<ResolveInfo> targets = getPackageManager().queryIntentActivities(intentForUriToOpen, 0);

		// build an intent for each target separately
		final ArrayList<Intent> launchIntentsForEachTarget = new ArrayList<>();
		for (final ResolveInfo ri : targets)
		{
			final String targetPackage = ri.activityInfo.packageName;

			// exclude this app itself as a possible recipient
			if ("net.tornerel.roadrunner".equals(targetPackage))
				continue;

			final Intent targetLaunchIntent = new Intent(Intent.ACTION_VIEW);
			targetLaunchIntent.setData(uri);
			targetLaunchIntent.setPackage(targetPackage);
			launchIntentsForEachTarget.add(targetLaunchIntent);
		}

		// if no apps can handle the URI, return immediately so that the caller can handle the situation
		if (launchIntentsForEachTarget.size() == 0)
			return false;

		// create a selector intent
		final Intent selectIntent = launchIntentsForEachTarget.remove(0);
		final Intent selectorIntent = Intent.createChooser(selectIntent, getText(R.string.generic__open_in));
		final Parcelable otherLaunchIntents[] = launchIntentsForEachTarget.toArray(new Parcelable[0]);
		selectorIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, otherLaunchIntents);

		startActivity (selectorIntent);
		return true;
	}

	/**
	 * Builds a GeoKrety movement link prefilled from the entry and opens it. Each group of
	 * parameters is optional: cache code, date and time, and username are added only when
	 * available.
	 */
	private void launchGeokrety()
	{
		final Uri.Builder link = new Uri.Builder();

		link.scheme("http")
				.authority("geokrety.org")
				.appendPath("ruchy.php");

		if (logentry.getCacheCode() != null)
		{
			// The same code goes into both the wpt and waypoint parameters.
			link.appendQueryParameter("wpt", logentry.getCacheCode());
			link.appendQueryParameter("waypoint", logentry.getCacheCode());
		}

		try
		{
			// An entry at 09:05 local time gives godzina=09 and minuta=05; the date uses a fixed
			// pattern in the US locale so digits stay ASCII whatever the device language.
			final Date date = ISO8601.toCalendar(logentry.getDatetime()).getTime();

			final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			link.appendQueryParameter("data", dateFormat.format(date));

			final SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.US);
			link.appendQueryParameter("godzina", hourFormat.format(date));

			final SimpleDateFormat minuteFormat = new SimpleDateFormat("mm", Locale.US);
			link.appendQueryParameter("minuta", minuteFormat.format(date));

			// The raw stored datetime is sent as well, but only when parsing succeeded, since a
			// ParseException skips all four date parameters together.
			final String isoStyle = logentry.getDatetime();
			link.appendQueryParameter("iso_datetime", isoStyle);
		}
		catch (ParseException ignored) {}

		try
		{
			if (logentry.getProfileUuid() != null)
			{
				final Profile p = Profile.getInstance(this, logentry.getProfileUuid());

				// A profile without a name adds no username parameter; a profile that no longer
				// exists is skipped silently.
				final String username = p.getNameOrNull();
				if (username != null)
					link.appendQueryParameter("username", username);
			}
		}
		catch (final Profile.DoesNotExist ignored) {}

		startActivity(new Intent(Intent.ACTION_VIEW, link.build()));
	}

	/**
	 * Request code for the provider attachment activity started by attachProvider.
	 */
	protected static final int REQUEST_ATTACH_PROVIDER = 1;

	/**
	 * Asks before starting the attachment activity for the given profile and provider; declining
	 * does nothing, and onSubmit has already returned, so the entry stays a draft.
	 */
	protected void attachProvider(final Profile profile, final ServiceProvider provider)
	{
		utils.alertDialogBuilder()
				.setTitle(R.string.log_editor__dialog_to_confirm_attaching_missing_site_to_profile__title)
				.setMessage(getString(R.string.log_editor__dialog_to_confirm_attaching_missing_site_to_profile__message, profile.getName(this), provider.getName()))
				.setPositiveButton("OK", (dialog, id) -> {
					final Intent i = new Intent(LogEditorActivity.this, StateSaverWrapperActivity.class);
					i.putExtra("net.tornerel.roadrunner.profile_uuid", profile.getUuid());
					// The provider is named by its class name, so the receiving activity must
					// resolve providers by that same string.
					i.putExtra("net.tornerel.roadrunner.provider_package", provider.getClass().getName());
					startActivityForResult(i, REQUEST_ATTACH_PROVIDER);
				})
				.setNegativeButton(R.string.generic__cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int id)
					{
					}
				})
				.show();
	}


	private UnsubmittedLogEntry logentry;
	private AutoCompleteTextView authorTextView;
	private TextInputLayout authorTextViewLayout;
	private MaterialToolbar myToolbar;
	private RoadrunnerUtils utils;

	/**
	 * Writes every comment change to the entry; if the entry refuses the change, the editor closes
	 * instead of showing text that was not stored.
	 */
	private final TextWatcher onCommentChanged = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
		{
		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
		{
		}

		@Override
		public void afterTextChanged(final Editable s)
		{
			try
			{
				logentry.setComment(s.toString());
			}
			catch (UnsubmittedLogEntry.InvalidState invalidState)
			{
				Log.e(TAG, "Couldn't change comment", invalidState);
				finish();
			}
		}
	};

	/**
	 * Replaces only year, month and day, keeping the time of day already stored. If the stored
	 * value does not parse, the current moment serves as the base.
	 */
	private final DatePickerDialog.OnDateSetListener onDateChanged = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth)
		{
			Calendar c = Calendar.getInstance();
			try
			{
				c = ISO8601.toCalendar(logentry.getDatetime());
			}
			catch (final ParseException ex)
			{
				Log.e(TAG, "Date parse error", ex);
			}
			// DatePicker months are zero-based like Calendar months, so the month value goes in
			// unchanged.
			c.set(year, monthOfYear, dayOfMonth);
			try
			{
				logentry.setDatetime(ISO8601.fromCalendar(c));
				updateUi();
			}
			catch (UnsubmittedLogEntry.InvalidState invalidState)
			{
				Log.e(TAG, "Couldn't change datetime", invalidState);
				finish();
			}
		}
	};

	private static final String TAG = "LogEditorActivity";

	/**
	 * True while a title lookup started by updateUi is pending, so repeated updateUi calls enqueue
	 * only one lookup.
	 */
	private Boolean titleIsLoading = false;

	/**
	 * Mirrors onCommentChanged for the password field, with the same close-on-failure rule.
	 */
	private final TextWatcher onPasswordChanged = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
		{
		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
		{
		}

		@Override
		public void afterTextChanged(final Editable s)
		{
			try
			{
				logentry.setPassword(s.toString());
			}
			catch (UnsubmittedLogEntry.InvalidState invalidState)
			{
				Log.e(TAG, "Couldn't change password", invalidState);
				finish();
			}
		}
	};

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_DATE = 0;
	private static final int DIALOG_TIME = 1;

	/**
	 * Replaces only hour and minute and keeps the stored date; seconds keep whatever the stored
	 * value had, or the current seconds if parsing failed.
	 */
	private final TimePickerDialog.OnTimeSetListener onTimeChanged = new TimePickerDialog.OnTimeSetListener()
	{
		@Override
		public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute)
		{
			Calendar c = Calendar.getInstance();
			try
			{
				c = ISO8601.toCalendar(logentry.getDatetime());
			}
			catch (ParseException e)
			{
				Log.e(TAG, "Date parse error", e);
			}
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minute);
			try
			{
				logentry.setDatetime(ISO8601.fromCalendar(c));
				updateUi();
			}
			catch (UnsubmittedLogEntry.InvalidState invalidState)
			{
				Log.e(TAG, "Couldn't change datetime", invalidState);
				finish();
			}
		}

	};

	/**
	 * Lists all profiles in the author dialog; tapping one makes it the entry's author and the
	 * last used profile, then closes the dialog.
	 */
	private class ProfileSelectorRecyclerViewAdapter
			extends RecyclerView.Adapter<ProfileSelectorRecyclerViewAdapter.ViewHolder>
	{
		private AlertDialog parentDialog;
		/**
		 * A new adapter is built for each dialog, so this flag guards a single dialog against a
		 * second tap during the delayed dismiss.
		 */
		private boolean parentDialogIsBeingDismissed = false;

		public void setParentDialog(AlertDialog parentDialog)
		{
			this.parentDialog = parentDialog;
		}

		private class ViewHolder extends RecyclerView.ViewHolder
		{
			private Profile profile;
			private final TextView profileName;

			private ViewHolder(View view)
			{
				super(view);
				this.profileName = view.findViewById(R.id.profile_name);

				view.setOnClickListener(v -> {
					// Without this check a quick second tap within the 150 ms delay could pick
					// another profile and post a second dismiss.
					if (parentDialogIsBeingDismissed) return;
					parentDialogIsBeingDismissed = true;

					logentry.setProfileUuid(profile.getUuid());
					profile.setAsLastUsed();
					// The author field is refreshed at once, and the dialog closes 150 ms later so
					// the tap feedback on the row stays visible briefly.
					updateUi();

					if (parentDialog != null)
					{
						new Handler().postDelayed(() -> {
							parentDialog.dismiss();
						}, 150);
					}
				});
			}
		}

		private final List<Profile> profiles;

		public ProfileSelectorRecyclerViewAdapter()
		{
			// The profile list is read once when the dialog opens and is not refreshed while it is
			// shown.
			profiles = Profile.getAll(LogEditorActivity.this);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_selector, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position)
		{
			final Profile profile = profiles.get(position);
			holder.profile = profile;
			// Rows are reused by the RecyclerView, so the holder's profile is reassigned on each
			// bind and the click handler always uses the row's current profile.
			holder.profileName.setText(profile.getName(LogEditorActivity.this));
		}

		@Override
		public int getItemCount()
		{
			return profiles.size();
		}
	}

	/**
	 * Builds and shows the profile selection dialog. It offers picking an existing profile,
	 * opening the profile manager, or creating a new profile, which is then edited in the profile
	 * editor.
	 */
	private void changeAuthor()
	{
		// Any earlier "no profile selected" error is cleared as soon as the user starts choosing.
		authorTextViewLayout.setError(null);

		final MaterialAlertDialogBuilder builder = utils.alertDialogBuilder();

		LayoutInflater inflater = LayoutInflater.from(builder.getContext());
		View v = inflater.inflate(R.layout.dialog_select_profile, null);
		builder.setView(v);

		RecyclerView profileList = v.findViewById(R.id.existing_profile_list_view);
		final ProfileSelectorRecyclerViewAdapter adapter = new ProfileSelectorRecyclerViewAdapter();
		profileList.setAdapter(adapter);

		final AlertDialog dialog = builder
				.setNegativeButton(R.string.generic__cancel, (dialogInterface, i) -> {})
				.setNeutralButton(R.string.log_editor__profile_selector__dialog__manage_profiles_button__text,
						(dialogInterface, i) -> startActivity(new Intent(this, ProfileManagerActivity.class)))
				.create();

		// Width and height are set on the created dialog before show, so it opens full width
		// instead of at the default dialog width.
		WindowManager.LayoutParams wm = dialog.getWindow().getAttributes();
		wm.width = WindowManager.LayoutParams.MATCH_PARENT;
		wm.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(wm);

		// The adapter gets the dialog only after create, since its rows need a dialog to dismiss.
		adapter.setParentDialog(dialog);

		final View addNewProfileButton = v.findViewById(R.id.add_new_profile_view);
		addNewProfileButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v2)
			{
				// Create a new profile, make it active and open it in the profile editor.
				final Profile newProfile = Profile.create(LogEditorActivity.this);
				// The new profile becomes the author right away, before the user has filled it in
				// the editor.
				logentry.setProfileUuid(newProfile.getUuid());

				final Intent i = new Intent(Intent.ACTION_EDIT, null, LogEditorActivity.this, ProfileEditorActivity.class);
				i.putExtra("net.tornerel.roadrunner.profile_uuid", newProfile.getUuid());
				startActivity(i);

				updateUi();
				dialog.dismiss();
			}
		});

		// The add-new-profile row appears only when fewer than two profiles exist; with two or
		// more, new profiles are reached through the manage button.
		if (adapter.profiles.size() >= 2)
		{
			addNewProfileButton.setVisibility(View.GONE);
		}

		dialog.show();
	}

	/**
	 * Builds the date or time picker starting from the entry's stored datetime, or from now if it
	 * does not parse. The activity's managed-dialog mechanism calls this once per id and reuses
	 * the result on later showDialog calls.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Calendar c;
		try
		{
			c = ISO8601.toCalendar(logentry.getDatetime());
		}
		catch (final ParseException ex)
		{
			Log.e(TAG, "Could not parse " + logentry.getDatetime(), ex);
			c = GregorianCalendar.getInstance();
		}

		switch (id)
		{
			case DIALOG_DATE:
				return new DatePickerDialog(this, onDateChanged,
						c.get(Calendar.YEAR),
						c.get(Calendar.MONTH),
						c.get(Calendar.DATE));
			case DIALOG_TIME:
				return new TimePickerDialog(this, onTimeChanged,
						c.get(Calendar.HOUR_OF_DAY),
						c.get(Calendar.MINUTE),
						true);
		}
		// Any other id yields no dialog.
		return null;
	}

	/**
	 * Loads the entry named by the intent extra, makes sure it is a draft, fills the form, and
	 * attaches one listener per widget, each writing to the entry.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		utils = new RoadrunnerUtils(this);
		setContentView(R.layout.activity_log_editor);

		myToolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(myToolbar);
		myToolbar.setNavigationIcon(R.drawable.outline_arrow_back_24);
		myToolbar.setNavigationOnClickListener(view -> onBackPressed());

		authorTextView = findViewById(R.id.logentry_author);
		authorTextViewLayout = findViewById(R.id.logentry_author_wrapper);

		final Intent intent = getIntent();
		final String luid = intent.getStringExtra("net.tornerel.roadrunner.unsubmitted_log_luid");
		Log.d(TAG, "Loading log entry " + luid);

		// An unknown luid gives null here; the activity then closes at once and attaches no
		// listeners.
		logentry = UnsubmittedLogEntry.getInstance(this, luid);
		if (logentry == null)
		{
			Toast.makeText(this, R.string.shared_errors__when_opening_a_log_entry_which_does_not_exist__text, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// The status check and change run while holding the entry's lock, so code synchronizing on
		// the same instance cannot change the status between the check and the switch to draft.
		synchronized (logentry)
		{
			if (logentry.getStatus() == UnsubmittedLogEntry.STATUS_QUEUED)
			{
				try
				{
					// An entry scheduled for submission is pulled back to draft so that editing
					// and sending cannot overlap. The user must submit again afterwards.
					logentry.setStatus(UnsubmittedLogEntry.STATUS_DRAFT);
					Toast.makeText(this, R.string.log_editor__toast_when_changing_status_to_draft_because_user_wants_to_edit__text, Toast.LENGTH_SHORT).show();
				}
				catch (final UnsubmittedLogEntry.InvalidState invalidState)
				{
					// Changing status from queued to draft is treated as one that cannot fail, so an
					// InvalidState here is reported as Impossible.
					throw new Impossible();
				}
			}

			// Any status other than draft, after the queued case above, cannot be edited here.
			if (logentry.getStatus() != UnsubmittedLogEntry.STATUS_DRAFT)
			{
				// Show an error message and go back to whatever activity opened this.
				Toast.makeText(this, R.string.log_editor__error_when_opening_a_log_entry_which_cannot_be_edited_now__text, Toast.LENGTH_LONG).show();
				finish();
			}

		}

		// The notifier is refreshed because the status may just have moved from queued to draft.
		MyNotifier.getInstance(this).autoUpdate();
		updateUi();

		((AutoCompleteTextView) findViewById(R.id.logtype)).setOnItemClickListener((parent, view, position, id) -> {
			try
			{
				// The log type is stored as the item's position in the log_types array; updateUi
				// reads it back as an index into that array, so the two must keep the same order.
				logentry.setLogType(position);
				// Only the parts that depend on type are redrawn, such as showing or hiding the
				// rating section.
				updateSafeStuff();
			}
			catch (UnsubmittedLogEntry.InvalidState invalidState)
			{
				Log.e(TAG, "Couldn't change type", invalidState);
				finish();
			}
		});

		((EditText) findViewById(R.id.comment)).addTextChangedListener(onCommentChanged);

		((EditText) findViewById(R.id.password)).addTextChangedListener(onPasswordChanged);

		final TextInputEditText dateTextView = findViewById(R.id.logentry_date);
        // The date field accepts no typing; clicking it or giving it focus opens the picker, so
        // even the first tap, which only moves focus, shows the dialog.
        dateTextView.setInputType(InputType.TYPE_NULL);
        dateTextView.setKeyListener(null);
        dateTextView.setOnClickListener(view -> showDialog(DIALOG_DATE));
        dateTextView.setOnFocusChangeListener((view, b) -> {
        	if (b)
				showDialog(DIALOG_DATE);
		});

		final TextInputEditText timeTextView = findViewById(R.id.logentry_time);
        // The time field follows the same rule as the date field.
        timeTextView.setInputType(InputType.TYPE_NULL);
        timeTextView.setKeyListener(null);
        timeTextView.setOnClickListener(view -> showDialog(DIALOG_TIME));
        timeTextView.setOnFocusChangeListener((view, b) -> {
        	if (b)
				showDialog(DIALOG_TIME);
		});


		// Both the author field and its end icon open the profile selector.
		final View.OnClickListener changeAuthorButOnClickListener = view -> changeAuthor();
		authorTextView.setOnClickListener(changeAuthorButOnClickListener);
		authorTextViewLayout.setEndIconOnClickListener(changeAuthorButOnClickListener);

		findViewById(R.id.remove_rating).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				final RatingBar rb = LogEditorActivity.this.findViewById(R.id.rating);
				// Setting zero goes through the rating listener below, which stores a rating of 0
				// and disables this button.
				rb.setRating(0);
			}
		});

		final RatingBar rb = findViewById(R.id.rating);
		rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
		{
			@Override
			public void onRatingChanged(final RatingBar ratingBar, final float rating, final boolean fromUser)
			{
				final View b = LogEditorActivity.this.findViewById(R.id.remove_rating);
				// The remove button is enabled only while a rating above zero is shown.
				b.setEnabled(rating > 0);

				try
				{
					// Fractional ratings are truncated, so a bar value of 3.5 is stored as 3.
					logentry.setRating((int) rating);
				}
				catch (UnsubmittedLogEntry.InvalidState invalidState)
				{
					Log.e(TAG, "Couldn't change rating", invalidState);
					finish();
				}
			}
		});

		findViewById(R.id.recommend).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				final CheckBox recommendCb = LogEditorActivity.this.findViewById(R.id.recommend);
				final boolean recommend = recommendCb.isChecked();
				try
				{
					logentry.setRecommend(recommend);
				}
				catch (UnsubmittedLogEntry.InvalidState invalidState)
				{
					Log.e(TAG, "Couldn't change recommend", invalidState);
					finish();
				}
			}
		});

		findViewById(R.id.needs_maintenance).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				final CheckBox needsMaintenanceCb = LogEditorActivity.this.findViewById(R.id.needs_maintenance);
				final boolean needsMaintenance = needsMaintenanceCb.isChecked();
				try
				{
					logentry.setNeedsMaintenance(needsMaintenance);
				}
				catch (UnsubmittedLogEntry.InvalidState invalidState)
				{
					Log.e(TAG, "Couldn't change needs_maintenance", invalidState);
					finish();
				}
			}
		});


	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.log_editor_menu, menu);
		utils.fixMenuIcons(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Save draft is offered only while there are unconfirmed edits.
		menu.findItem(R.id.menuitem_save_draft).setEnabled(logentry.isSemiDirty());

		final MenuItem launchOc = menu.findItem(R.id.menuitem_launch_opencaching);
		try
		{
			// The menu item carries the provider's name and is disabled when no provider can send
			// the entry; it uses the same lookup as launchCacheInOpencaching.
			final ServiceProvider provider = ServiceProvider.getInstanceWhichCanSend(this, logentry);
			launchOc.setTitle(provider.getName());
			launchOc.setEnabled(true);
		}
		catch (ProviderDoesNotExist providerDoesntExist)
		{
			launchOc.setEnabled(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Every handled item returns true; unknown items go to the superclass.
		switch (item.getItemId())
		{
			case R.id.menuitem_delete:
				onDelete();
				return true;
			case R.id.menuitem_submit:
				onSubmit();
				return true;
			case R.id.menuitem_save_draft:
				onSaveDraft();
				return true;
			case R.id.menuitem_launch_opencaching:
				launchCacheInOpencaching();
				return true;
			case R.id.menuitem_launch_geokrety:
				launchGeokrety();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The form is redrawn on resume because profiles or the entry may have changed in other
		// activities.
		updateUi();

		// Showing an entry that has an error counts as the user having seen it, so the notifier is
		// told.
		if (logentry.getErrorMessage().length() > 0)
			MyNotifier.getInstance(this).onErrorAcknowledged();
	}

	@Override
	protected void onStop()
	{
		// The notifier refresh runs when leaving, so it reflects the final status of the entry.
		MyNotifier.getInstance(this).autoUpdate();
		super.onStop();
	}

	/**
	 * Refreshes the toolbar title, the cache name and rating visibility from the entry. It returns
	 * true only when a synced cache name exists, which tells updateUi whether a lookup is still
	 * needed.
	 */
	private Boolean updateSafeStuff()
	{
		String cacheName = logentry.getCacheCode();
		// A missing or empty code falls back to the literal "Geocache" for the title.
		if (cacheName == null || cacheName.length() == 0)
			cacheName = "Geocache";

		myToolbar.setTitle(cacheName);

		final String cacheTitle = logentry.getSyncedPropName();
		final boolean hasTitle = cacheTitle != null;
		if (hasTitle)
			((TextView)findViewById(R.id.cache_name)).setText(cacheTitle);
		else
			((TextView)findViewById(R.id.cache_name)).setText(cacheName);

		// rating is shown only for "Found it" and "Attended" logs
		final boolean ratingIsAppropriateForType =
				logentry.getLogType() == UnsubmittedLogEntry.TYPE_FOUND_IT ||
						logentry.getLogType() == UnsubmittedLogEntry.TYPE_ATTENDED;
		findViewById(R.id.rating_section).setVisibility(ratingIsAppropriateForType ? View.VISIBLE : View.GONE);

		return hasTitle;
	}

	/**
	 * Copies the whole entry into the form and starts a one-time cache name lookup when the name
	 * is still unknown.
	 */
	private void updateUi()
	{
		final boolean success = updateSafeStuff();

		if (!success && !titleIsLoading)
		{
			titleIsLoading = true;
			// The Runnable redraws the name after the lookup, compares the shown text before and
			// after, and fades the name in over 800 ms only when it changed.
			PropSyncWorker.enqueueMyself(this, new Runnable() {
				@Override
				public void run()
				{
					final TextView tv = findViewById(R.id.cache_name);
					final CharSequence cacheName = tv.getText();
					updateSafeStuff();
					if (cacheName.equals(tv.getText()))
						return;

					// If the correct title has been retrieved, fade in the title
					AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
					fadeIn.setDuration(800);
					final View vcn = findViewById(R.id.cache_name);
					vcn.startAnimation(fadeIn);

					titleIsLoading = false;
				}
			});
		}

		// error message

		if (logentry.getErrorMessage().length() > 0)
		{
			final TextView etv = findViewById(R.id.error_message);
			etv.setText(logentry.getErrorMessage());
			final View ev = findViewById(R.id.error_section);
			ev.setVisibility(View.VISIBLE);
		}
		else
		{
			final View ev = findViewById(R.id.error_section);
			ev.setVisibility(View.GONE);
		}

		// author

		try
		{
			final Profile author = Profile.getInstance(this, logentry.getProfileUuid());
			authorTextView.setText(author.getName(this));
		}
		catch (Profile.DoesNotExist profileDoesntExist)
		{
			authorTextView.setText("");
			authorTextView.clearFocus();
		}


		// type

		final AutoCompleteTextView typedd = findViewById(R.id.logtype);
		final ArrayAdapter<CharSequence> typeadapter = ArrayAdapter.createFromResource(this, R.array.log_types, android.R.layout.simple_spinner_dropdown_item);
		// The stored log type indexes the log_types array directly, so it must be a valid position
		// in that array.
		typedd.setText(typeadapter.getItem(logentry.getLogType()));
		typedd.setAdapter(typeadapter);

		Calendar c;
		try
		{
			c = ISO8601.toCalendar(logentry.getDatetime());
		}
		catch (ParseException ex)
		{
			Log.e(TAG, "Could not parse date", ex);
			c = GregorianCalendar.getInstance();
		}

		final java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(this);
		final java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(this);

		((TextInputEditText) findViewById(R.id.logentry_date)).setText(android.text.format.DateFormat.format("EEEE", c)
				+ ", " + df.format(c.getTime()));


		((TextInputEditText) findViewById(R.id.logentry_time)).setText(tf.format(c.getTime()));


		((EditText) findViewById(R.id.comment)).setText(logentry.getComment());
		((EditText) findViewById(R.id.password)).setText(logentry.getPassword());
		((RatingBar) findViewById(R.id.rating)).setRating(logentry.getRating());
		// The remove button follows the stored rating, matching the rule in the rating listener.
		findViewById(R.id.remove_rating).setEnabled(logentry.getRating() > 0);

		((CheckBox) findViewById(R.id.needs_maintenance)).setChecked(logentry.getNeedsMaintenance());
		((CheckBox) findViewById(R.id.recommend)).setChecked(logentry.getRecommend());
	}
}
