/*
 * Gives typed references to the fragment_member_mine layout: a logout button, four TextViews and
 * eight menu rows, each row wrapped in its own ItemMineMenuBinding. Callers inflate through either
 * inflate overload or pass an existing root to bind. Every path finishes in bind, which resolves
 * each child by ID in a fixed order. It either returns a fully populated instance or throws a
 * NullPointerException naming the first ID it could not find. getRoot exposes the root as a
 * ScrollView.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

import com.google.android.material.button.MaterialButton;

public final class FragmentMemberMineBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnLogout;

  /**
   * Holds a nested binding instead of a raw view; bind builds it from the view found under
   * R.id.menu_about. The other seven menu fields follow the same pattern.
   */
  @NonNull
  public final ItemMineMenuBinding menuAbout;

  @NonNull
  public final ItemMineMenuBinding menuActivateCall;

  @NonNull
  public final ItemMineMenuBinding menuCallGuard;

  @NonNull
  public final ItemMineMenuBinding menuCallLogMark;

  @NonNull
  public final ItemMineMenuBinding menuCheckUpdate;

  @NonNull
  public final ItemMineMenuBinding menuCustomerService;

  @NonNull
  public final ItemMineMenuBinding menuMarkQuery;

  @NonNull
  public final ItemMineMenuBinding menuMyOrders;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvVipBadge;

  /**
   * Stores views and nested bindings that bind has already resolved, with no checks; being
   * private, it is reached only through bind.
   */
  private FragmentMemberMineBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnLogout, @NonNull ItemMineMenuBinding menuAbout,
      @NonNull ItemMineMenuBinding menuActivateCall, @NonNull ItemMineMenuBinding menuCallGuard,
      @NonNull ItemMineMenuBinding menuCallLogMark, @NonNull ItemMineMenuBinding menuCheckUpdate,
      @NonNull ItemMineMenuBinding menuCustomerService, @NonNull ItemMineMenuBinding menuMarkQuery,
      @NonNull ItemMineMenuBinding menuMyOrders, @NonNull TextView tvAvatar,
      @NonNull TextView tvNickname, @NonNull TextView tvPhone, @NonNull TextView tvVipBadge) {
    this.rootView = rootView;
    this.btnLogout = btnLogout;
    this.menuAbout = menuAbout;
    this.menuActivateCall = menuActivateCall;
    this.menuCallGuard = menuCallGuard;
    this.menuCallLogMark = menuCallLogMark;
    this.menuCheckUpdate = menuCheckUpdate;
    this.menuCustomerService = menuCustomerService;
    this.menuMarkQuery = menuMarkQuery;
    this.menuMyOrders = menuMyOrders;
    this.tvAvatar = tvAvatar;
    this.tvNickname = tvNickname;
    this.tvPhone = tvPhone;
    this.tvVipBadge = tvVipBadge;
  }

  /**
   * Returns the root typed as ScrollView, so callers need no cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates detached with no parent; the caller is responsible for adding the returned root to a
   * container.
   */
  @NonNull
  public static FragmentMemberMineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMemberMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that root is the layout's own top view, which bind must cast to
    // ScrollView; attaching here would make LayoutInflater return parent instead.
    View root = inflater.inflate(R.layout.fragment_member_mine, parent, false);
    // A null parent combined with attachToParent true throws NullPointerException at this addView
    // call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects rootView to be this layout's ScrollView root, with all thirteen IDs present beneath
   * it.
   */
  @NonNull
  public static FragmentMemberMineBinding bind(@NonNull View rootView) {
    // Look up each required view; the first missing one is reported by its ID.
    int id;
    // Any null lookup breaks to the name lookup and throw after the block. id was set just before
    // that lookup, so it identifies the missing view.
    missingId: {
      id = R.id.btn_logout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.menu_about;
      // Menu rows are fetched as plain View because only their presence is checked here.
      // ItemMineMenuBinding.bind then takes the row, and any exception it throws reaches the
      // caller as is, not as the message built below.
      View menuAbout = ViewBindings.findChildViewById(rootView, id);
      if (menuAbout == null) {
        break missingId;
      }
      // Called only after the null check, so the nested bind is never handed null.
      ItemMineMenuBinding binding_menuAbout = ItemMineMenuBinding.bind(menuAbout);

      id = R.id.menu_activate_call;
      View menuActivateCall = ViewBindings.findChildViewById(rootView, id);
      if (menuActivateCall == null) {
        break missingId;
      }
      ItemMineMenuBinding binding_menuActivateCall = ItemMineMenuBinding.bind(menuActivateCall);

      id = R.id.menu_call_guard;
      View menuCallGuard = ViewBindings.findChildViewById(rootView, id);
      if (menuCallGuard == null) {
        break missingId;
      }
      ItemMineMenuBinding binding_menuCallGuard = ItemMineMenuBinding.bind(menuCallGuard);

      id = R.id.menu_call_log_mark;
      View menuCallLogMark = ViewBindings.findChildViewById(rootView, id);
      if (menuCallLogMark == null) {
        break missingId;
      }
      ItemMineMenuBinding binding_menuCallLogMark = ItemMineMenuBinding.bind(menuCallLogMark);

      id = R.id.menu_check_update;
      View menuCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (menuCheckUpdate == null) {
        break missingId;
      }
      ItemMineMenuBinding binding_menuCheckUpdate = ItemMineMenuBinding.bind(menuCheckUpdate);

      id = R.id.menu_customer_service;
      View menuCustomerService = ViewBindings.findChildViewById(rootView, id);
      if (menuCustomerService == null) {
        break missingId;
      }
      ItemMineMenuBinding binding_menuCustomerService = ItemMineMenuBinding.bind(menuCustomerService);

      id = R.id.menu_mark_query;
      View menuMarkQuery = ViewBindings.findChildViewById(rootView, id);
      if (menuMarkQuery == null) {
        break missingId;
      }
      ItemMineMenuBinding binding_menuMarkQuery = ItemMineMenuBinding.bind(menuMarkQuery);

      id = R.id.menu_my_orders;
      View menuMyOrders = ViewBindings.findChildViewById(rootView, id);
      if (menuMyOrders == null) {
        break missingId;
      }
      ItemMineMenuBinding binding_menuMyOrders = ItemMineMenuBinding.bind(menuMyOrders);

      // From here on the lookups are typed TextView, so a view of another class under one of these
      // IDs fails with ClassCastException at the assignment, not as a missing-view error.
      id = R.id.tv_avatar;
      TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tv_nickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tv_phone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      id = R.id.tv_vip_badge;
      TextView tvVipBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvVipBadge == null) {
        break missingId;
      }

      // Passes the nested bindings, not the raw row views, into the constructor. The root cast
      // fails with ClassCastException if the layout's top view is not a ScrollView.
      return new FragmentMemberMineBinding((ScrollView) rootView, btnLogout, binding_menuAbout,
          binding_menuActivateCall, binding_menuCallGuard, binding_menuCallLogMark,
          binding_menuCheckUpdate, binding_menuCustomerService, binding_menuMarkQuery,
          binding_menuMyOrders, tvAvatar, tvNickname, tvPhone, tvVipBadge);
    }
    // Reports the full resource name of the first missing view, e.g.
    // "cn.dranorel.caller:id/tv_phone".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
