/*
 * Binds the activity_mark_result layout to seventeen typed view fields plus its LinearLayout root.
 * The fields cover a toolbar, a swipe-to-refresh container, a RecyclerView, several text labels, a
 * locked-hint card, a select-all bar and an order bar with its buttons. The inflate overloads
 * build the view tree and hand the root to bind. bind resolves each required child by ID, stops at
 * the first one that is absent, and only then calls the private constructor. After construction
 * the instance just stores references; nothing here changes the views or keeps other state.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class ActivityMarkResultBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the return type to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout barSelectAll;

  @NonNull
  public final ImageButton btnBack;

  /**
   * Typed as TextView, not Button, so the select-all control is used through the TextView API; if
   * the layout element is not a TextView or subclass, the assignment in bind throws
   * ClassCastException.
   */
  @NonNull
  public final TextView btnSelectAll;

  @NonNull
  public final Button btnSubmitOrder;

  @NonNull
  public final Button btnUnlock;

  @NonNull
  public final LinearLayout cardLockedHint;

  @NonNull
  public final LinearLayout orderBar;

  @NonNull
  public final RecyclerView rvPlatforms;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final TextView tvLocation;

  @NonNull
  public final TextView tvLockedHint;

  @NonNull
  public final TextView tvOrderDiscount;

  @NonNull
  public final TextView tvOrderSummary;

  @NonNull
  public final TextView tvPhoneHero;

  @NonNull
  public final TextView tvQueryingHint;

  @NonNull
  public final TextView tvRemaining;

  /**
   * Arguments arrive in the same order that bind looks them up; because the constructor is
   * private, bind is the only creator, so every field is non-null once an instance exists.
   */
  private ActivityMarkResultBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout barSelectAll, @NonNull ImageButton btnBack,
      @NonNull TextView btnSelectAll, @NonNull Button btnSubmitOrder, @NonNull Button btnUnlock,
      @NonNull LinearLayout cardLockedHint, @NonNull LinearLayout orderBar,
      @NonNull RecyclerView rvPlatforms, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull LinearLayout toolbar, @NonNull TextView tvLocation, @NonNull TextView tvLockedHint,
      @NonNull TextView tvOrderDiscount, @NonNull TextView tvOrderSummary,
      @NonNull TextView tvPhoneHero, @NonNull TextView tvQueryingHint,
      @NonNull TextView tvRemaining) {
    this.rootView = rootView;
    this.barSelectAll = barSelectAll;
    this.btnBack = btnBack;
    this.btnSelectAll = btnSelectAll;
    this.btnSubmitOrder = btnSubmitOrder;
    this.btnUnlock = btnUnlock;
    this.cardLockedHint = cardLockedHint;
    this.orderBar = orderBar;
    this.rvPlatforms = rvPlatforms;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
    this.tvLocation = tvLocation;
    this.tvLockedHint = tvLockedHint;
    this.tvOrderDiscount = tvOrderDiscount;
    this.tvOrderSummary = tvOrderSummary;
    this.tvPhoneHero = tvPhoneHero;
    this.tvQueryingHint = tvQueryingHint;
    this.tvRemaining = tvRemaining;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMarkResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument overload with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMarkResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null because addView is called on it
    // directly. The root is added only after inflation finishes, with the parent's layout params
    // already applied.
    View root = inflater.inflate(R.layout.activity_mark_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMarkResultBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in alphabetical order of ID, and id is updated before each one. If both
    // order_bar and tv_remaining are missing, the block exits at order_bar, so the exception
    // reports order_bar and never reaches tv_remaining.
    missingId: {
      id = R.id.bar_select_all;
      LinearLayout barSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (barSelectAll == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_select_all;
      TextView btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      id = R.id.btn_submit_order;
      Button btnSubmitOrder = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitOrder == null) {
        break missingId;
      }

      id = R.id.btn_unlock;
      Button btnUnlock = ViewBindings.findChildViewById(rootView, id);
      if (btnUnlock == null) {
        break missingId;
      }

      id = R.id.card_locked_hint;
      LinearLayout cardLockedHint = ViewBindings.findChildViewById(rootView, id);
      if (cardLockedHint == null) {
        break missingId;
      }

      id = R.id.order_bar;
      LinearLayout orderBar = ViewBindings.findChildViewById(rootView, id);
      if (orderBar == null) {
        break missingId;
      }

      id = R.id.rv_platforms;
      // The layout must use the AndroidX RecyclerView here, and the AndroidX SwipeRefreshLayout
      // for swipe_refresh below, or a subclass of each; any other class fails the assignment with
      // ClassCastException rather than returning null.
      RecyclerView rvPlatforms = ViewBindings.findChildViewById(rootView, id);
      if (rvPlatforms == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_location;
      TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvLocation == null) {
        break missingId;
      }

      id = R.id.tv_locked_hint;
      TextView tvLockedHint = ViewBindings.findChildViewById(rootView, id);
      if (tvLockedHint == null) {
        break missingId;
      }

      id = R.id.tv_order_discount;
      TextView tvOrderDiscount = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderDiscount == null) {
        break missingId;
      }

      id = R.id.tv_order_summary;
      TextView tvOrderSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderSummary == null) {
        break missingId;
      }

      id = R.id.tv_phone_hero;
      TextView tvPhoneHero = ViewBindings.findChildViewById(rootView, id);
      if (tvPhoneHero == null) {
        break missingId;
      }

      id = R.id.tv_querying_hint;
      TextView tvQueryingHint = ViewBindings.findChildViewById(rootView, id);
      if (tvQueryingHint == null) {
        break missingId;
      }

      id = R.id.tv_remaining;
      TextView tvRemaining = ViewBindings.findChildViewById(rootView, id);
      if (tvRemaining == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a LinearLayout. Any other root type throws
      // ClassCastException here, and this happens only after all seventeen child lookups have
      // succeeded.
      return new ActivityMarkResultBinding((LinearLayout) rootView, barSelectAll, btnBack,
          btnSelectAll, btnSubmitOrder, btnUnlock, cardLockedHint, orderBar, rvPlatforms,
          swipeRefresh, toolbar, tvLocation, tvLockedHint, tvOrderDiscount, tvOrderSummary,
          tvPhoneHero, tvQueryingHint, tvRemaining);
    }
    // Reached only through a break; getResourceName converts the failing numeric ID into its full
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
