/*
 * Binds the views of the dial settings layout to typed fields, so an activity can reach them
 * without doing its own lookups. A caller either inflates the layout through one of the two
 * inflate methods, which both end in bind, or passes an already inflated root straight to bind.
 * bind looks up each view id in turn and throws at the first one that is absent. Otherwise it
 * hands all the found views to the private constructor, which stores them in final fields. The
 * instance holds no other state, and getRoot returns the top LinearLayout that the caller places
 * on screen.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class ActivityDialSettingsBinding implements ViewBinding {
  /**
   * The root is kept private and is exposed only through getRoot. bind casts the root it receives
   * to LinearLayout, so a layout whose top element is another view type fails there with a
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below is final and is set once by the constructor from a view that bind
   * found under the root, so it is never null on a built instance. Reading a field gives the live
   * view in the hierarchy.
   */
  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final EditText etInterval;

  @NonNull
  public final EditText etMaxCalls;

  @NonNull
  public final EditText etPreviewCountdown;

  @NonNull
  public final LinearLayout layoutDefaultSim;

  @NonNull
  public final LinearLayout layoutFixedSim;

  @NonNull
  public final LinearLayout layoutPreviewCountdown;

  @NonNull
  public final LinearLayout llSimPhonesContainer;

  @NonNull
  public final RadioButton rbChannelSim;

  @NonNull
  public final RadioButton rbChannelSip;

  @NonNull
  public final RadioButton rbFixedSim;

  @NonNull
  public final RadioButton rbModeAuto;

  @NonNull
  public final RadioButton rbModeManual;

  @NonNull
  public final RadioButton rbModePreview;

  @NonNull
  public final RadioButton rbRoundRobin;

  @NonNull
  public final RadioButton rbSmart;

  @NonNull
  public final RadioGroup rgCallChannel;

  @NonNull
  public final RadioGroup rgDialMode;

  @NonNull
  public final RadioGroup rgSimStrategy;

  @NonNull
  public final Spinner spinnerDefaultSim;

  @NonNull
  public final Spinner spinnerFixedSim;

  @NonNull
  public final Switch swShowReport;

  @NonNull
  public final TextView tvSimInfo;

  @NonNull
  public final TextView tvTimeEnd;

  @NonNull
  public final TextView tvTimeStart;

  /**
   * The constructor is private, so an instance can only come from bind, either directly or through
   * inflate, and bind guarantees that every argument was found and is non-null. The arguments
   * arrive in the same order as the fields are declared.
   */
  private ActivityDialSettingsBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull Button btnSave, @NonNull EditText etInterval, @NonNull EditText etMaxCalls,
      @NonNull EditText etPreviewCountdown, @NonNull LinearLayout layoutDefaultSim,
      @NonNull LinearLayout layoutFixedSim, @NonNull LinearLayout layoutPreviewCountdown,
      @NonNull LinearLayout llSimPhonesContainer, @NonNull RadioButton rbChannelSim,
      @NonNull RadioButton rbChannelSip, @NonNull RadioButton rbFixedSim,
      @NonNull RadioButton rbModeAuto, @NonNull RadioButton rbModeManual,
      @NonNull RadioButton rbModePreview, @NonNull RadioButton rbRoundRobin,
      @NonNull RadioButton rbSmart, @NonNull RadioGroup rgCallChannel,
      @NonNull RadioGroup rgDialMode, @NonNull RadioGroup rgSimStrategy,
      @NonNull Spinner spinnerDefaultSim, @NonNull Spinner spinnerFixedSim,
      @NonNull Switch swShowReport, @NonNull TextView tvSimInfo, @NonNull TextView tvTimeEnd,
      @NonNull TextView tvTimeStart) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSave = btnSave;
    this.etInterval = etInterval;
    this.etMaxCalls = etMaxCalls;
    this.etPreviewCountdown = etPreviewCountdown;
    this.layoutDefaultSim = layoutDefaultSim;
    this.layoutFixedSim = layoutFixedSim;
    this.layoutPreviewCountdown = layoutPreviewCountdown;
    this.llSimPhonesContainer = llSimPhonesContainer;
    this.rbChannelSim = rbChannelSim;
    this.rbChannelSip = rbChannelSip;
    this.rbFixedSim = rbFixedSim;
    this.rbModeAuto = rbModeAuto;
    this.rbModeManual = rbModeManual;
    this.rbModePreview = rbModePreview;
    this.rbRoundRobin = rbRoundRobin;
    this.rbSmart = rbSmart;
    this.rgCallChannel = rgCallChannel;
    this.rgDialMode = rgDialMode;
    this.rgSimStrategy = rgSimStrategy;
    this.spinnerDefaultSim = spinnerDefaultSim;
    this.spinnerFixedSim = spinnerFixedSim;
    this.swShowReport = swShowReport;
    this.tvSimInfo = tvSimInfo;
    this.tvTimeEnd = tvTimeEnd;
    this.tvTimeStart = tvTimeStart;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout, so callers can use LinearLayout
   * methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * This form passes no parent, so the layout is inflated detached. Layout parameters on its root
   * are not resolved against any container, and the caller must attach getRoot itself.
   */
  @NonNull
  public static ActivityDialSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation always uses attachToRoot false, because LayoutInflater then returns the layout's own
   * root rather than the parent, and bind needs that root to cast it and search beneath it.
   * Passing parent still lets the root's layout parameters be built for that container.
   */
  @NonNull
  public static ActivityDialSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_dial_settings, parent, false);
    // Attaching is done by hand after inflation. When attachToParent is true, parent must be
    // non-null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attached and detached roots go through the same lookup, so a layout lacking any required id
    // fails here too.
    return bind(root);
  }

  /**
   * Ids are checked in alphabetical order of field name, from btn_back to tv_time_start, and only
   * the first missing one is reported. For example, if btn_back and btn_save exist but et_interval
   * does not, the block exits with id set to R.id.et_interval, and the message names only that id
   * even if later views are also absent.
   */
  @NonNull
  public static ActivityDialSettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // The labeled block lets any failed lookup skip straight past the constructor call. The block
    // can never end normally, because its last statement returns.
    missingId: {
      // id is reassigned before each lookup, so that at any break it holds exactly the id that was
      // not found.
      id = R.id.btn_back;
      // findChildViewById returns null, rather than throwing, when nothing beneath rootView has
      // this id, and the null check below relies on that.
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_save;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.et_interval;
      EditText etInterval = ViewBindings.findChildViewById(rootView, id);
      if (etInterval == null) {
        break missingId;
      }

      id = R.id.et_max_calls;
      EditText etMaxCalls = ViewBindings.findChildViewById(rootView, id);
      if (etMaxCalls == null) {
        break missingId;
      }

      id = R.id.et_preview_countdown;
      EditText etPreviewCountdown = ViewBindings.findChildViewById(rootView, id);
      if (etPreviewCountdown == null) {
        break missingId;
      }

      id = R.id.layout_default_sim;
      LinearLayout layoutDefaultSim = ViewBindings.findChildViewById(rootView, id);
      if (layoutDefaultSim == null) {
        break missingId;
      }

      id = R.id.layout_fixed_sim;
      LinearLayout layoutFixedSim = ViewBindings.findChildViewById(rootView, id);
      if (layoutFixedSim == null) {
        break missingId;
      }

      id = R.id.layout_preview_countdown;
      LinearLayout layoutPreviewCountdown = ViewBindings.findChildViewById(rootView, id);
      if (layoutPreviewCountdown == null) {
        break missingId;
      }

      id = R.id.ll_sim_phones_container;
      LinearLayout llSimPhonesContainer = ViewBindings.findChildViewById(rootView, id);
      if (llSimPhonesContainer == null) {
        break missingId;
      }

      id = R.id.rb_channel_sim;
      RadioButton rbChannelSim = ViewBindings.findChildViewById(rootView, id);
      if (rbChannelSim == null) {
        break missingId;
      }

      id = R.id.rb_channel_sip;
      RadioButton rbChannelSip = ViewBindings.findChildViewById(rootView, id);
      if (rbChannelSip == null) {
        break missingId;
      }

      id = R.id.rb_fixed_sim;
      RadioButton rbFixedSim = ViewBindings.findChildViewById(rootView, id);
      if (rbFixedSim == null) {
        break missingId;
      }

      id = R.id.rb_mode_auto;
      RadioButton rbModeAuto = ViewBindings.findChildViewById(rootView, id);
      if (rbModeAuto == null) {
        break missingId;
      }

      id = R.id.rb_mode_manual;
      RadioButton rbModeManual = ViewBindings.findChildViewById(rootView, id);
      if (rbModeManual == null) {
        break missingId;
      }

      id = R.id.rb_mode_preview;
      RadioButton rbModePreview = ViewBindings.findChildViewById(rootView, id);
      if (rbModePreview == null) {
        break missingId;
      }

      id = R.id.rb_round_robin;
      RadioButton rbRoundRobin = ViewBindings.findChildViewById(rootView, id);
      if (rbRoundRobin == null) {
        break missingId;
      }

      id = R.id.rb_smart;
      RadioButton rbSmart = ViewBindings.findChildViewById(rootView, id);
      if (rbSmart == null) {
        break missingId;
      }

      id = R.id.rg_call_channel;
      RadioGroup rgCallChannel = ViewBindings.findChildViewById(rootView, id);
      if (rgCallChannel == null) {
        break missingId;
      }

      id = R.id.rg_dial_mode;
      RadioGroup rgDialMode = ViewBindings.findChildViewById(rootView, id);
      if (rgDialMode == null) {
        break missingId;
      }

      id = R.id.rg_sim_strategy;
      RadioGroup rgSimStrategy = ViewBindings.findChildViewById(rootView, id);
      if (rgSimStrategy == null) {
        break missingId;
      }

      id = R.id.spinner_default_sim;
      Spinner spinnerDefaultSim = ViewBindings.findChildViewById(rootView, id);
      if (spinnerDefaultSim == null) {
        break missingId;
      }

      id = R.id.spinner_fixed_sim;
      Spinner spinnerFixedSim = ViewBindings.findChildViewById(rootView, id);
      if (spinnerFixedSim == null) {
        break missingId;
      }

      id = R.id.sw_show_report;
      Switch swShowReport = ViewBindings.findChildViewById(rootView, id);
      if (swShowReport == null) {
        break missingId;
      }

      id = R.id.tv_sim_info;
      TextView tvSimInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvSimInfo == null) {
        break missingId;
      }

      id = R.id.tv_time_end;
      TextView tvTimeEnd = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeEnd == null) {
        break missingId;
      }

      id = R.id.tv_time_start;
      TextView tvTimeStart = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeStart == null) {
        break missingId;
      }

      // Reached only when all 26 views were found. The cast of rootView assumes the layout's top
      // element is a LinearLayout.
      return new ActivityDialSettingsBinding((LinearLayout) rootView, btnBack, btnSave, etInterval,
          etMaxCalls, etPreviewCountdown, layoutDefaultSim, layoutFixedSim, layoutPreviewCountdown,
          llSimPhonesContainer, rbChannelSim, rbChannelSip, rbFixedSim, rbModeAuto, rbModeManual,
          rbModePreview, rbRoundRobin, rbSmart, rgCallChannel, rgDialMode, rgSimStrategy,
          spinnerDefaultSim, spinnerFixedSim, swShowReport, tvSimInfo, tvTimeEnd, tvTimeStart);
    }
    // getResourceName turns the numeric id into its full package, type and entry name, which makes
    // the error readable. For an id these resources do not know, it throws
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, rather than returning a partly filled binding, means no caller ever sees a
    // null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
