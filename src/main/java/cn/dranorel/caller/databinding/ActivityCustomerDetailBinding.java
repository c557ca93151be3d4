/*
 * Binds the customer-detail screen. bind looks up 15 required views by id under a LinearLayout
 * root and hands them to the private constructor, so every public field of a returned instance is
 * non-null. Both inflate overloads funnel into bind after inflating detached. If any id is
 * missing, bind throws a NullPointerException naming the first missing one, and no instance is
 * created.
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

/**
 * Instances come only from bind, because the constructor is private. Holding one keeps the root
 * and its 15 child views reachable.
 */
public final class ActivityCustomerDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAddFollow;

  /**
   * btnBack and btnCall are ImageView, while btnAddFollow and btnSaveName are Button. The view
   * behind each id must match its declared type, or bind fails with a ClassCastException.
   */
  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnCall;

  @NonNull
  public final Button btnSaveName;

  @NonNull
  public final EditText etFollow;

  @NonNull
  public final EditText etName;

  @NonNull
  public final LinearLayout layoutCallLogs;

  @NonNull
  public final LinearLayout layoutFollows;

  @NonNull
  public final TextView tvCallCount;

  @NonNull
  public final TextView tvIntention;

  @NonNull
  public final TextView tvNoCalls;

  @NonNull
  public final TextView tvNoFollows;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTitle;

  /**
   * Stores each argument once. The non-null guarantee comes from bind, which checks every view
   * before calling this.
   */
  private ActivityCustomerDetailBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnAddFollow, @NonNull ImageView btnBack, @NonNull ImageView btnCall,
      @NonNull Button btnSaveName, @NonNull EditText etFollow, @NonNull EditText etName,
      @NonNull LinearLayout layoutCallLogs, @NonNull LinearLayout layoutFollows,
      @NonNull TextView tvCallCount, @NonNull TextView tvIntention, @NonNull TextView tvNoCalls,
      @NonNull TextView tvNoFollows, @NonNull TextView tvPhone, @NonNull TextView tvStatus,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAddFollow = btnAddFollow;
    this.btnBack = btnBack;
    this.btnCall = btnCall;
    this.btnSaveName = btnSaveName;
    this.etFollow = etFollow;
    this.etName = etName;
    this.layoutCallLogs = layoutCallLogs;
    this.layoutFollows = layoutFollows;
    this.tvCallCount = tvCallCount;
    this.tvIntention = tvIntention;
    this.tvNoCalls = tvNoCalls;
    this.tvNoFollows = tvNoFollows;
    this.tvPhone = tvPhone;
    this.tvStatus = tvStatus;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attaching, so the root gets no
   * parent-generated layout params.
   */
  @NonNull
  public static ActivityCustomerDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCustomerDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater. The view is created detached and added below
    // only on request, which requires a non-null parent when true.
    View root = inflater.inflate(R.layout.activity_customer_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Because bind runs after addView, a missing view throws only after the root has already been
    // attached.
    return bind(root);
  }

  /**
   * Precondition: rootView is a LinearLayout with all 15 ids below it. Lookups run in a fixed
   * order and stop at the first one that fails.
   */
  @NonNull
  public static ActivityCustomerDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every id is set before its lookup, so a break leaves the failing id in place for the error
    // message. Ids are snake_case while fields are camelCase; for example, layoutCallLogs comes
    // from R.id.layout_call_logs. If btn_add_follow and btn_back exist but btn_call does not, id
    // ends as R.id.btn_call and the remaining twelve lookups are skipped.
    missingId: {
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

      id = R.id.btn_call;
      ImageView btnCall = ViewBindings.findChildViewById(rootView, id);
      if (btnCall == null) {
        break missingId;
      }

      id = R.id.btn_save_name;
      Button btnSaveName = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveName == null) {
        break missingId;
      }

      id = R.id.et_follow;
      EditText etFollow = ViewBindings.findChildViewById(rootView, id);
      if (etFollow == null) {
        break missingId;
      }

      id = R.id.et_name;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.layout_call_logs;
      LinearLayout layoutCallLogs = ViewBindings.findChildViewById(rootView, id);
      if (layoutCallLogs == null) {
        break missingId;
      }

      id = R.id.layout_follows;
      LinearLayout layoutFollows = ViewBindings.findChildViewById(rootView, id);
      if (layoutFollows == null) {
        break missingId;
      }

      id = R.id.tv_call_count;
      TextView tvCallCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCallCount == null) {
        break missingId;
      }

      id = R.id.tv_intention;
      TextView tvIntention = ViewBindings.findChildViewById(rootView, id);
      if (tvIntention == null) {
        break missingId;
      }

      id = R.id.tv_no_calls;
      TextView tvNoCalls = ViewBindings.findChildViewById(rootView, id);
      if (tvNoCalls == null) {
        break missingId;
      }

      id = R.id.tv_no_follows;
      TextView tvNoFollows = ViewBindings.findChildViewById(rootView, id);
      if (tvNoFollows == null) {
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

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all 15 lookups succeed. The cast can still throw a ClassCastException
      // if the root is not a LinearLayout.
      return new ActivityCustomerDetailBinding((LinearLayout) rootView, btnAddFollow, btnBack,
          btnCall, btnSaveName, etFollow, etName, layoutCallLogs, layoutFollows, tvCallCount,
          tvIntention, tvNoCalls, tvNoFollows, tvPhone, tvStatus, tvTitle);
    }
    // Turns the id into its full resource name, such as cn.dranorel.caller:id/tv_title, so the
    // failure names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception propagates to the caller of bind or inflate unchanged.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
