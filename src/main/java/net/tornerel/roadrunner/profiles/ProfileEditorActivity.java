/*
 * Lets the user choose which service providers are attached to one profile, whose UUID comes in
 * the starting intent. On every resume it rebuilds one checkbox per known provider, ticked when
 * the profile holds state for that provider. Ticking opens StateSaverWrapperActivity with the
 * profile UUID and the provider's class name. Unticking asks for confirmation and removes the
 * state. The menu offers deletion of the whole profile.
 */
package net.tornerel.roadrunner.profiles;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import net.tornerel.roadrunner.R;
import net.tornerel.roadrunner.providers.ServiceProvider;
import net.tornerel.roadrunner.providers.StateSaverWrapperActivity;
import net.tornerel.roadrunner.shared.Impossible;
import net.tornerel.roadrunner.shared.RoadrunnerUtils;

public class ProfileEditorActivity extends AppCompatActivity {
    private static final String TAG = ProfileEditorActivity.class.getSimpleName();

    private RoadrunnerUtils utils;
    private MaterialToolbar myToolbar;

    private Profile profile;

    /**
     * The checkbox carries its provider as a tag, and the click listener reads the provider back
     * from the clicked view.
     */
    private View inflateProviderView(final ServiceProvider provider, final Boolean is_authorized) {
        final View view = getLayoutInflater().inflate(R.layout.item_service_provider, null);
        final CheckBox checkbox = view.findViewById(R.id.checkbox);
        checkbox.setTag(provider);
        checkbox.setText(provider.getName());
        checkbox.setChecked(is_authorized);
        checkbox.setOnClickListener(button -> {
            final ServiceProvider clickedProvider = (ServiceProvider) button.getTag();
            final CheckBox clickedCheckBox = (CheckBox) button;
            if (clickedCheckBox.isChecked()) {
                // The box stays disabled until onResume rebuilds the list after the other activity
                // returns, so it can't start a second launch meanwhile.
                clickedCheckBox.setEnabled(false);
                final Intent intent = new Intent(this, StateSaverWrapperActivity.class);
                intent.putExtra("net.tornerel.roadrunner.profile_uuid", profile.getUuid());
                // The class name matches the provider_package value that Profile stores and looks
                // up.
                intent.putExtra("net.tornerel.roadrunner.provider_package", clickedProvider.getClass().getName());
                startActivity(intent);
            } else {
                // Unticking asks for confirmation. "No" or cancelling ticks the box again, and "yes"
                // removes the stored state.
                utils.alertDialogBuilder()
                    .setMessage(getString(R.string.profile_editor__dialog_to_confirm_provider_removal_from_profile__message, clickedProvider.getName()))
                    .setPositiveButton(R.string.generic__yes, (dialog, which) -> {
                        try {
                            profile.deleteProviderState(clickedProvider);
                        } catch (Profile.DoesNotExist e) {
                            // DoesNotExist would only arise if the profile had been deleted; it is
                            // treated as something that can't happen here.
                            throw new Impossible();
                        }
                    })
                    .setNegativeButton(R.string.generic__no, (dialog, which) -> clickedCheckBox.setChecked(true))
                    .setOnCancelListener(dialog -> clickedCheckBox.setChecked(true))
                    .show();
            }});
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils = new RoadrunnerUtils(this);
        setContentView(R.layout.activity_profile_editor);
        myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.outline_arrow_back_24);
        myToolbar.setNavigationOnClickListener(view -> onBackPressed());

        final String profile_uuid = getIntent().getStringExtra("net.tornerel.roadrunner.profile_uuid");
        try {
            // A null or unknown UUID is logged and the screen is closed.
            profile = Profile.getInstance(this, profile_uuid);
        } catch (Profile.DoesNotExist e) {
            Log.e(TAG, "Profile does not exist", e);
            finish();
        }
    }

    private void showDeleteProfileDialog() {
        utils.alertDialogBuilder()
                .setMessage(getString(R.string.profile_editor__dialog_to_confirm_profile_deletion__message, profile.getName(this)))
                .setPositiveButton(R.string.generic__ok, (dialog, which) -> {
                    // delete removes both the rows and the cached object, and then the editor
                    // closes.
                    profile.delete();
                    finish();
                })
                .setNegativeButton(R.string.generic__cancel, (dialog, which) -> {})
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title and the list are rebuilt on every resume, so changes made in the provider
        // activity show up.
        myToolbar.setTitle(profile.getName(this));
        final LinearLayout sites_box = findViewById(R.id.profile_editor_sites);
        // The old rows are removed so that each resume rebuilds the list instead of appending to
        // it.
        sites_box.removeAllViews();
        for (ServiceProvider provider : ServiceProvider.getAll(this)) {
            final Boolean is_authorized = profile.getProviderState(provider) != null;
            sites_box.addView(inflateProviderView(provider, is_authorized));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_editor_menu, menu);
        utils.fixMenuIcons(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any item other than profile deletion goes to the default handling.
        if (menuItem.getItemId() != R.id.menuitem_delete_profile)
            return super.onOptionsItemSelected(menuItem);
        showDeleteProfileDialog();
        return true;
    }
}
