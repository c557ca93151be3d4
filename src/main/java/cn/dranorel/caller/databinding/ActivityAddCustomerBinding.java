/*
 * Holds typed references to the views of the activity_add_customer layout: two buttons, a back
 * image and three text inputs, all under a LinearLayout root. Callers either inflate the layout
 * through one of the two inflate overloads or pass an existing view tree to bind. Both paths end
 * in bind, which resolves every child by id before building the instance, so a constructed object
 * never holds a null view.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class ActivityAddCustomerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAdd;

  @NonNull
  public final Button btnAddContinue;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final EditText etName;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final EditText etRemark;

  private ActivityAddCustomerBinding(@NonNull LinearLayout rootView, @NonNull Button btnAdd,
      @NonNull Button btnAddContinue, @NonNull ImageView btnBack, @NonNull EditText etName,
      @NonNull EditText etPhone, @NonNull EditText etRemark) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.btnAddContinue = btnAddContinue;
    this.btnBack = btnBack;
    this.etName = etName;
    this.etPhone = etPhone;
    this.etRemark = etRemark;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAddCustomerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddCustomerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed whatever attachToParent says, so the parent only supplies layout params;
    // attaching happens in addView below, which needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_add_customer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAddCustomerBinding bind(@NonNull View rootView) {
    // Look up each required view; on the first missing one, break out with its id.
    int id;
    missingId: {
      // Lookups run in field order, so if several views are absent, the first one in this sequence
      // is the one reported.
      id = R.id.btn_add;
      Button btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.btn_add_continue;
      Button btnAddContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnAddContinue == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.et_name;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.et_phone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.et_remark;
      EditText etRemark = ViewBindings.findChildViewById(rootView, id);
      if (etRemark == null) {
        break missingId;
      }

      return new ActivityAddCustomerBinding((LinearLayout) rootView, btnAdd, btnAddContinue,
          btnBack, etName, etPhone, etRemark);
    }
    // id still holds the failed lookup: if btn_add through et_name resolve but et_phone does not,
    // the message carries et_phone's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
