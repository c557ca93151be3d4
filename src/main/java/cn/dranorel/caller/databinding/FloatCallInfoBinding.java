/*
 * Binds the float_call_info layout, whose root is a FrameLayout holding five TextViews. Callers
 * either inflate it through inflate or wrap an existing root with bind. bind looks up each view by
 * id, and construction happens only after all five lookups succeed. These ids use camelCase names,
 * so the R.id constants match the field names exactly.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class FloatCallInfoBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts to FrameLayout, so a root of any other class fails there.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView tvArea;

  @NonNull
  public final TextView tvCustomerName;

  @NonNull
  public final TextView tvIntention;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvRemark;

  /**
   * Reached only from bind, once every text view has been found.
   */
  private FloatCallInfoBinding(@NonNull FrameLayout rootView, @NonNull TextView tvArea,
      @NonNull TextView tvCustomerName, @NonNull TextView tvIntention, @NonNull TextView tvPhone,
      @NonNull TextView tvRemark) {
    this.rootView = rootView;
    this.tvArea = tvArea;
    this.tvCustomerName = tvCustomerName;
    this.tvIntention = tvIntention;
    this.tvPhone = tvPhone;
    this.tvRemark = tvRemark;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatCallInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is never asked to attach. Adding the root manually keeps bind working on the
   * layout's root. When attachToParent is true, parent must be non-null.
   */
  @NonNull
  public static FloatCallInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.float_call_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatCallInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each id is assigned before its lookup, so a break leaves id at the first absent view. If
    // tvArea and tvCustomerName are found but tvIntention is not, the message names tvIntention.
    missingId: {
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

      id = R.id.tvRemark;
      TextView tvRemark = ViewBindings.findChildViewById(rootView, id);
      if (tvRemark == null) {
        break missingId;
      }

      return new FloatCallInfoBinding((FrameLayout) rootView, tvArea, tvCustomerName, tvIntention,
          tvPhone, tvRemark);
    }
    // Reached only through a break. The exception carries the resource name of the first view that
    // could not be found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
