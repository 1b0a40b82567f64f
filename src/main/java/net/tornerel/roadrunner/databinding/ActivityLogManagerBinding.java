/*
 * Binds the activity_log_manager layout: a LinearLayout root holding a ScrollView, a RecyclerView,
 * a toolbar and its AppBarLayout wrapper, each exposed as a final field. inflate builds the tree
 * and passes it to bind, which looks up the four views in order and builds the instance only when
 * all of them exist; otherwise it throws a NullPointerException naming the first missing id.
 */
package net.tornerel.roadrunner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import net.tornerel.roadrunner.R;

public final class ActivityLogManagerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ScrollView howToUse;

  @NonNull
  public final RecyclerView logEntriesView;

  @NonNull
  public final MaterialToolbar myToolbar;

  @NonNull
  public final AppBarLayout myToolbarWrapper;

  /**
   * Only bind calls this, after all four lookups succeeded.
   */
  private ActivityLogManagerBinding(@NonNull LinearLayout rootView, @NonNull ScrollView howToUse,
      @NonNull RecyclerView logEntriesView, @NonNull MaterialToolbar myToolbar,
      @NonNull AppBarLayout myToolbarWrapper) {
    this.rootView = rootView;
    this.howToUse = howToUse;
    this.logEntriesView = logEntriesView;
    this.myToolbar = myToolbar;
    this.myToolbarWrapper = myToolbarWrapper;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed to the inflater as false so it returns the new root rather than the
    // parent; attaching happens just below and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_log_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogManagerBinding bind(@NonNull View rootView) {
    // Records the id being looked up so the error after the block can name the missing view.
    int id;
    missingId: {
      id = R.id.how_to_use;
      ScrollView howToUse = rootView.findViewById(id);
      if (howToUse == null) {
        break missingId;
      }

      id = R.id.log_entries_view;
      RecyclerView logEntriesView = rootView.findViewById(id);
      if (logEntriesView == null) {
        break missingId;
      }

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

      // The root must be a LinearLayout, or this cast throws a ClassCastException.
      return new ActivityLogManagerBinding((LinearLayout) rootView, howToUse, logEntriesView,
          myToolbar, myToolbarWrapper);
    }
    // For example, if how_to_use is found but log_entries_view is not, id still holds
    // R.id.log_entries_view and its full resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
