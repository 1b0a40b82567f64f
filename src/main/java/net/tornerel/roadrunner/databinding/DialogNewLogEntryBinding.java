/*
 * Binds the dialog_new_log_entry layout: a LinearLayout root containing a single
 * TextInputEditText, custom_cachecode, exposed as a field. inflate builds the tree and hands it to
 * bind, which returns an instance if that field is found and otherwise throws a
 * NullPointerException naming it.
 */
package net.tornerel.roadrunner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;

import net.tornerel.roadrunner.R;

public final class DialogNewLogEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText customCachecode;

  private DialogNewLogEntryBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText customCachecode) {
    this.rootView = rootView;
    this.customCachecode = customCachecode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNewLogEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNewLogEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes the inflater return the new root rather than the parent; a true attachToParent
    // then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.dialog_new_log_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNewLogEntryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.custom_cachecode;
      TextInputEditText customCachecode = rootView.findViewById(id);
      if (customCachecode == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws a ClassCastException.
      return new DialogNewLogEntryBinding((LinearLayout) rootView, customCachecode);
    }
    // With only one lookup, a failure always means custom_cachecode is missing, so the message
    // ends with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
