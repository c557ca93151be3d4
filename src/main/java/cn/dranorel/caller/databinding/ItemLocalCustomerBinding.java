/*
 * Gives typed access to the item_local_customer layout: a CardView root, two ImageViews named as
 * buttons, three TextViews and a plain View. Either inflate overload builds the tree and passes
 * its root to bind. bind looks up the six children by id in order and constructs the binding, or
 * throws a NullPointerException naming the first one absent. Every field is final and set once, so
 * the object only exposes views found at bind time.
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

public final class ItemLocalCustomerBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Typed ImageView although named as a button, so bind requires the view with id btn_detail to be
   * an ImageView or a subclass.
   */
  @NonNull
  public final ImageView btnDetail;

  @NonNull
  public final ImageView btnDial;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvStatus;

  /**
   * Held only as View, so any view class is accepted for view_status_bar.
   */
  @NonNull
  public final View viewStatusBar;

  private ItemLocalCustomerBinding(@NonNull CardView rootView, @NonNull ImageView btnDetail,
      @NonNull ImageView btnDial, @NonNull TextView tvName, @NonNull TextView tvPhone,
      @NonNull TextView tvStatus, @NonNull View viewStatusBar) {
    this.rootView = rootView;
    this.btnDetail = btnDetail;
    this.btnDial = btnDial;
    this.tvName = tvName;
    this.tvPhone = tvPhone;
    this.tvStatus = tvStatus;
    this.viewStatusBar = viewStatusBar;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLocalCustomerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLocalCustomerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached, and parent only supplies the layout parameter type. A true
    // attachToParent with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.item_local_customer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLocalCustomerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Stops at the first null lookup. For example, with btn_dial missing, id stays R.id.btn_dial
    // and the lookups from tv_name onward are skipped.
    missingId: {
      id = R.id.btn_detail;
      ImageView btnDetail = ViewBindings.findChildViewById(rootView, id);
      if (btnDetail == null) {
        break missingId;
      }

      id = R.id.btn_dial;
      ImageView btnDial = ViewBindings.findChildViewById(rootView, id);
      if (btnDial == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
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

      id = R.id.view_status_bar;
      View viewStatusBar = ViewBindings.findChildViewById(rootView, id);
      if (viewStatusBar == null) {
        break missingId;
      }

      // Throws ClassCastException if bind received a root that is not a CardView.
      return new ItemLocalCustomerBinding((CardView) rootView, btnDetail, btnDial, tvName, tvPhone,
          tvStatus, viewStatusBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
