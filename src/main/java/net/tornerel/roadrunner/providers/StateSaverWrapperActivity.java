package net.tornerel.roadrunner.providers;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import net.tornerel.roadrunner.profiles.Profile;
import net.tornerel.roadrunner.shared.Extras;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a provider's attach action for the profile in EXTRA_PROFILE_UUID and saves the provider
 * state that comes back, then names the profile after the site's user.
 */
public class StateSaverWrapperActivity extends AppCompatActivity {
    private static final String TAG = StateSaverWrapperActivity.class.getSimpleName();

    private ServiceProvider getProvider() throws ProviderDoesNotExist {
        return ServiceProvider.getInstance(this, getIntent().getStringExtra(Extras.EXTRA_PROVIDER_PACKAGE));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            return;  // The attach action is already running.

        // The result comes back to this instance through onNewIntent.
        final Intent resultIntent = new Intent(this, StateSaverWrapperActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent result = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
        try {
            getProvider().getProfileAttachAction(result).send();
        } catch (ProviderDoesNotExist | PendingIntent.CanceledException e) {
            Log.e(TAG, "Could not start attaching", e);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final String state = intent.getStringExtra(Extras.EXTRA_PROVIDER_STATE);
        setResult(RESULT_CANCELED);
        if (state != null) {
            try {
                final Profile profile = Profile.getInstance(this, getIntent().getStringExtra(Extras.EXTRA_PROFILE_UUID));
                profile.setProviderState(getProvider(), new JSONObject(state));
                setResult(RESULT_OK);
                // The user name comes from the site, so not on the main thread.
                new Thread(() -> {
                    try {
                        profile.autoRename();
                    } catch (Profile.DoesNotExist e) {
                        Log.w(TAG, "Profile deleted before it was renamed", e);
                    }
                }).start();
            } catch (Profile.DoesNotExist | ProviderDoesNotExist | JSONException e) {
                Log.e(TAG, "Could not save the provider state", e);
            }
        }
        finish();
    }
}
