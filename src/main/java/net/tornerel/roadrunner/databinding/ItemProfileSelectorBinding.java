/*
 * Binds a profile selector row whose single required child is the profileName text view beneath a
 * LinearLayout root. inflate always inflates detached, adds the root to the parent itself when
 * asked, then delegates to bind. bind looks up profile_name and, if findViewById returns null,
 * reports that ID by its resource name in a NullPointerException.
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
 * ViewBinding implementation for {@code R.layout.item_profile_selector}.
 */
public final class ItemProfileSelectorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView profileName;

  private ItemProfileSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView profileName) {
    this.rootView = rootView;
    this.profileName = profileName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProfileSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProfileSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_profile_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProfileSelectorBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so the code after it can name the lookup that failed;
    // here only one lookup can fail.
    int id;
    missingId: {
      id = R.id.profile_name;
      TextView profileName = rootView.findViewById(id);
      if (profileName == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException.
      return new ItemProfileSelectorBinding((LinearLayout) rootView, profileName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
