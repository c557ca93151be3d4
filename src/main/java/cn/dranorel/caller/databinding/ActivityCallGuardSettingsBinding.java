/*
 * Binds the activity_call_guard_settings layout to typed fields: two Material buttons, a back
 * ImageButton, two LinearLayout rows, a Switch and three status text views under a LinearLayout
 * root. Callers inflate the layout with one of the two inflate overloads or bind an existing tree
 * directly. bind walks nine ids in field order and builds the object only when each is found;
 * otherwise it throws with the first missing id's resource name.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

import com.google.android.material.button.MaterialButton;

public final class ActivityCallGuardSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAutoStart;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnTestOverlay;

  /**
   * Bound as a container view, not a widget; the lookup requires a LinearLayout with this id
   * somewhere below the root.
   */
  @NonNull
  public final LinearLayout rowOverlayPerm;

  @NonNull
  public final LinearLayout rowPhonePerm;

  /**
   * Uses the framework Switch class, so the view under this id must be that type or a subclass, or
   * the cast in bind fails.
   */
  @NonNull
  public final Switch swCallGuard;

  @NonNull
  public final TextView tvOverlayPermStatus;

  @NonNull
  public final TextView tvPhonePermStatus;

  @NonNull
  public final TextView tvServiceStatus;

  private ActivityCallGuardSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAutoStart, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnTestOverlay, @NonNull LinearLayout rowOverlayPerm,
      @NonNull LinearLayout rowPhonePerm, @NonNull Switch swCallGuard,
      @NonNull TextView tvOverlayPermStatus, @NonNull TextView tvPhonePermStatus,
      @NonNull TextView tvServiceStatus) {
    this.rootView = rootView;
    this.btnAutoStart = btnAutoStart;
    this.btnBack = btnBack;
    this.btnTestOverlay = btnTestOverlay;
    this.rowOverlayPerm = rowOverlayPerm;
    this.rowPhonePerm = rowPhonePerm;
    this.swCallGuard = swCallGuard;
    this.tvOverlayPermStatus = tvOverlayPermStatus;
    this.tvPhonePermStatus = tvPhonePermStatus;
    this.tvServiceStatus = tvServiceStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallGuardSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: no parent for layout params and nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallGuardSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent only lends layout params; attachment happens
    // through the explicit addView, which needs a non-null parent if attachToParent is true.
    View root = inflater.inflate(R.layout.activity_call_guard_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallGuardSettingsBinding bind(@NonNull View rootView) {
    // Look up each required view; on the first missing one, break out with its id.
    int id;
    missingId: {
      id = R.id.btn_auto_start;
      // MaterialButton comes from the Material Components library; a plain Button under this id
      // fails the cast instead of being reported as missing.
      MaterialButton btnAutoStart = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoStart == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_test_overlay;
      MaterialButton btnTestOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnTestOverlay == null) {
        break missingId;
      }

      id = R.id.row_overlay_perm;
      LinearLayout rowOverlayPerm = ViewBindings.findChildViewById(rootView, id);
      if (rowOverlayPerm == null) {
        break missingId;
      }

      id = R.id.row_phone_perm;
      LinearLayout rowPhonePerm = ViewBindings.findChildViewById(rootView, id);
      if (rowPhonePerm == null) {
        break missingId;
      }

      id = R.id.sw_call_guard;
      Switch swCallGuard = ViewBindings.findChildViewById(rootView, id);
      if (swCallGuard == null) {
        break missingId;
      }

      id = R.id.tv_overlay_perm_status;
      TextView tvOverlayPermStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlayPermStatus == null) {
        break missingId;
      }

      id = R.id.tv_phone_perm_status;
      TextView tvPhonePermStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPhonePermStatus == null) {
        break missingId;
      }

      id = R.id.tv_service_status;
      TextView tvServiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceStatus == null) {
        break missingId;
      }

      // A non-LinearLayout root throws ClassCastException here, after all nine children were
      // found.
      return new ActivityCallGuardSettingsBinding((LinearLayout) rootView, btnAutoStart, btnBack,
          btnTestOverlay, rowOverlayPerm, rowPhonePerm, swCallGuard, tvOverlayPermStatus,
          tvPhonePermStatus, tvServiceStatus);
    }
    // id is the last value assigned before the break: if btn_auto_start through sw_call_guard
    // resolve and tv_overlay_perm_status does not, the exception names tv_overlay_perm_status and
    // the two later ids are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
