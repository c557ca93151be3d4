/*
 * Binds the item_record layout, whose root is a CardView, to a status icon and five text views.
 * The inflate overloads build the view tree and call bind, which finds each child by ID in a fixed
 * order and passes them to the private constructor. If any child is absent, bind throws a
 * NullPointerException naming the first missing ID, so a returned binding never has null fields.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class ItemRecordBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivStatusIcon;

  @NonNull
  public final TextView tvCallTime;

  @NonNull
  public final TextView tvCustomerName;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvStatus;

  /**
   * Only bind invokes this, after every lookup returned a view.
   */
  private ItemRecordBinding(@NonNull CardView rootView, @NonNull ImageView ivStatusIcon,
      @NonNull TextView tvCallTime, @NonNull TextView tvCustomerName,
      @NonNull TextView tvDuration, @NonNull TextView tvPhone, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.ivStatusIcon = ivStatusIcon;
    this.tvCallTime = tvCallTime;
    this.tvCustomerName = tvCustomerName;
    this.tvDuration = tvDuration;
    this.tvPhone = tvPhone;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the return value is the CardView root rather than the parent.
    View root = inflater.inflate(R.layout.item_record, parent, false);
    // When attachToParent is true, parent must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecordBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Any failed lookup breaks out with id naming that child; success returns before the end of
    // the block.
    missingId: {
      id = R.id.iv_status_icon;
      ImageView ivStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivStatusIcon == null) {
        break missingId;
      }

      id = R.id.tv_call_time;
      TextView tvCallTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCallTime == null) {
        break missingId;
      }

      id = R.id.tv_customer_name;
      TextView tvCustomerName = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomerName == null) {
        break missingId;
      }

      // With tv_duration and tv_phone both missing, the exception names tv_duration, the earlier
      // check.
      id = R.id.tv_duration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tv_phone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Requires rootView to be a CardView, otherwise the cast throws.
      return new ItemRecordBinding((CardView) rootView, ivStatusIcon, tvCallTime, tvCustomerName,
          tvDuration, tvPhone, tvStatus);
    }
    // Maps the failing ID to a name of the form package:id/tv_status for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
