/*
 * Binds the activity_member_order_list layout, whose root is itself the FrameLayout exposed as
 * orderContainer. Because of this, bind looks up no child and cannot report a missing ID. Both
 * fields refer to the same view object.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cn.dranorel.caller.R;

public final class ActivityMemberOrderListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout orderContainer;

  private ActivityMemberOrderListBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout orderContainer) {
    this.rootView = rootView;
    this.orderContainer = orderContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMemberOrderListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMemberOrderListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A true attachToParent requires a non-null parent; the root is added after inflation with the
    // parent's layout params.
    View root = inflater.inflate(R.layout.activity_member_order_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMemberOrderListBinding bind(@NonNull View rootView) {
    // With no child lookups, a null root is the only failure bind can detect, and it reports it as
    // a NullPointerException with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The container is the root itself, not a descendant, so this cast throws ClassCastException
    // if the layout's top element is not a FrameLayout.
    FrameLayout orderContainer = (FrameLayout) rootView;

    return new ActivityMemberOrderListBinding((FrameLayout) rootView, orderContainer);
  }
}
