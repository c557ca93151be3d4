/*
 * Binds the dialog_task_settings layout: a LinearLayout holding an interval text field, two
 * spinners and a switch. The inflate methods inflate the layout and pass it to bind, and bind
 * resolves the four views in order. An instance is created only when all four exist, so its fields
 * are never null.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class DialogTaskSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etTaskInterval;

  @NonNull
  public final Spinner spinnerAntiBlock;

  @NonNull
  public final Spinner spinnerTaskSim;

  /**
   * android.widget.Switch, not a Material switch, so the view under sw_task_popup must be a Switch
   * or one of its subclasses.
   */
  @NonNull
  public final Switch swTaskPopup;

  private DialogTaskSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull EditText etTaskInterval, @NonNull Spinner spinnerAntiBlock,
      @NonNull Spinner spinnerTaskSim, @NonNull Switch swTaskPopup) {
    this.rootView = rootView;
    this.etTaskInterval = etTaskInterval;
    this.spinnerAntiBlock = spinnerAntiBlock;
    this.spinnerTaskSim = spinnerTaskSim;
    this.swTaskPopup = swTaskPopup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTaskSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching, then adds the root to parent only on request. A true
   * attachToParent therefore needs a non-null parent.
   */
  @NonNull
  public static DialogTaskSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_task_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTaskSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still set to the id that failed. If et_task_interval and
    // spinner_anti_block exist but spinner_task_sim does not, the exception names
    // spinner_task_sim.
    missingId: {
      id = R.id.et_task_interval;
      EditText etTaskInterval = ViewBindings.findChildViewById(rootView, id);
      if (etTaskInterval == null) {
        break missingId;
      }

      id = R.id.spinner_anti_block;
      Spinner spinnerAntiBlock = ViewBindings.findChildViewById(rootView, id);
      if (spinnerAntiBlock == null) {
        break missingId;
      }

      id = R.id.spinner_task_sim;
      Spinner spinnerTaskSim = ViewBindings.findChildViewById(rootView, id);
      if (spinnerTaskSim == null) {
        break missingId;
      }

      id = R.id.sw_task_popup;
      Switch swTaskPopup = ViewBindings.findChildViewById(rootView, id);
      if (swTaskPopup == null) {
        break missingId;
      }

      return new DialogTaskSettingsBinding((LinearLayout) rootView, etTaskInterval,
          spinnerAntiBlock, spinnerTaskSim, swTaskPopup);
    }
    // getResourceName converts the id into its full resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
