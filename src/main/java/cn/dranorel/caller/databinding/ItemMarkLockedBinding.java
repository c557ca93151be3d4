/*
 * Gives typed access to the item_mark_locked layout: a LinearLayout root, three TextViews and a
 * plain View. inflate builds the tree and passes its root to bind. bind finds each of the four
 * children by id and constructs the binding, or stops at the first one missing and throws a
 * NullPointerException with its resource name.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class ItemMarkLockedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvLockStatus;

  @NonNull
  public final TextView tvLogoLetter;

  @NonNull
  public final TextView tvPlatformName;

  /**
   * Typed as View, so bind places no class requirement on view_logo_bg beyond being a View.
   */
  @NonNull
  public final View viewLogoBg;

  private ItemMarkLockedBinding(@NonNull LinearLayout rootView, @NonNull TextView tvLockStatus,
      @NonNull TextView tvLogoLetter, @NonNull TextView tvPlatformName, @NonNull View viewLogoBg) {
    this.rootView = rootView;
    this.tvLockStatus = tvLockStatus;
    this.tvLogoLetter = tvLogoLetter;
    this.tvPlatformName = tvPlatformName;
    this.viewLogoBg = viewLogoBg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMarkLockedBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a root that is not attached and has no parent-derived layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMarkLockedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_mark_locked, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMarkLockedBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before every lookup, so a break reports the view that failed and not an
    // earlier one.
    missingId: {
      id = R.id.tv_lock_status;
      TextView tvLockStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLockStatus == null) {
        break missingId;
      }

      id = R.id.tv_logo_letter;
      TextView tvLogoLetter = ViewBindings.findChildViewById(rootView, id);
      if (tvLogoLetter == null) {
        break missingId;
      }

      id = R.id.tv_platform_name;
      TextView tvPlatformName = ViewBindings.findChildViewById(rootView, id);
      if (tvPlatformName == null) {
        break missingId;
      }

      id = R.id.view_logo_bg;
      View viewLogoBg = ViewBindings.findChildViewById(rootView, id);
      if (viewLogoBg == null) {
        break missingId;
      }

      return new ItemMarkLockedBinding((LinearLayout) rootView, tvLockStatus, tvLogoLetter,
          tvPlatformName, viewLogoBg);
    }
    // Example: a layout with every view but tv_platform_name ends here with id set to
    // R.id.tv_platform_name, and view_logo_bg was never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
