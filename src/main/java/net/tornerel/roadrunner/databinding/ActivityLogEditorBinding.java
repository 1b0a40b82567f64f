/*
 * Holds typed references to seventeen views of the activity_log_editor layout plus its
 * LinearLayout root, so callers reach them as fields instead of repeated findViewById calls. Both
 * inflate overloads end in bind, and bind can also be handed a tree that was inflated elsewhere.
 * bind looks up each view once, in a fixed order, and only calls the private constructor after
 * every lookup succeeded, so a returned instance has no null field. The first view that cannot be
 * found stops the lookups and raises a NullPointerException naming that view's resource.
 */
package net.tornerel.roadrunner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import net.tornerel.roadrunner.R;

public final class ActivityLogEditorBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; bind fills it by casting the passed root, so the
   * layout's top element must be a LinearLayout or bind fails with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cacheName;

  @NonNull
  public final TextInputEditText comment;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final LinearLayout errorSection;

  @NonNull
  public final AutoCompleteTextView logentryAuthor;

  @NonNull
  public final TextInputLayout logentryAuthorWrapper;

  @NonNull
  public final TextInputEditText logentryDate;

  @NonNull
  public final TextInputEditText logentryTime;

  @NonNull
  public final AutoCompleteTextView logtype;

  @NonNull
  public final MaterialToolbar myToolbar;

  @NonNull
  public final AppBarLayout myToolbarWrapper;

  @NonNull
  public final CheckBox needsMaintenance;

  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final AppCompatRatingBar rating;

  @NonNull
  public final LinearLayout ratingSection;

  @NonNull
  public final CheckBox recommend;

  @NonNull
  public final Button removeRating;

  /**
   * Private so that bind is the only way to build an instance; it stores its arguments without
   * checking them and relies on bind having rejected any missing view first.
   */
  private ActivityLogEditorBinding(@NonNull LinearLayout rootView, @NonNull TextView cacheName,
      @NonNull TextInputEditText comment, @NonNull TextView errorMessage,
      @NonNull LinearLayout errorSection, @NonNull AutoCompleteTextView logentryAuthor,
      @NonNull TextInputLayout logentryAuthorWrapper, @NonNull TextInputEditText logentryDate,
      @NonNull TextInputEditText logentryTime, @NonNull AutoCompleteTextView logtype,
      @NonNull MaterialToolbar myToolbar, @NonNull AppBarLayout myToolbarWrapper,
      @NonNull CheckBox needsMaintenance, @NonNull TextInputEditText password,
      @NonNull AppCompatRatingBar rating, @NonNull LinearLayout ratingSection,
      @NonNull CheckBox recommend, @NonNull Button removeRating) {
    this.rootView = rootView;
    this.cacheName = cacheName;
    this.comment = comment;
    this.errorMessage = errorMessage;
    this.errorSection = errorSection;
    this.logentryAuthor = logentryAuthor;
    this.logentryAuthorWrapper = logentryAuthorWrapper;
    this.logentryDate = logentryDate;
    this.logentryTime = logentryTime;
    this.logtype = logtype;
    this.myToolbar = myToolbar;
    this.myToolbarWrapper = myToolbarWrapper;
    this.needsMaintenance = needsMaintenance;
    this.password = password;
    this.rating = rating;
    this.ratingSection = ratingSection;
    this.recommend = recommend;
    this.removeRating = removeRating;
  }

  /**
   * Returns the root narrowed to LinearLayout, so callers can use LinearLayout methods on it
   * without a cast of their own.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience overload with no parent, so the root is neither attached nor given layout params
   * by a parent.
   */
  @NonNull
  public static ActivityLogEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because it is dereferenced at addView
   * and a null parent throws a NullPointerException there.
   */
  @NonNull
  public static ActivityLogEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false even when attaching keeps the inflater from returning the parent instead of
    // the new view and from adding it early; with a non-null parent the inflater still uses it to
    // build the root's layout params, and bind gets the new root.
    View root = inflater.inflate(R.layout.activity_log_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching happens before bind, so if bind then throws for a missing view, the new root is
    // already in the parent.
    return bind(root);
  }

  /**
   * Each lookup searches rootView and its descendants, so the views may sit at any depth under the
   * passed root.
   */
  @NonNull
  public static ActivityLogEditorBinding bind(@NonNull View rootView) {
    // Holds the resource id of the lookup in progress, so that after a break it still names the
    // view that was not found.
    int id;
    // Any failed lookup breaks out of this block to the code that throws; only when all seventeen
    // are found does control reach the return inside it.
    missingId: {
      id = R.id.cache_name;
      TextView cacheName = rootView.findViewById(id);
      if (cacheName == null) {
        break missingId;
      }

      id = R.id.comment;
      TextInputEditText comment = rootView.findViewById(id);
      if (comment == null) {
        break missingId;
      }

      id = R.id.error_message;
      TextView errorMessage = rootView.findViewById(id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.error_section;
      LinearLayout errorSection = rootView.findViewById(id);
      if (errorSection == null) {
        break missingId;
      }

      id = R.id.logentry_author;
      AutoCompleteTextView logentryAuthor = rootView.findViewById(id);
      if (logentryAuthor == null) {
        break missingId;
      }

      id = R.id.logentry_author_wrapper;
      TextInputLayout logentryAuthorWrapper = rootView.findViewById(id);
      if (logentryAuthorWrapper == null) {
        break missingId;
      }

      id = R.id.logentry_date;
      TextInputEditText logentryDate = rootView.findViewById(id);
      if (logentryDate == null) {
        break missingId;
      }

      id = R.id.logentry_time;
      TextInputEditText logentryTime = rootView.findViewById(id);
      if (logentryTime == null) {
        break missingId;
      }

      id = R.id.logtype;
      AutoCompleteTextView logtype = rootView.findViewById(id);
      if (logtype == null) {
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

      id = R.id.needs_maintenance;
      CheckBox needsMaintenance = rootView.findViewById(id);
      if (needsMaintenance == null) {
        break missingId;
      }

      id = R.id.password;
      TextInputEditText password = rootView.findViewById(id);
      if (password == null) {
        break missingId;
      }

      id = R.id.rating;
      AppCompatRatingBar rating = rootView.findViewById(id);
      if (rating == null) {
        break missingId;
      }

      id = R.id.rating_section;
      LinearLayout ratingSection = rootView.findViewById(id);
      if (ratingSection == null) {
        break missingId;
      }

      id = R.id.recommend;
      CheckBox recommend = rootView.findViewById(id);
      if (recommend == null) {
        break missingId;
      }

      id = R.id.remove_rating;
      Button removeRating = rootView.findViewById(id);
      if (removeRating == null) {
        break missingId;
      }

      // The cast assumes the passed root is a LinearLayout, matching the type stored in rootView
      // and returned by getRoot.
      return new ActivityLogEditorBinding((LinearLayout) rootView, cacheName, comment, errorMessage,
          errorSection, logentryAuthor, logentryAuthorWrapper, logentryDate, logentryTime, logtype,
          myToolbar, myToolbarWrapper, needsMaintenance, password, rating, ratingSection, recommend,
          removeRating);
    }
    // Turns the numeric id into its full resource name for the message; for example, if
    // cache_name, comment and error_message are found but error_section is not, id is still
    // R.id.error_section and the message ends with the name whose entry part is error_section.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null means callers never have to check the result of bind
    // or inflate for null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
