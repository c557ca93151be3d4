/*
 * Binds the item_order_platform layout to typed references: a LinearLayout root, seven text views
 * and one plain view for the logo background. Inflating creates the tree and passes it to bind;
 * bind also accepts a root created elsewhere. It looks up the eight children one by one and builds
 * the binding only when every one exists, so each public final field is non-null for the binding's
 * whole life. A missing child stops binding with an exception naming its ID rather than a later
 * null access.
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

public final class ItemOrderPlatformBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvFailReason;

  @NonNull
  public final TextView tvItemState;

  @NonNull
  public final TextView tvLogoLetter;

  @NonNull
  public final TextView tvMarkName;

  @NonNull
  public final TextView tvPlatformName;

  @NonNull
  public final TextView tvPrice;

  @NonNull
  public final TextView tvRefundInfo;

  @NonNull
  public final View viewLogoBg;

  /**
   * Private; bind calls it only after all eight children were found.
   */
  private ItemOrderPlatformBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvFailReason, @NonNull TextView tvItemState,
      @NonNull TextView tvLogoLetter, @NonNull TextView tvMarkName,
      @NonNull TextView tvPlatformName, @NonNull TextView tvPrice,
      @NonNull TextView tvRefundInfo, @NonNull View viewLogoBg) {
    this.rootView = rootView;
    this.tvFailReason = tvFailReason;
    this.tvItemState = tvItemState;
    this.tvLogoLetter = tvLogoLetter;
    this.tvMarkName = tvMarkName;
    this.tvPlatformName = tvPlatformName;
    this.tvPrice = tvPrice;
    this.tvRefundInfo = tvRefundInfo;
    this.viewLogoBg = viewLogoBg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOrderPlatformBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent, so the root is not attached and receives no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOrderPlatformBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false, inflate returns the inflated root itself, which is the view bind expects.
    View root = inflater.inflate(R.layout.item_order_platform, parent, false);
    // parent may be null only when attachToParent is false; otherwise addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOrderPlatformBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Breaking from this label keeps id at the lookup that returned null; the throw after the
    // block runs only then.
    missingId: {
      id = R.id.tv_fail_reason;
      TextView tvFailReason = ViewBindings.findChildViewById(rootView, id);
      if (tvFailReason == null) {
        break missingId;
      }

      id = R.id.tv_item_state;
      TextView tvItemState = ViewBindings.findChildViewById(rootView, id);
      if (tvItemState == null) {
        break missingId;
      }

      // findChildViewById searches the views below rootView, not rootView itself.
      id = R.id.tv_logo_letter;
      TextView tvLogoLetter = ViewBindings.findChildViewById(rootView, id);
      if (tvLogoLetter == null) {
        break missingId;
      }

      id = R.id.tv_mark_name;
      TextView tvMarkName = ViewBindings.findChildViewById(rootView, id);
      if (tvMarkName == null) {
        break missingId;
      }

      id = R.id.tv_platform_name;
      TextView tvPlatformName = ViewBindings.findChildViewById(rootView, id);
      if (tvPlatformName == null) {
        break missingId;
      }

      // If both tv_price and tv_refund_info are missing, tv_price is reported, since lookups stop
      // at the first null.
      id = R.id.tv_price;
      TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice == null) {
        break missingId;
      }

      id = R.id.tv_refund_info;
      TextView tvRefundInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvRefundInfo == null) {
        break missingId;
      }

      id = R.id.view_logo_bg;
      View viewLogoBg = ViewBindings.findChildViewById(rootView, id);
      if (viewLogoBg == null) {
        break missingId;
      }

      // ClassCastException follows if rootView is not a LinearLayout, even with every child
      // present.
      return new ItemOrderPlatformBinding((LinearLayout) rootView, tvFailReason, tvItemState,
          tvLogoLetter, tvMarkName, tvPlatformName, tvPrice, tvRefundInfo, viewLogoBg);
    }
    // Gives the full resource name of the failed ID, such as package:id/view_logo_bg, for the
    // message below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
