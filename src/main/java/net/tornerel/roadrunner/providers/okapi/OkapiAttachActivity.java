/*
 * Drives OKAPI OAuth for one provider over several screen lifetimes. It takes the provider class
 * name, a JSON state and a PendingIntent from the starting intent or, after recreation, from the
 * saved bundle. The login button runs the request-token step and opens the authorise page in the
 * browser. The browser's callback comes back through onNewIntent with the verifier. That runs the
 * access-token step and sends the state text back through the PendingIntent. Network steps run on
 * a plain thread through runStep, which swaps the login row for a progress row and restores it on
 * a UserFacingError.
 */
package net.tornerel.roadrunner.providers.okapi;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import net.tornerel.roadrunner.databinding.ActivityOkapiAttachBinding;
import net.tornerel.roadrunner.providers.ProviderDoesNotExist;
import net.tornerel.roadrunner.providers.ServiceProvider;
import net.tornerel.roadrunner.shared.Extras;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links an OKAPI site by OAuth: request token, authorisation in the browser, which calls back
 * into this activity (see the manifest), then the access token. The state goes back through
 * EXTRA_PENDING_RESULT.
 */
public class OkapiAttachActivity extends AppCompatActivity {
    private static final String TAG = OkapiAttachActivity.class.getSimpleName();

    /**
     * Passed as the OAuth callback, so after authorisation the browser reopens this activity with
     * the verifier in the query.
     */
    static final String CALLBACK = "net.tornerel.roadrunner://okapi-attach";

    private ActivityOkapiAttachBinding binding;
    private OkapiServiceProvider provider;
    private PendingIntent pendingResult;
    /**
     * Handed to each provider step; its text is what goes back as the result and what is saved
     * across recreation.
     */
    private JSONObject state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityOkapiAttachBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.myToolbar);

        // Recreated while the browser was open: the state comes from the saved bundle.
        final Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        try {
            // The named provider must be an OkapiServiceProvider; this cast is not guarded.
            provider = (OkapiServiceProvider) ServiceProvider.getInstance(this, source.getString(Extras.EXTRA_PROVIDER_PACKAGE));
            state = new JSONObject(source.getString(Extras.EXTRA_PROVIDER_STATE));
        } catch (ProviderDoesNotExist | JSONException e) {
            Log.e(TAG, "Cannot attach", e);
            finish();
            return;
        }
        pendingResult = source.getParcelable(Extras.EXTRA_PENDING_RESULT);

        binding.providerName.setText(provider.getName());
        // Both calls in this step reach the network, so they run off the main thread; only
        // starting the browser goes back to the UI thread.
        binding.login.setOnClickListener(view -> runStep(() -> {
            provider.getRequestToken(state, CALLBACK);
            final Uri authorizeUrl = provider.getAuthorizeUrl(state, Locale.getDefault().getLanguage());
            runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, authorizeUrl)));
        }));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same three values that onCreate reads, so a recreated activity can take up the
        // flow where it stopped.
        outState.putString(Extras.EXTRA_PROVIDER_PACKAGE, provider.getClass().getName());
        outState.putString(Extras.EXTRA_PROVIDER_STATE, state.toString());
        outState.putParcelable(Extras.EXTRA_PENDING_RESULT, pendingResult);
    }

    /**
     * The browser's callback, carrying oauth_verifier.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without data, such as one that is not the OAuth callback, is ignored.
        if (intent.getData() == null)
            return;
        // getQueryParameter gives null when the callback lacks the parameter, and that null is
        // passed on to getAccessToken.
        final String verifier = intent.getData().getQueryParameter("oauth_verifier");
        runStep(() -> {
            provider.getAccessToken(state, verifier);
            // The state travels as JSON text under EXTRA_PROVIDER_STATE, the extra whose presence
            // marks success for the receiver.
            runOnUiThread(() -> sendResult(new Intent().putExtra(Extras.EXTRA_PROVIDER_STATE, state.toString())));
        });
    }

    @Override
    public void onBackPressed() {
        // Back sends an intent with no state extra, which the receiver reads as cancelled; the
        // result code is RESULT_OK either way.
        sendResult(new Intent());
    }

    private void sendResult(final Intent result) {
        try {
            pendingResult.send(this, RESULT_OK, result);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "Nobody waits for the result any more", e);
        }
        // The activity finishes even when the PendingIntent was cancelled.
        finish();
    }

    private interface Step {
        void run() throws OkapiServiceProvider.UserFacingError;
    }

    /**
     * Runs a step that talks to OKAPI off the main thread, with the progress row showing.
     */
    private void runStep(final Step step) {
        binding.loginRow.setVisibility(View.GONE);
        binding.progressRow.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                step.run();
            } catch (OkapiServiceProvider.UserFacingError e) {
                runOnUiThread(() -> {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    binding.progressRow.setVisibility(View.GONE);
                    binding.loginRow.setVisibility(View.VISIBLE);
                });
            }
        }).start();
    }
}
