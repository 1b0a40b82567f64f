/*
 * Holds a profile row's root LinearLayout plus two text views, one for the profile name and one
 * for the authorized providers. inflate parses the layout detached, adds it to the parent when
 * asked, then passes the root to bind. bind resolves both children by ID and throws a
 * NullPointerException naming the first one missing. authorized_providers is checked first, so
 * when both are absent the message names that ID.
 */
package net.tornerel.roadrunner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import net.tornerel.roadrunner.R;

/**
 * ViewBinding implementation for {@code R.layout.item_profile}.
 */
public final class ItemProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView authorizedProviders;

  @NonNull
  public final TextView profileName;

  private ItemProfileBinding(@NonNull LinearLayout rootView,
      @NonNull TextView authorizedProviders, @NonNull TextView profileName) {
    this.rootView = rootView;
    this.authorizedProviders = authorizedProviders;
    this.profileName = profileName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the row itself rather than the parent, which bind
    // needs; attaching is done by hand just after.
    View root = inflater.inflate(R.layout.item_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProfileBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.authorized_providers;
      TextView authorizedProviders = rootView.findViewById(id);
      if (authorizedProviders == null) {
        break missingId;
      }

      id = R.id.profile_name;
      TextView profileName = rootView.findViewById(id);
      if (profileName == null) {
        break missingId;
      }

      // The cast is unchecked: a root that is not a LinearLayout throws ClassCastException even
      // though both lookups succeeded.
      return new ItemProfileBinding((LinearLayout) rootView, authorizedProviders, profileName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
