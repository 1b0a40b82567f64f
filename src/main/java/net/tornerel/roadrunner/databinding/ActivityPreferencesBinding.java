/*
 * Binds the activity_preferences layout, whose root view is itself the FragmentContainerView, so
 * bind does no child lookups and only casts the root. The root is stored twice, as rootView and as
 * preferencesFragmentContainer, which refer to the same object.
 */
package net.tornerel.roadrunner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import net.tornerel.roadrunner.R;

public final class ActivityPreferencesBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView preferencesFragmentContainer;

  private ActivityPreferencesBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView preferencesFragmentContainer) {
    this.rootView = rootView;
    this.preferencesFragmentContainer = preferencesFragmentContainer;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPreferencesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPreferencesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from returning the parent, so bind receives the inflated
    // FragmentContainerView itself.
    View root = inflater.inflate(R.layout.activity_preferences, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPreferencesBinding bind(@NonNull View rootView) {
    // Needed because nothing below dereferences rootView: a cast of null succeeds, so without this
    // check a null root would end up in both fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root must be a FragmentContainerView or this cast throws a ClassCastException.
    FragmentContainerView preferencesFragmentContainer = (FragmentContainerView) rootView;

    return new ActivityPreferencesBinding((FragmentContainerView) rootView,
        preferencesFragmentContainer);
  }
}
