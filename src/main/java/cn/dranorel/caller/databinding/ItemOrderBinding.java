/*
 * Binds the item_order layout, a LinearLayout root with six text views, to typed non-null fields.
 * The inflate overloads create the tree and then call bind, which finds each text view by ID in
 * declaration order and hands the results to the private constructor. Any missing child makes bind
 * throw a NullPointerException that names the first absent ID, so no half-filled binding is ever
 * returned.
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

public final class ItemOrderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvCreateTime;

  @NonNull
  public final TextView tvMobile;

  @NonNull
  public final TextView tvOrderNo;

  @NonNull
  public final TextView tvPayPrice;

  @NonNull
  public final TextView tvPlatformCount;

  @NonNull
  public final TextView tvStateText;

  /**
   * Private and called only from bind once all six lookups succeeded.
   */
  private ItemOrderBinding(@NonNull LinearLayout rootView, @NonNull TextView tvCreateTime,
      @NonNull TextView tvMobile, @NonNull TextView tvOrderNo, @NonNull TextView tvPayPrice,
      @NonNull TextView tvPlatformCount, @NonNull TextView tvStateText) {
    this.rootView = rootView;
    this.tvCreateTime = tvCreateTime;
    this.tvMobile = tvMobile;
    this.tvOrderNo = tvOrderNo;
    this.tvPayPrice = tvPayPrice;
    this.tvPlatformCount = tvPlatformCount;
    this.tvStateText = tvStateText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOrderBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so nothing is attached and no parent layout params apply.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that inflate returns the layout root; the optional parent only supplies
    // layout params.
    View root = inflater.inflate(R.layout.item_order, parent, false);
    // A true attachToParent needs a non-null parent, or this addView call fails.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOrderBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Each break leaves id at the failed lookup; only a full run returns from inside this block.
    missingId: {
      id = R.id.tv_create_time;
      TextView tvCreateTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCreateTime == null) {
        break missingId;
      }

      id = R.id.tv_mobile;
      TextView tvMobile = ViewBindings.findChildViewById(rootView, id);
      if (tvMobile == null) {
        break missingId;
      }

      // If tv_order_no and tv_pay_price are both absent, the message names tv_order_no because it
      // is checked first.
      id = R.id.tv_order_no;
      TextView tvOrderNo = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderNo == null) {
        break missingId;
      }

      id = R.id.tv_pay_price;
      TextView tvPayPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPayPrice == null) {
        break missingId;
      }

      id = R.id.tv_platform_count;
      TextView tvPlatformCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPlatformCount == null) {
        break missingId;
      }

      id = R.id.tv_state_text;
      TextView tvStateText = ViewBindings.findChildViewById(rootView, id);
      if (tvStateText == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ItemOrderBinding((LinearLayout) rootView, tvCreateTime, tvMobile, tvOrderNo,
          tvPayPrice, tvPlatformCount, tvStateText);
    }
    // Converts the failed ID to its resource name, for example package:id/tv_state_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
