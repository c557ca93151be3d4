/*
 * Gives typed access to the call-report screen's views. bind looks up 26 required child views by
 * id under a LinearLayout root and hands them to the private constructor, so each public field is
 * set once and is non-null in any instance that exists. Both inflate overloads end in bind, so the
 * same checks run however the layout is created. A missing id stops construction with a
 * NullPointerException that names that id, and no partly filled binding is ever returned.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

import com.google.android.material.appbar.MaterialToolbar;

/**
 * Instances come only from bind, because the constructor is private. Holding one keeps the root
 * and all 26 child views reachable.
 */
public final class ActivityCallReportBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot. It is the same object that was passed to bind, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The btn fields are declared as TextView, so the view behind each id may be any TextView
   * subclass. A view of an unrelated type fails the implicit cast in bind with a
   * ClassCastException.
   */
  @NonNull
  public final TextView btnBusy;

  @NonNull
  public final TextView btnClose;

  @NonNull
  public final TextView btnConnected;

  @NonNull
  public final TextView btnEmpty;

  @NonNull
  public final TextView btnIntentionA;

  @NonNull
  public final TextView btnIntentionB;

  @NonNull
  public final TextView btnIntentionC;

  @NonNull
  public final TextView btnIntentionD;

  @NonNull
  public final TextView btnIntentionE;

  @NonNull
  public final TextView btnNoAnswer;

  @NonNull
  public final TextView btnNotConnected;

  @NonNull
  public final TextView btnRejected;

  @NonNull
  public final TextView btnSendSms;

  @NonNull
  public final TextView btnShutdown;

  @NonNull
  public final TextView btnSubmit;

  @NonNull
  public final EditText etCustomerName;

  @NonNull
  public final EditText etRemark;

  @NonNull
  public final LinearLayout layoutFailReason;

  @NonNull
  public final LinearLayout layoutNextVisit;

  @NonNull
  public final LinearLayout layoutSaveAsCustomer;

  @NonNull
  public final Spinner spinnerNextVisit;

  @NonNull
  public final SwitchCompat switchSaveAsCustomer;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvCustomerName;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvPhone;

  /**
   * Only stores its arguments. The null checks happen in bind before this is called, which is why
   * every parameter can be marked non-null.
   */
  private ActivityCallReportBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBusy,
      @NonNull TextView btnClose, @NonNull TextView btnConnected, @NonNull TextView btnEmpty,
      @NonNull TextView btnIntentionA, @NonNull TextView btnIntentionB,
      @NonNull TextView btnIntentionC, @NonNull TextView btnIntentionD,
      @NonNull TextView btnIntentionE, @NonNull TextView btnNoAnswer,
      @NonNull TextView btnNotConnected, @NonNull TextView btnRejected,
      @NonNull TextView btnSendSms, @NonNull TextView btnShutdown, @NonNull TextView btnSubmit,
      @NonNull EditText etCustomerName, @NonNull EditText etRemark,
      @NonNull LinearLayout layoutFailReason, @NonNull LinearLayout layoutNextVisit,
      @NonNull LinearLayout layoutSaveAsCustomer, @NonNull Spinner spinnerNextVisit,
      @NonNull SwitchCompat switchSaveAsCustomer, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvCustomerName, @NonNull TextView tvDuration,
      @NonNull TextView tvPhone) {
    this.rootView = rootView;
    this.btnBusy = btnBusy;
    this.btnClose = btnClose;
    this.btnConnected = btnConnected;
    this.btnEmpty = btnEmpty;
    this.btnIntentionA = btnIntentionA;
    this.btnIntentionB = btnIntentionB;
    this.btnIntentionC = btnIntentionC;
    this.btnIntentionD = btnIntentionD;
    this.btnIntentionE = btnIntentionE;
    this.btnNoAnswer = btnNoAnswer;
    this.btnNotConnected = btnNotConnected;
    this.btnRejected = btnRejected;
    this.btnSendSms = btnSendSms;
    this.btnShutdown = btnShutdown;
    this.btnSubmit = btnSubmit;
    this.etCustomerName = etCustomerName;
    this.etRemark = etRemark;
    this.layoutFailReason = layoutFailReason;
    this.layoutNextVisit = layoutNextVisit;
    this.layoutSaveAsCustomer = layoutSaveAsCustomer;
    this.spinnerNextVisit = spinnerNextVisit;
    this.switchSaveAsCustomer = switchSaveAsCustomer;
    this.toolbar = toolbar;
    this.tvCustomerName = tvCustomerName;
    this.tvDuration = tvDuration;
    this.tvPhone = tvPhone;
  }

  /**
   * Returns the LinearLayout itself, which is the view a caller shows or adds to a parent.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attaching. The root therefore gets
   * no layout params generated from a parent.
   */
  @NonNull
  public static ActivityCallReportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToParent always false, so the view is created detached and parent, when
   * given, only supplies layout params. The root is then added by hand only when asked. Passing
   * true with a null parent throws a NullPointerException at addView.
   */
  @NonNull
  public static ActivityCallReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_call_report, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView. If a view is missing, the exception is thrown only after the
    // root has already been added to parent.
    return bind(root);
  }

  /**
   * Precondition: rootView is a LinearLayout that contains all 26 ids below it. Otherwise the cast
   * or one of the lookups throws instead of returning.
   */
  @NonNull
  public static ActivityCallReportBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup writes id before it searches, so a null result breaks out of this block with id
    // still holding the first missing view's id for the error below. The order of the checks
    // decides which id is reported when several are missing. For example, if btnBusy is found but
    // btnClose is not, the break leaves id = R.id.btnClose and none of the later views are looked
    // up.
    missingId: {
      id = R.id.btnBusy;
      TextView btnBusy = ViewBindings.findChildViewById(rootView, id);
      if (btnBusy == null) {
        break missingId;
      }

      id = R.id.btnClose;
      TextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnConnected;
      TextView btnConnected = ViewBindings.findChildViewById(rootView, id);
      if (btnConnected == null) {
        break missingId;
      }

      id = R.id.btnEmpty;
      TextView btnEmpty = ViewBindings.findChildViewById(rootView, id);
      if (btnEmpty == null) {
        break missingId;
      }

      id = R.id.btnIntentionA;
      TextView btnIntentionA = ViewBindings.findChildViewById(rootView, id);
      if (btnIntentionA == null) {
        break missingId;
      }

      id = R.id.btnIntentionB;
      TextView btnIntentionB = ViewBindings.findChildViewById(rootView, id);
      if (btnIntentionB == null) {
        break missingId;
      }

      id = R.id.btnIntentionC;
      TextView btnIntentionC = ViewBindings.findChildViewById(rootView, id);
      if (btnIntentionC == null) {
        break missingId;
      }

      id = R.id.btnIntentionD;
      TextView btnIntentionD = ViewBindings.findChildViewById(rootView, id);
      if (btnIntentionD == null) {
        break missingId;
      }

      id = R.id.btnIntentionE;
      TextView btnIntentionE = ViewBindings.findChildViewById(rootView, id);
      if (btnIntentionE == null) {
        break missingId;
      }

      id = R.id.btnNoAnswer;
      TextView btnNoAnswer = ViewBindings.findChildViewById(rootView, id);
      if (btnNoAnswer == null) {
        break missingId;
      }

      id = R.id.btnNotConnected;
      TextView btnNotConnected = ViewBindings.findChildViewById(rootView, id);
      if (btnNotConnected == null) {
        break missingId;
      }

      id = R.id.btnRejected;
      TextView btnRejected = ViewBindings.findChildViewById(rootView, id);
      if (btnRejected == null) {
        break missingId;
      }

      id = R.id.btnSendSms;
      TextView btnSendSms = ViewBindings.findChildViewById(rootView, id);
      if (btnSendSms == null) {
        break missingId;
      }

      id = R.id.btnShutdown;
      TextView btnShutdown = ViewBindings.findChildViewById(rootView, id);
      if (btnShutdown == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      TextView btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.etCustomerName;
      EditText etCustomerName = ViewBindings.findChildViewById(rootView, id);
      if (etCustomerName == null) {
        break missingId;
      }

      id = R.id.etRemark;
      EditText etRemark = ViewBindings.findChildViewById(rootView, id);
      if (etRemark == null) {
        break missingId;
      }

      id = R.id.layoutFailReason;
      LinearLayout layoutFailReason = ViewBindings.findChildViewById(rootView, id);
      if (layoutFailReason == null) {
        break missingId;
      }

      id = R.id.layoutNextVisit;
      LinearLayout layoutNextVisit = ViewBindings.findChildViewById(rootView, id);
      if (layoutNextVisit == null) {
        break missingId;
      }

      id = R.id.layoutSaveAsCustomer;
      LinearLayout layoutSaveAsCustomer = ViewBindings.findChildViewById(rootView, id);
      if (layoutSaveAsCustomer == null) {
        break missingId;
      }

      id = R.id.spinnerNextVisit;
      Spinner spinnerNextVisit = ViewBindings.findChildViewById(rootView, id);
      if (spinnerNextVisit == null) {
        break missingId;
      }

      id = R.id.switchSaveAsCustomer;
      SwitchCompat switchSaveAsCustomer = ViewBindings.findChildViewById(rootView, id);
      if (switchSaveAsCustomer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvCustomerName;
      TextView tvCustomerName = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomerName == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvPhone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      // Reached only when all 26 lookups found a view. The cast still throws ClassCastException if
      // the root is some other kind of view, even when every child was found.
      return new ActivityCallReportBinding((LinearLayout) rootView, btnBusy, btnClose, btnConnected,
          btnEmpty, btnIntentionA, btnIntentionB, btnIntentionC, btnIntentionD, btnIntentionE,
          btnNoAnswer, btnNotConnected, btnRejected, btnSendSms, btnShutdown, btnSubmit,
          etCustomerName, etRemark, layoutFailReason, layoutNextVisit, layoutSaveAsCustomer,
          spinnerNextVisit, switchSaveAsCustomer, toolbar, tvCustomerName, tvDuration, tvPhone);
    }
    // Resolves the id to its full resource name, such as cn.dranorel.caller:id/btnBusy, so the
    // error names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing here catches the exception, so callers of bind or inflate receive it directly.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
