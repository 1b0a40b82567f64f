/*
 * Wraps one inflated log-entry row and exposes its ten child views as final fields, so callers use
 * them without repeating lookups. Both inflate overloads parse the layout and hand the root to
 * bind, which finds each required child by ID in a fixed order and stops at the first one that is
 * absent. That absent child becomes a NullPointerException naming its resource, so a layout that
 * loses or renames a view fails when bound rather than on first use.
 */
package net.tornerel.roadrunner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import net.tornerel.roadrunner.R;

/**
 * ViewBinding implementation for {@code R.layout.item_log_entry}.
 */
public final class ItemLogEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView author;

  @NonNull
  public final TextView cacheCode;

  @NonNull
  public final TextView cacheName;

  @NonNull
  public final TextView comment;

  @NonNull
  public final LinearLayout commentRow;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView logStatus;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView when;

  private ItemLogEntryBinding(@NonNull LinearLayout rootView, @NonNull TextView author,
      @NonNull TextView cacheCode, @NonNull TextView cacheName, @NonNull TextView comment,
      @NonNull LinearLayout commentRow, @NonNull TextView errorMessage, @NonNull ImageView icon,
      @NonNull TextView logStatus, @NonNull TextView status, @NonNull TextView when) {
    this.rootView = rootView;
    this.author = author;
    this.cacheCode = cacheCode;
    this.cacheName = cacheName;
    this.comment = comment;
    this.commentRow = commentRow;
    this.errorMessage = errorMessage;
    this.icon = icon;
    this.logStatus = logStatus;
    this.status = status;
    this.when = when;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLogEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLogEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToRoot false even when attaching, because the attaching
    // form would return the parent instead of the row. The row is then added by hand, so bind
    // always receives the row's own root.
    View root = inflater.inflate(R.layout.item_log_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLogEntryBinding bind(@NonNull View rootView) {
    // Set before every lookup so that after a break it still holds the ID that failed, which the
    // lines after the block turn into a readable name.
    int id;
    // The labeled block is the single exit for every failed lookup; only reaching the return at
    // its end avoids the exception.
    missingId: {
      id = R.id.author;
      // findViewById searches the whole subtree under rootView, so a child nested below the first
      // level is still found.
      TextView author = rootView.findViewById(id);
      if (author == null) {
        break missingId;
      }

      id = R.id.cache_code;
      TextView cacheCode = rootView.findViewById(id);
      if (cacheCode == null) {
        break missingId;
      }

      id = R.id.cache_name;
      TextView cacheName = rootView.findViewById(id);
      if (cacheName == null) {
        break missingId;
      }

      id = R.id.comment;
      TextView comment = rootView.findViewById(id);
      if (comment == null) {
        break missingId;
      }

      id = R.id.comment_row;
      LinearLayout commentRow = rootView.findViewById(id);
      if (commentRow == null) {
        break missingId;
      }

      id = R.id.error_message;
      TextView errorMessage = rootView.findViewById(id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = rootView.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.log_status;
      TextView logStatus = rootView.findViewById(id);
      if (logStatus == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = rootView.findViewById(id);
      if (status == null) {
        break missingId;
      }

      id = R.id.when;
      TextView when = rootView.findViewById(id);
      if (when == null) {
        break missingId;
      }

      // The cast is unchecked, so a root that is not a LinearLayout throws ClassCastException here
      // even when all ten children exist.
      return new ItemLogEntryBinding((LinearLayout) rootView, author, cacheCode, cacheName, comment,
          commentRow, errorMessage, icon, logStatus, status, when);
    }
    // The name comes back in package:type/entry form, so a missing R.id.when gives a message
    // ending in id/when.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
