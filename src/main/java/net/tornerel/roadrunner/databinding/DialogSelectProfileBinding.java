/*
 * Binds the dialog_select_profile layout, whose root is a FlexboxLayout holding a LinearLayout and
 * a RecyclerView, exposed as final fields. inflate creates the tree and forwards the new root to
 * bind, which looks up the two child views in order. The instance is built only when both are
 * found; otherwise bind throws a NullPointerException naming the first missing one.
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

import com.google.android.flexbox.FlexboxLayout;

import net.tornerel.roadrunner.R;

/**
 * getRoot returns the root typed as FlexboxLayout, so the layout's top element must be a
 * FlexboxLayout for bind's cast to succeed.
 */
public final class DialogSelectProfileBinding implements ViewBinding {
  @NonNull
  private final FlexboxLayout rootView;

  @NonNull
  public final LinearLayout addNewProfileView;

  @NonNull
  public final RecyclerView existingProfileListView;

  /**
   * Private so that only bind, after both lookups succeeded, can create an instance.
   */
  private DialogSelectProfileBinding(@NonNull FlexboxLayout rootView,
      @NonNull LinearLayout addNewProfileView,
      @NonNull RecyclerView existingProfileListView) {
    this.rootView = rootView;
    this.addNewProfileView = addNewProfileView;
    this.existingProfileListView = existingProfileListView;
  }

  @Override
  @NonNull
  public FlexboxLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSelectProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSelectProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes the inflater return the new FlexboxLayout instead of the parent; the manual
    // addView below needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_select_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSelectProfileBinding bind(@NonNull View rootView) {
    // Keeps the id of the lookup in progress so the error below can name the view that failed.
    int id;
    missingId: {
      id = R.id.add_new_profile_view;
      LinearLayout addNewProfileView = rootView.findViewById(id);
      if (addNewProfileView == null) {
        break missingId;
      }

      id = R.id.existing_profile_list_view;
      RecyclerView existingProfileListView = rootView.findViewById(id);
      if (existingProfileListView == null) {
        break missingId;
      }

      // Casting to FlexboxLayout throws a ClassCastException if the passed root is of another
      // type.
      return new DialogSelectProfileBinding((FlexboxLayout) rootView, addNewProfileView,
          existingProfileListView);
    }
    // For example, if add_new_profile_view is found but existing_profile_list_view is not, id is
    // R.id.existing_profile_list_view and its full resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
