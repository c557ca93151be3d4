/*
 * Holds typed references to the views of the layout_pay_method_popup layout: a LinearLayout root
 * holding two LinearLayout option containers, a cancel TextView and an amount TextView. The
 * inflate overloads inflate that layout and pass its root to bind. bind resolves the four children
 * by id and throws an exception naming the first one it does not find.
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

/**
 * 支付方式选择弹窗
 */
public final class LayoutPayMethodPopupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnPayAlipay;

  @NonNull
  public final TextView btnPayCancel;

  @NonNull
  public final LinearLayout btnPayWechat;

  @NonNull
  public final TextView tvPayAmount;

  private LayoutPayMethodPopupBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout btnPayAlipay, @NonNull TextView btnPayCancel,
      @NonNull LinearLayout btnPayWechat, @NonNull TextView tvPayAmount) {
    this.rootView = rootView;
    this.btnPayAlipay = btnPayAlipay;
    this.btnPayCancel = btnPayCancel;
    this.btnPayWechat = btnPayWechat;
    this.tvPayAmount = tvPayAmount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutPayMethodPopupBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the popup's root is inflated detached and its layout params are left
    // unresolved.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutPayMethodPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the popup's own root. Attaching, when asked for, is
    // done by hand below and needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_pay_method_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutPayMethodPopupBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before each lookup, so after a break it holds the id that was not found.
    // Lookups stop at that first gap: a missing btn_pay_wechat is reported even if tv_pay_amount
    // is missing too.
    missingId: {
      id = R.id.btn_pay_alipay;
      LinearLayout btnPayAlipay = ViewBindings.findChildViewById(rootView, id);
      if (btnPayAlipay == null) {
        break missingId;
      }

      id = R.id.btn_pay_cancel;
      TextView btnPayCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnPayCancel == null) {
        break missingId;
      }

      id = R.id.btn_pay_wechat;
      LinearLayout btnPayWechat = ViewBindings.findChildViewById(rootView, id);
      if (btnPayWechat == null) {
        break missingId;
      }

      id = R.id.tv_pay_amount;
      TextView tvPayAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvPayAmount == null) {
        break missingId;
      }

      // rootView must itself be a LinearLayout, or this cast throws ClassCastException.
      return new LayoutPayMethodPopupBinding((LinearLayout) rootView, btnPayAlipay, btnPayCancel,
          btnPayWechat, tvPayAmount);
    }
    // The failing id is turned into its full resource name so the message shows which view is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
