/*
 * Binds the activity_profile_editor layout: a LinearLayout root with a toolbar, its AppBarLayout
 * wrapper and a LinearLayout named profile_editor_sites, each available as a final field. inflate
 * builds the tree and forwards the new root to bind, which checks the three views in order and
 * builds the instance only when all were found. When one is missing, bind throws a
 * NullPointerException naming it and no instance is returned.
 */
package net.tornerel.roadrunner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import net.tornerel.roadrunner.R;

public final class ActivityProfileEditorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialToolbar myToolbar;

  @NonNull
  public final AppBarLayout myToolbarWrapper;

  @NonNull
  public final LinearLayout profileEditorSites;

  /**
   * Private so that instances only come from bind, after every lookup has succeeded.
   */
  private ActivityProfileEditorBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialToolbar myToolbar, @NonNull AppBarLayout myToolbarWrapper,
      @NonNull LinearLayout profileEditorSites) {
    this.rootView = rootView;
    this.myToolbar = myToolbar;
    this.myToolbarWrapper = myToolbarWrapper;
    this.profileEditorSites = profileEditorSites;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets false so it returns the inflated root rather than the parent; a true
    // attachToParent needs a non-null parent for the addView below.
    View root = inflater.inflate(R.layout.activity_profile_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileEditorBinding bind(@NonNull View rootView) {
    // Tracks the id of the current lookup so the error below names the one that failed.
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

      id = R.id.profile_editor_sites;
      LinearLayout profileEditorSites = rootView.findViewById(id);
      if (profileEditorSites == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws a ClassCastException.
      return new ActivityProfileEditorBinding((LinearLayout) rootView, myToolbar, myToolbarWrapper,
          profileEditorSites);
    }
    // For example, if my_toolbar is found but my_toolbar_wrapper is not, the message ends with the
    // resource name of my_toolbar_wrapper, and profile_editor_sites is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
