/*
 * Receives a cache page link, creates a new unsubmitted log entry from it and opens the log editor
 * on that entry by its local id.
 */
package net.tornerel.roadrunner.providers.okapi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import net.tornerel.roadrunner.logsubmitter.LogEditorActivity;
import net.tornerel.roadrunner.logsubmitter.UnsubmittedLogEntry;
import net.tornerel.roadrunner.profiles.Profile;

public class OpencachingCatcherActivity extends AppCompatActivity {
	private static final String TAG = OpencachingCatcherActivity.class.getSimpleName();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Uri url = getIntent().getData();
		Log.d(TAG, "Catching URL: " + url.toString());

		// Null when the link has no wp parameter, and submitLogEntry then resolves the code from
		// the stored URL.
		final String wp = url.getQueryParameter("wp");

		final UnsubmittedLogEntry logentry = UnsubmittedLogEntry.create(this);
		logentry.setCacheCode(wp);
		logentry.setCacheUrl(url.toString());
		try {
			logentry.setProfileUuid(Profile.getTheOnlyOne(this)
			                               .getUuid());
		} catch (final Profile.DoesNotExist ignored) {
		}
		Log.d(TAG, "Opening LogEntryEditorActivity with " + logentry.toString());
		final Intent intent = new Intent(this, LogEditorActivity.class);
		intent.putExtra("net.tornerel.roadrunner.unsubmitted_log_luid", logentry.getLuid());
		startActivity(intent);
		// Finishing right away keeps this activity off the back stack behind the editor.
		finish();
	}
}
