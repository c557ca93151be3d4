/*
 * Binds the item_number layout to eight typed child views under a LinearLayout root: two image
 * views, five text views and a plain view. Callers either inflate a fresh tree, optionally adding
 * it to a parent, or pass an existing root to bind. bind looks up each child by ID in a fixed
 * order and throws on the first one it cannot find, so a returned binding always has every field
 * set. The fields are final and public, giving direct access without further lookups.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class ItemNumberBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnDetail;

  @NonNull
  public final ImageView btnDial;

  @NonNull
  public final TextView tvArea;

  @NonNull
  public final TextView tvCustomerName;

  @NonNull
  public final TextView tvIntention;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final View viewStatusBar;

  /**
   * Reached only from bind, after all eight children were found.
   */
  private ItemNumberBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnDetail,
      @NonNull ImageView btnDial, @NonNull TextView tvArea, @NonNull TextView tvCustomerName,
      @NonNull TextView tvIntention, @NonNull TextView tvPhone, @NonNull TextView tvStatus,
      @NonNull View viewStatusBar) {
    this.rootView = rootView;
    this.btnDetail = btnDetail;
    this.btnDial = btnDial;
    this.tvArea = tvArea;
    this.tvCustomerName = tvCustomerName;
    this.tvIntention = tvIntention;
    this.tvPhone = tvPhone;
    this.tvStatus = tvStatus;
    this.viewStatusBar = viewStatusBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNumberBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the inflated root instead of the parent, which is
    // what bind needs.
    View root = inflater.inflate(R.layout.item_number, parent, false);
    // parent must be non-null in this branch, otherwise addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNumberBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // The labeled block collects the lookups; breaking out leaves id at the child that was not
    // found.
    missingId: {
      // These layout IDs are camelCase, so each field name matches its XML ID exactly.
      id = R.id.btnDetail;
      ImageView btnDetail = ViewBindings.findChildViewById(rootView, id);
      if (btnDetail == null) {
        break missingId;
      }

      id = R.id.btnDial;
      ImageView btnDial = ViewBindings.findChildViewById(rootView, id);
      if (btnDial == null) {
        break missingId;
      }

      id = R.id.tvArea;
      TextView tvArea = ViewBindings.findChildViewById(rootView, id);
      if (tvArea == null) {
        break missingId;
      }

      id = R.id.tvCustomerName;
      TextView tvCustomerName = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomerName == null) {
        break missingId;
      }

      id = R.id.tvIntention;
      TextView tvIntention = ViewBindings.findChildViewById(rootView, id);
      if (tvIntention == null) {
        break missingId;
      }

      id = R.id.tvPhone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      // Order sets the reported ID: with both tvStatus and viewStatusBar missing, the check on
      // tvStatus fails first and is the one named.
      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.viewStatusBar;
      // findChildViewById searches below rootView, so rootView's own ID never satisfies a lookup.
      View viewStatusBar = ViewBindings.findChildViewById(rootView, id);
      if (viewStatusBar == null) {
        break missingId;
      }

      // Throws ClassCastException unless rootView is a LinearLayout.
      return new ItemNumberBinding((LinearLayout) rootView, btnDetail, btnDial, tvArea,
          tvCustomerName, tvIntention, tvPhone, tvStatus, viewStatusBar);
    }
    // Only reached on a miss; the resource name gives a readable ID in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
