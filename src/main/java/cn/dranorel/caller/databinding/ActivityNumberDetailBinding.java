/*
 * Holds typed references to the views of the number detail screen so callers can reach them
 * without their own lookups. Both inflate overloads build the layout and pass its root to bind.
 * bind finds each required child by id, stops at the first absent one with a NullPointerException
 * that names it, and otherwise hands every reference to the private constructor. The root must be
 * a LinearLayout, and getRoot returns it. Every field is final and set once, so a binding always
 * points at the tree it was bound to.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class ActivityNumberDetailBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final LinearLayout btnCall;

  @NonNull
  public final LinearLayout btnCopy;

  @NonNull
  public final Button btnMark;

  @NonNull
  public final LinearLayout btnSms;

  /**
   * Typed as plain View, so any view class that carries the dot_risk id is accepted.
   */
  @NonNull
  public final View dotRisk;

  @NonNull
  public final LinearLayout layoutCallHistory;

  @NonNull
  public final LinearLayout layoutMarkInfo;

  @NonNull
  public final LinearLayout layoutRisk;

  @NonNull
  public final LinearLayout layoutTypeBadge;

  @NonNull
  public final ProgressBar progressIdentity;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvCallCount;

  @NonNull
  public final TextView tvCompanyName;

  @NonNull
  public final TextView tvMarkCount;

  @NonNull
  public final TextView tvMarkLabel;

  @NonNull
  public final TextView tvNoHistory;

  @NonNull
  public final TextView tvNoMark;

  @NonNull
  public final TextView tvPhoneNumber;

  @NonNull
  public final TextView tvRiskLabel;

  @NonNull
  public final TextView tvTypeBadge;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private ActivityNumberDetailBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull LinearLayout btnCall, @NonNull LinearLayout btnCopy, @NonNull Button btnMark,
      @NonNull LinearLayout btnSms, @NonNull View dotRisk, @NonNull LinearLayout layoutCallHistory,
      @NonNull LinearLayout layoutMarkInfo, @NonNull LinearLayout layoutRisk,
      @NonNull LinearLayout layoutTypeBadge, @NonNull ProgressBar progressIdentity,
      @NonNull TextView tvAvatar, @NonNull TextView tvCallCount, @NonNull TextView tvCompanyName,
      @NonNull TextView tvMarkCount, @NonNull TextView tvMarkLabel, @NonNull TextView tvNoHistory,
      @NonNull TextView tvNoMark, @NonNull TextView tvPhoneNumber, @NonNull TextView tvRiskLabel,
      @NonNull TextView tvTypeBadge) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCall = btnCall;
    this.btnCopy = btnCopy;
    this.btnMark = btnMark;
    this.btnSms = btnSms;
    this.dotRisk = dotRisk;
    this.layoutCallHistory = layoutCallHistory;
    this.layoutMarkInfo = layoutMarkInfo;
    this.layoutRisk = layoutRisk;
    this.layoutTypeBadge = layoutTypeBadge;
    this.progressIdentity = progressIdentity;
    this.tvAvatar = tvAvatar;
    this.tvCallCount = tvCallCount;
    this.tvCompanyName = tvCompanyName;
    this.tvMarkCount = tvMarkCount;
    this.tvMarkLabel = tvMarkLabel;
    this.tvNoHistory = tvNoHistory;
    this.tvNoMark = tvNoMark;
    this.tvPhoneNumber = tvPhoneNumber;
    this.tvRiskLabel = tvRiskLabel;
    this.tvTypeBadge = tvTypeBadge;
  }

  /**
   * Returns the same root view that was passed to bind, narrowed to LinearLayout to match the cast
   * made there.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): with no parent, the root gets no layout params from
   * one and is attached nowhere.
   */
  @NonNull
  public static ActivityNumberDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNumberDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout's own root rather than
    // parent; parent only supplies layout params, and attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_number_detail, parent, false);
    // When attachToParent is true, parent must be non-null, or addView is called on null and
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a root from any source, including an already inflated tree; lookups search below
   * rootView, and rootView itself must be a LinearLayout or the cast at the end throws
   * ClassCastException.
   */
  @NonNull
  public static ActivityNumberDetailBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported below.
    int id;
    // A break leaves this block with id still holding the id whose lookup failed; running through
    // to the return is the only success path.
    missingId: {
      id = R.id.btn_back;
      // findChildViewById returns the view already typed, so a view with this id but an unrelated
      // class fails the assignment with ClassCastException instead of yielding null.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // Example: if btn_back is found but btn_call is absent, id becomes R.id.btn_call, break
      // jumps out, and the later lookups never run, so only btn_call is reported even if others
      // are also absent.
      id = R.id.btn_call;
      LinearLayout btnCall = ViewBindings.findChildViewById(rootView, id);
      if (btnCall == null) {
        break missingId;
      }

      id = R.id.btn_copy;
      LinearLayout btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btn_mark;
      Button btnMark = ViewBindings.findChildViewById(rootView, id);
      if (btnMark == null) {
        break missingId;
      }

      id = R.id.btn_sms;
      LinearLayout btnSms = ViewBindings.findChildViewById(rootView, id);
      if (btnSms == null) {
        break missingId;
      }

      id = R.id.dot_risk;
      View dotRisk = ViewBindings.findChildViewById(rootView, id);
      if (dotRisk == null) {
        break missingId;
      }

      id = R.id.layout_call_history;
      LinearLayout layoutCallHistory = ViewBindings.findChildViewById(rootView, id);
      if (layoutCallHistory == null) {
        break missingId;
      }

      id = R.id.layout_mark_info;
      LinearLayout layoutMarkInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutMarkInfo == null) {
        break missingId;
      }

      id = R.id.layout_risk;
      LinearLayout layoutRisk = ViewBindings.findChildViewById(rootView, id);
      if (layoutRisk == null) {
        break missingId;
      }

      id = R.id.layout_type_badge;
      LinearLayout layoutTypeBadge = ViewBindings.findChildViewById(rootView, id);
      if (layoutTypeBadge == null) {
        break missingId;
      }

      id = R.id.progress_identity;
      ProgressBar progressIdentity = ViewBindings.findChildViewById(rootView, id);
      if (progressIdentity == null) {
        break missingId;
      }

      id = R.id.tv_avatar;
      TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tv_call_count;
      TextView tvCallCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCallCount == null) {
        break missingId;
      }

      id = R.id.tv_company_name;
      TextView tvCompanyName = ViewBindings.findChildViewById(rootView, id);
      if (tvCompanyName == null) {
        break missingId;
      }

      id = R.id.tv_mark_count;
      TextView tvMarkCount = ViewBindings.findChildViewById(rootView, id);
      if (tvMarkCount == null) {
        break missingId;
      }

      id = R.id.tv_mark_label;
      TextView tvMarkLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvMarkLabel == null) {
        break missingId;
      }

      id = R.id.tv_no_history;
      TextView tvNoHistory = ViewBindings.findChildViewById(rootView, id);
      if (tvNoHistory == null) {
        break missingId;
      }

      id = R.id.tv_no_mark;
      TextView tvNoMark = ViewBindings.findChildViewById(rootView, id);
      if (tvNoMark == null) {
        break missingId;
      }

      id = R.id.tv_phone_number;
      TextView tvPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvPhoneNumber == null) {
        break missingId;
      }

      id = R.id.tv_risk_label;
      TextView tvRiskLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvRiskLabel == null) {
        break missingId;
      }

      id = R.id.tv_type_badge;
      TextView tvTypeBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvTypeBadge == null) {
        break missingId;
      }

      // Reached only when all 21 lookups returned non-null.
      return new ActivityNumberDetailBinding((LinearLayout) rootView, btnBack, btnCall, btnCopy,
          btnMark, btnSms, dotRisk, layoutCallHistory, layoutMarkInfo, layoutRisk, layoutTypeBadge,
          progressIdentity, tvAvatar, tvCallCount, tvCompanyName, tvMarkCount, tvMarkLabel,
          tvNoHistory, tvNoMark, tvPhoneNumber, tvRiskLabel, tvTypeBadge);
    }
    // getResourceName turns the failed id into its full package:type/entry name, so the message
    // names the view instead of a bare integer; it throws Resources.NotFoundException if the id
    // has no resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
