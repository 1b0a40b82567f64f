/*
 * Binds the activity_okapi_attach layout, whose LinearLayout root contains a login button in its
 * own row, a progress bar in its own row, a provider name text, a toolbar and the toolbar's
 * AppBarLayout wrapper. inflate creates the view tree and passes it to bind, which looks up these
 * seven views in a fixed order. Only when all are found does bind call the private constructor, so
 * callers can use every field without null checks. A missing view ends the lookups at once and
 * produces a NullPointerException carrying that view's resource name.
 */
package net.tornerel.roadrunner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import net.tornerel.roadrunner.R;

public final class ActivityOkapiAttachBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button login;

  @NonNull
  public final LinearLayout loginRow;

  @NonNull
  public final MaterialToolbar myToolbar;

  @NonNull
  public final AppBarLayout myToolbarWrapper;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final LinearLayout progressRow;

  @NonNull
  public final TextView providerName;

  /**
   * Private so that only bind, after its checks, can create an instance.
   */
  private ActivityOkapiAttachBinding(@NonNull LinearLayout rootView, @NonNull Button login,
      @NonNull LinearLayout loginRow, @NonNull MaterialToolbar myToolbar,
      @NonNull AppBarLayout myToolbarWrapper, @NonNull ProgressBar progress,
      @NonNull LinearLayout progressRow, @NonNull TextView providerName) {
    this.rootView = rootView;
    this.login = login;
    this.loginRow = loginRow;
    this.myToolbar = myToolbar;
    this.myToolbarWrapper = myToolbarWrapper;
    this.progress = progress;
    this.progressRow = progressRow;
    this.providerName = providerName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOkapiAttachBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOkapiAttachBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets false so it returns the new root instead of the parent; attaching is done
    // by hand right after, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_okapi_attach, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOkapiAttachBinding bind(@NonNull View rootView) {
    // id is overwritten before every lookup, so at a break it holds the id of the view that was
    // just found missing.
    int id;
    // Each failed lookup breaks out of this block, skipping the constructor call and falling
    // through to the throw below.
    missingId: {
      id = R.id.login;
      Button login = rootView.findViewById(id);
      if (login == null) {
        break missingId;
      }

      id = R.id.login_row;
      LinearLayout loginRow = rootView.findViewById(id);
      if (loginRow == null) {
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

      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progress_row;
      LinearLayout progressRow = rootView.findViewById(id);
      if (progressRow == null) {
        break missingId;
      }

      id = R.id.provider_name;
      TextView providerName = rootView.findViewById(id);
      if (providerName == null) {
        break missingId;
      }

      // The passed root must itself be a LinearLayout, since it is cast to that type here.
      return new ActivityOkapiAttachBinding((LinearLayout) rootView, login, loginRow, myToolbar,
          myToolbarWrapper, progress, progressRow, providerName);
    }
    // For example, with login, login_row and my_toolbar present but my_toolbar_wrapper absent, id
    // is R.id.my_toolbar_wrapper and the message ends with the resource name whose entry part is
    // my_toolbar_wrapper.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
