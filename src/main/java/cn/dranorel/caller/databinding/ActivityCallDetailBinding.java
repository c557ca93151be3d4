/*
 * Binds the activity_call_detail layout, the largest of these bindings: three buttons, a back
 * image, one follow-up input and seven text views under a LinearLayout root. Inflation and binding
 * run in a fixed order: inflate builds the tree, optionally adds it to a parent, then hands it to
 * bind. bind checks thirteen ids one after another and builds the object only if all are found.
 * The first absent id stops the chain and is reported by name.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class ActivityCallDetailBinding implements ViewBinding {
  /**
   * Kept private; callers reach it through getRoot, and bind requires it to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAddFollow;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final Button btnRedial;

  @NonNull
  public final Button btnSendSms;

  /**
   * The only editable field in this binding; the other text fields are plain TextViews.
   */
  @NonNull
  public final EditText etFollow;

  @NonNull
  public final TextView tvCustomerName;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvIntention;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvRemark;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTime;

  /**
   * Called only from bind after all thirteen lookups succeed, so no field is ever null.
   */
  private ActivityCallDetailBinding(@NonNull LinearLayout rootView, @NonNull Button btnAddFollow,
      @NonNull ImageView btnBack, @NonNull Button btnRedial, @NonNull Button btnSendSms,
      @NonNull EditText etFollow, @NonNull TextView tvCustomerName, @NonNull TextView tvDuration,
      @NonNull TextView tvIntention, @NonNull TextView tvPhone, @NonNull TextView tvRemark,
      @NonNull TextView tvStatus, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.btnAddFollow = btnAddFollow;
    this.btnBack = btnBack;
    this.btnRedial = btnRedial;
    this.btnSendSms = btnSendSms;
    this.etFollow = etFollow;
    this.tvCustomerName = tvCustomerName;
    this.tvDuration = tvDuration;
    this.tvIntention = tvIntention;
    this.tvPhone = tvPhone;
    this.tvRemark = tvRemark;
    this.tvStatus = tvStatus;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for detached inflation: null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; a parent passed here only shapes layout params until addView
    // runs, and that call needs the parent to be non-null.
    View root = inflater.inflate(R.layout.activity_call_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallDetailBinding bind(@NonNull View rootView) {
    // Look up each required view; on the first missing one, break out with its id.
    int id;
    missingId: {
      // Each step stores the id first, so a break leaves id pointing at the view that was not
      // found.
      id = R.id.btn_add_follow;
      Button btnAddFollow = ViewBindings.findChildViewById(rootView, id);
      if (btnAddFollow == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_redial;
      Button btnRedial = ViewBindings.findChildViewById(rootView, id);
      if (btnRedial == null) {
        break missingId;
      }

      id = R.id.btn_send_sms;
      Button btnSendSms = ViewBindings.findChildViewById(rootView, id);
      if (btnSendSms == null) {
        break missingId;
      }

      id = R.id.et_follow;
      EditText etFollow = ViewBindings.findChildViewById(rootView, id);
      if (etFollow == null) {
        break missingId;
      }

      id = R.id.tv_customer_name;
      TextView tvCustomerName = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomerName == null) {
        break missingId;
      }

      id = R.id.tv_duration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tv_intention;
      TextView tvIntention = ViewBindings.findChildViewById(rootView, id);
      if (tvIntention == null) {
        break missingId;
      }

      id = R.id.tv_phone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      id = R.id.tv_remark;
      TextView tvRemark = ViewBindings.findChildViewById(rootView, id);
      if (tvRemark == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout, even when
      // every child was found.
      return new ActivityCallDetailBinding((LinearLayout) rootView, btnAddFollow, btnBack,
          btnRedial, btnSendSms, etFollow, tvCustomerName, tvDuration, tvIntention, tvPhone,
          tvRemark, tvStatus, tvTime);
    }
    // Example: if every lookup before tv_remark succeeds and tv_remark is missing, the last three
    // are never tried and the message names tv_remark.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
