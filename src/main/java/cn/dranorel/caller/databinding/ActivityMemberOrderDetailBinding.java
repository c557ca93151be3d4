/*
 * Binds the activity_member_order_detail layout to twelve typed fields. These are a back button,
 * two LinearLayout containers (an order-info card and a discount row), a RecyclerView and eight
 * TextViews. The inflate overloads create the view tree and delegate to bind. bind resolves every
 * field by ID in alphabetical order and throws on the first one missing, so a partly bound
 * instance cannot exist. The root must be a LinearLayout, and the instance holds only references
 * to the views it found.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class ActivityMemberOrderDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final LinearLayout cardOrderInfo;

  /**
   * Required like every other field: if the layout lacks row_discount, bind throws instead of
   * leaving this null.
   */
  @NonNull
  public final LinearLayout rowDiscount;

  /**
   * AndroidX RecyclerView; the layout element must be this class or a subclass for bind's
   * assignment to succeed.
   */
  @NonNull
  public final RecyclerView rvItems;

  @NonNull
  public final TextView tvCreateTime;

  @NonNull
  public final TextView tvDiscount;

  @NonNull
  public final TextView tvOrderNo;

  @NonNull
  public final TextView tvOrderState;

  @NonNull
  public final TextView tvPayPrice;

  @NonNull
  public final TextView tvPayTime;

  @NonNull
  public final TextView tvQueryMobile;

  @NonNull
  public final TextView tvTotalPrice;

  /**
   * Parameter order matches bind's lookup order; since the constructor is private, every instance
   * comes from bind with all twelve views already non-null.
   */
  private ActivityMemberOrderDetailBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull LinearLayout cardOrderInfo,
      @NonNull LinearLayout rowDiscount, @NonNull RecyclerView rvItems,
      @NonNull TextView tvCreateTime, @NonNull TextView tvDiscount, @NonNull TextView tvOrderNo,
      @NonNull TextView tvOrderState, @NonNull TextView tvPayPrice, @NonNull TextView tvPayTime,
      @NonNull TextView tvQueryMobile, @NonNull TextView tvTotalPrice) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.cardOrderInfo = cardOrderInfo;
    this.rowDiscount = rowDiscount;
    this.rvItems = rvItems;
    this.tvCreateTime = tvCreateTime;
    this.tvDiscount = tvDiscount;
    this.tvOrderNo = tvOrderNo;
    this.tvOrderState = tvOrderState;
    this.tvPayPrice = tvPayPrice;
    this.tvPayTime = tvPayTime;
    this.tvQueryMobile = tvQueryMobile;
    this.tvTotalPrice = tvTotalPrice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMemberOrderDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument overload with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMemberOrderDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent supplies its layout params during inflation, while attachment stays
    // separate. A true attachToParent requires a non-null parent, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_member_order_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMemberOrderDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so a break leaves the failing ID in it. If both tv_pay_price
    // and tv_pay_time are missing, the block exits at tv_pay_price, and that is the only ID
    // reported.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.card_order_info;
      LinearLayout cardOrderInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardOrderInfo == null) {
        break missingId;
      }

      id = R.id.row_discount;
      LinearLayout rowDiscount = ViewBindings.findChildViewById(rootView, id);
      if (rowDiscount == null) {
        break missingId;
      }

      id = R.id.rv_items;
      // findChildViewById searches below the root; a view with this ID but a type other than
      // RecyclerView fails with ClassCastException at this assignment, not with the missing-view
      // error.
      RecyclerView rvItems = ViewBindings.findChildViewById(rootView, id);
      if (rvItems == null) {
        break missingId;
      }

      id = R.id.tv_create_time;
      TextView tvCreateTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCreateTime == null) {
        break missingId;
      }

      id = R.id.tv_discount;
      TextView tvDiscount = ViewBindings.findChildViewById(rootView, id);
      if (tvDiscount == null) {
        break missingId;
      }

      id = R.id.tv_order_no;
      TextView tvOrderNo = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderNo == null) {
        break missingId;
      }

      id = R.id.tv_order_state;
      TextView tvOrderState = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderState == null) {
        break missingId;
      }

      id = R.id.tv_pay_price;
      TextView tvPayPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPayPrice == null) {
        break missingId;
      }

      id = R.id.tv_pay_time;
      TextView tvPayTime = ViewBindings.findChildViewById(rootView, id);
      if (tvPayTime == null) {
        break missingId;
      }

      id = R.id.tv_query_mobile;
      TextView tvQueryMobile = ViewBindings.findChildViewById(rootView, id);
      if (tvQueryMobile == null) {
        break missingId;
      }

      id = R.id.tv_total_price;
      TextView tvTotalPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalPrice == null) {
        break missingId;
      }

      // The cast to LinearLayout assumes the layout's top element has that type, and it runs only
      // after all twelve lookups have succeeded.
      return new ActivityMemberOrderDetailBinding((LinearLayout) rootView, btnBack, cardOrderInfo,
          rowDiscount, rvItems, tvCreateTime, tvDiscount, tvOrderNo, tvOrderState, tvPayPrice,
          tvPayTime, tvQueryMobile, tvTotalPrice);
    }
    // Reached only through a break; converts the numeric ID into its resource name so the
    // exception points at the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
