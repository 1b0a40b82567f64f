/*
 * Binds the activity_profile_manager layout: a LinearLayout root holding a toolbar, its
 * AppBarLayout wrapper and a RecyclerView, each exposed as a final field. inflate creates the tree
 * and passes it to bind, which looks up the three views in that order and builds the instance only
 * if all exist. The first missing view stops the lookups, and bind throws a NullPointerException
 * with that view's resource name instead of returning.
 */
package net.tornerel.roadrunner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import net.tornerel.roadrunner.R;

public final class ActivityProfileManagerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialToolbar myToolbar;

  @NonNull
  public final AppBarLayout myToolbarWrapper;

  @NonNull
  public final RecyclerView profileEntriesView;

  /**
   * Private; bind is its only caller and calls it only after all three lookups returned non-null
   * views.
   */
  private ActivityProfileManagerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialToolbar myToolbar, @NonNull AppBarLayout myToolbarWrapper,
      @NonNull RecyclerView profileEntriesView) {
    this.rootView = rootView;
    this.myToolbar = myToolbar;
    this.myToolbarWrapper = myToolbarWrapper;
    this.profileEntriesView = profileEntriesView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes the inflater return the new root instead of the parent; the manual addView below
    // then needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_profile_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileManagerBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress so that, after a break, the throw can name the
    // missing view.
    int id;
    missingId: {
      id = R.id.my_toolbar;
      MaterialToolbar myToolbar = rootView.findViewById(id);
      if (myToolbar == null) {
        break missingId;
      }

      id = R.id.my_toolbar_wrapper;
      AppBarLayout myToolbarWrapper = rootView.findViewById(id);
      if (myToolbarWrapper == null) {
        break missingId;
      }

      id = R.id.profile_entries_view;
      RecyclerView profileEntriesView = rootView.findViewById(id);
      if (profileEntriesView == null) {
        break missingId;
      }

      // The root passed to bind must be a LinearLayout, or this cast throws a ClassCastException.
      return new ActivityProfileManagerBinding((LinearLayout) rootView, myToolbar,
          myToolbarWrapper, profileEntriesView);
    }
    // For example, if both toolbar views are found but profile_entries_view is not, id is
    // R.id.profile_entries_view and its full resource name is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
