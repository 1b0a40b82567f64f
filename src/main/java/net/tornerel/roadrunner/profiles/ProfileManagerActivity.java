/*
 * Lists every profile with its attached sites and lets the user open one for editing or create a
 * new one. The list is reloaded from Profile.getAll on every resume into a single RecyclerView
 * adapter. Creating a profile writes it to the database at once and then opens
 * ProfileEditorActivity for it with a request code; tapping a row opens the editor the same way.
 * When there are no profiles, the screen offers to create one and closes if the user declines. It
 * also closes when an edit returns canceled and no profile is left.
 */
package net.tornerel.roadrunner.profiles;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.tornerel.roadrunner.R;
import net.tornerel.roadrunner.providers.ServiceProvider;
import net.tornerel.roadrunner.shared.RoadrunnerUtils;

public class ProfileManagerActivity extends AppCompatActivity {
    private RoadrunnerUtils utils;
    private MaterialToolbar myToolbar;

    private RecyclerView profileEntriesView;

    /**
     * Request code for editor launches, checked in onActivityResult.
     */
    protected static final int REQUEST_PROFILE_EDIT = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_manager_menu, menu);
        utils.fixMenuIcons(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.menuitem_create_new_profile)
            return super.onOptionsItemSelected(menuItem);
        startCreatingNewProfile();
        return true;
    }

    /**
     * OK creates a profile. Cancel or dismissing the dialog closes the manager, because there is
     * nothing to list.
     */
    private void noChoicesAlert() {
        utils.alertDialogBuilder()
            .setTitle(R.string.profile_manager__dialog_when_no_profiles_yet__title)
            .setMessage(R.string.profile_manager__dialog_when_no_profiles_yet__message)
            .setPositiveButton(R.string.generic__ok, (dialog, which) -> {
                startCreatingNewProfile();
            })
            .setNegativeButton(R.string.generic__cancel, (dialog, which) -> {
                finish();
            })
            .setOnCancelListener(dialog -> {
                finish();
            })
            .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PROFILE_EDIT && resultCode == RESULT_CANCELED && Profile.getAll(this).size() == 0) {
            // Editing was canceled and no profile is left, so there is nothing to manage.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils = new RoadrunnerUtils(this);
        setContentView(R.layout.activity_profile_manager);
        myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.outline_arrow_back_24);
        myToolbar.setNavigationOnClickListener(view -> onBackPressed());
        profileEntriesView = findViewById(R.id.profile_entries_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateProfileList();  // Refresh profile list.
    }

    private void startCreatingNewProfile() {
        // The profile is stored before the editor starts, because the editor loads it by UUID and
        // would close if the UUID were missing.
        final Profile profile = Profile.create(this);
        final Intent intent = new Intent(Intent.ACTION_EDIT, null, this, ProfileEditorActivity.class);
        intent.putExtra("net.tornerel.roadrunner.profile_uuid", profile.getUuid());
        startActivityForResult(intent, REQUEST_PROFILE_EDIT);
    }

    private class ProfileEntryRecyclerViewAdapter
        extends RecyclerView.Adapter<ProfileEntryRecyclerViewAdapter.ViewHolder> {

        /**
         * Public and final so that updateProfileList can refill this same list in place.
         */
        public final ArrayList<Profile> profiles;

        /**
         * For "a", "b", "c" and ", " the result is "a, b, c". An empty collection gives an empty
         * string.
         */
        private String join(final Collection<String> list, final String delimiter) {
            // Joins the strings, separated by the delimiter.
            StringBuffer buffer = new StringBuffer();
            Iterator<String> iterator = list.iterator();
            while (iterator.hasNext()) {
                buffer.append(iterator.next());
                if (iterator.hasNext()) {
                    buffer.append(delimiter);
                }
            }
            return buffer.toString();
        }

        public ProfileEntryRecyclerViewAdapter(ArrayList<Profile> items) {
            profiles = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view =  inflater.inflate(R.layout.item_profile, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Profile profile = profiles.get(position);
            // Holders are reused across positions, so the holder keeps the profile it is currently
            // bound to, and its click listener reads that profile.
            holder.profile = profile;
            holder.name.setText(profile.getName(ProfileManagerActivity.this));
            final List<ServiceProvider> authorized_providers = profile.getAuthorizedProviders();
            final List<String> provider_names = new ArrayList<>(authorized_providers.size());
            for (ServiceProvider authorized_provider : authorized_providers)
                provider_names.add(authorized_provider.getName().toLowerCase());
            // With no attached providers, a placeholder text is shown instead of an empty line.
            if (provider_names.size() > 0)
                holder.providers.setText(join(provider_names, ", "));
            else
                holder.providers.setText(R.string.profile_manager__item__placeholder_for_site_list_when_no_sites_yet__text);
        }

        @Override
        public int getItemCount() {
            return profiles.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView providers;
            private final TextView name;
            private Profile profile;

            private ViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.profile_name);
                providers = itemView.findViewById(R.id.authorized_providers);
                // The listener is set once per holder and reads the profile only at click time, so
                // it always opens the latest bound profile.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Intent intent = new Intent(Intent.ACTION_EDIT, null, ProfileManagerActivity.this, ProfileEditorActivity.class);
                        intent.putExtra("net.tornerel.roadrunner.profile_uuid", profile.getUuid());
                        startActivityForResult(intent, REQUEST_PROFILE_EDIT);
                    }
                });
            }
        }
    }

    /**
     * Reuses the adapter once it is set, replacing its contents rather than building a new
     * adapter. An empty list brings up the no-profiles dialog again on every resume while no
     * profiles exist.
     */
    private void updateProfileList() {
        final List<Profile> profiles = Profile.getAll(this);
        ProfileEntryRecyclerViewAdapter adapter = (ProfileEntryRecyclerViewAdapter) profileEntriesView.getAdapter();
        if (adapter == null) {
            adapter = new ProfileEntryRecyclerViewAdapter(new ArrayList<Profile>());
            profileEntriesView.setAdapter(adapter);
        }
        adapter.profiles.clear();
        adapter.profiles.addAll(profiles);
        // Redraws every row, since the list was replaced as a whole.
        adapter.notifyDataSetChanged();

        if (profiles.size() == 0) {
            noChoicesAlert();
        }
    }
}
