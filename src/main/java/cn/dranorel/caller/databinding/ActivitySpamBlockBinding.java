/*
 * Holds typed references to the spam-block screen's views, so callers can reach them without doing
 * their own lookups. An instance comes from one of the inflate methods, which inflate
 * R.layout.activity_spam_block and pass the new tree to bind, or from calling bind on a tree that
 * already exists. bind looks up 28 ids in a fixed order. It either builds the object with all of
 * them or throws an exception naming the first id it could not find. After that the object only
 * hands out these final references, and the root is reached through getRoot.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivitySpamBlockBinding implements ViewBinding {
  /**
   * Top view of the inflated tree, kept private and exposed only through getRoot; bind casts it to
   * LinearLayout, so any other root type fails there.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnActivateRole;

  @NonNull
  public final ImageButton btnBack;

  /**
   * Typed as a TextView, not a Button, so code that wires up this control must use the TextView
   * and View APIs.
   */
  @NonNull
  public final TextView btnClearLog;

  @NonNull
  public final Button btnSubmitReport;

  @NonNull
  public final CardView cardBlockRules;

  @NonNull
  public final CardView cardServiceStatus;

  @NonNull
  public final CheckBox cbCatDebt;

  @NonNull
  public final CheckBox cbCatFraud;

  @NonNull
  public final CheckBox cbCatMarketing;

  @NonNull
  public final CheckBox cbCatSpam;

  /**
   * Being a TextInputEditText, this is an EditText, so the entered phone text is read and changed
   * through the EditText API.
   */
  @NonNull
  public final TextInputEditText etReportPhone;

  @NonNull
  public final RadioButton rbModeNotify;

  @NonNull
  public final RadioButton rbModeSilent;

  @NonNull
  public final RadioButton rbReportEnterprise;

  @NonNull
  public final RadioButton rbReportWrong;

  @NonNull
  public final RadioButton rbThreshold10;

  @NonNull
  public final RadioButton rbThreshold100;

  @NonNull
  public final RadioButton rbThreshold30;

  /**
   * The three RadioGroups are bound alongside the single RadioButtons, so a caller can read or set
   * a choice at group level or on one button.
   */
  @NonNull
  public final RadioGroup rgBlockMode;

  @NonNull
  public final RadioGroup rgReportType;

  @NonNull
  public final RadioGroup rgThreshold;

  /**
   * This binding sets no adapter or layout manager on the list, so a caller has to attach them
   * before any rows can show.
   */
  @NonNull
  public final RecyclerView rvBlockLog;

  @NonNull
  public final SwitchMaterial switchHighRisk;

  @NonNull
  public final SwitchMaterial switchSpamBlock;

  @NonNull
  public final TextView tvBlockCount;

  @NonNull
  public final TextView tvLogEmpty;

  @NonNull
  public final TextView tvRoleDesc;

  @NonNull
  public final TextView tvRoleStatus;

  /**
   * The constructor is private, so bind is the only way to create an instance, and bind passes
   * only non-null views it has already found.
   */
  private ActivitySpamBlockBinding(@NonNull LinearLayout rootView, @NonNull Button btnActivateRole,
      @NonNull ImageButton btnBack, @NonNull TextView btnClearLog,
      @NonNull Button btnSubmitReport, @NonNull CardView cardBlockRules,
      @NonNull CardView cardServiceStatus, @NonNull CheckBox cbCatDebt, @NonNull CheckBox cbCatFraud,
      @NonNull CheckBox cbCatMarketing, @NonNull CheckBox cbCatSpam,
      @NonNull TextInputEditText etReportPhone, @NonNull RadioButton rbModeNotify,
      @NonNull RadioButton rbModeSilent, @NonNull RadioButton rbReportEnterprise,
      @NonNull RadioButton rbReportWrong, @NonNull RadioButton rbThreshold10,
      @NonNull RadioButton rbThreshold100, @NonNull RadioButton rbThreshold30,
      @NonNull RadioGroup rgBlockMode, @NonNull RadioGroup rgReportType, @NonNull RadioGroup rgThreshold,
      @NonNull RecyclerView rvBlockLog, @NonNull SwitchMaterial switchHighRisk,
      @NonNull SwitchMaterial switchSpamBlock, @NonNull TextView tvBlockCount,
      @NonNull TextView tvLogEmpty, @NonNull TextView tvRoleDesc, @NonNull TextView tvRoleStatus) {
    this.rootView = rootView;
    this.btnActivateRole = btnActivateRole;
    this.btnBack = btnBack;
    this.btnClearLog = btnClearLog;
    this.btnSubmitReport = btnSubmitReport;
    this.cardBlockRules = cardBlockRules;
    this.cardServiceStatus = cardServiceStatus;
    this.cbCatDebt = cbCatDebt;
    this.cbCatFraud = cbCatFraud;
    this.cbCatMarketing = cbCatMarketing;
    this.cbCatSpam = cbCatSpam;
    this.etReportPhone = etReportPhone;
    this.rbModeNotify = rbModeNotify;
    this.rbModeSilent = rbModeSilent;
    this.rbReportEnterprise = rbReportEnterprise;
    this.rbReportWrong = rbReportWrong;
    this.rbThreshold10 = rbThreshold10;
    this.rbThreshold100 = rbThreshold100;
    this.rbThreshold30 = rbThreshold30;
    this.rgBlockMode = rgBlockMode;
    this.rgReportType = rgReportType;
    this.rgThreshold = rgThreshold;
    this.rvBlockLog = rvBlockLog;
    this.switchHighRisk = switchHighRisk;
    this.switchSpamBlock = switchSpamBlock;
    this.tvBlockCount = tvBlockCount;
    this.tvLogEmpty = tvLogEmpty;
    this.tvRoleDesc = tvRoleDesc;
    this.tvRoleStatus = tvRoleStatus;
  }

  /**
   * Returns the exact view that bind received; this is the view to pass to setContentView or to
   * add to a container.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root gets no LayoutParams from a container and is not
   * attached to anything.
   */
  @NonNull
  public static ActivitySpamBlockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySpamBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so it can build LayoutParams for the root; false leaves the
    // attaching to the step below, and root is the layout's own top view, not the parent.
    View root = inflater.inflate(R.layout.activity_spam_block, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup uses ViewBindings.findChildViewById, which searches among the children of rootView
   * and not rootView itself. The ids are checked in the order written, so if both are missing the
   * error names btn_activate_role, not btn_back.
   */
  @NonNull
  public static ActivitySpamBlockBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.btn_activate_role;
      Button btnActivateRole = ViewBindings.findChildViewById(rootView, id);
      if (btnActivateRole == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_clear_log;
      TextView btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btn_submit_report;
      Button btnSubmitReport = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitReport == null) {
        break missingId;
      }

      id = R.id.card_block_rules;
      CardView cardBlockRules = ViewBindings.findChildViewById(rootView, id);
      if (cardBlockRules == null) {
        break missingId;
      }

      id = R.id.card_service_status;
      CardView cardServiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (cardServiceStatus == null) {
        break missingId;
      }

      id = R.id.cb_cat_debt;
      CheckBox cbCatDebt = ViewBindings.findChildViewById(rootView, id);
      if (cbCatDebt == null) {
        break missingId;
      }

      id = R.id.cb_cat_fraud;
      CheckBox cbCatFraud = ViewBindings.findChildViewById(rootView, id);
      if (cbCatFraud == null) {
        break missingId;
      }

      id = R.id.cb_cat_marketing;
      CheckBox cbCatMarketing = ViewBindings.findChildViewById(rootView, id);
      if (cbCatMarketing == null) {
        break missingId;
      }

      id = R.id.cb_cat_spam;
      CheckBox cbCatSpam = ViewBindings.findChildViewById(rootView, id);
      if (cbCatSpam == null) {
        break missingId;
      }

      id = R.id.et_report_phone;
      TextInputEditText etReportPhone = ViewBindings.findChildViewById(rootView, id);
      if (etReportPhone == null) {
        break missingId;
      }

      id = R.id.rb_mode_notify;
      RadioButton rbModeNotify = ViewBindings.findChildViewById(rootView, id);
      if (rbModeNotify == null) {
        break missingId;
      }

      id = R.id.rb_mode_silent;
      RadioButton rbModeSilent = ViewBindings.findChildViewById(rootView, id);
      if (rbModeSilent == null) {
        break missingId;
      }

      id = R.id.rb_report_enterprise;
      RadioButton rbReportEnterprise = ViewBindings.findChildViewById(rootView, id);
      if (rbReportEnterprise == null) {
        break missingId;
      }

      id = R.id.rb_report_wrong;
      RadioButton rbReportWrong = ViewBindings.findChildViewById(rootView, id);
      if (rbReportWrong == null) {
        break missingId;
      }

      id = R.id.rb_threshold_10;
      RadioButton rbThreshold10 = ViewBindings.findChildViewById(rootView, id);
      if (rbThreshold10 == null) {
        break missingId;
      }

      id = R.id.rb_threshold_100;
      RadioButton rbThreshold100 = ViewBindings.findChildViewById(rootView, id);
      if (rbThreshold100 == null) {
        break missingId;
      }

      id = R.id.rb_threshold_30;
      RadioButton rbThreshold30 = ViewBindings.findChildViewById(rootView, id);
      if (rbThreshold30 == null) {
        break missingId;
      }

      id = R.id.rg_block_mode;
      RadioGroup rgBlockMode = ViewBindings.findChildViewById(rootView, id);
      if (rgBlockMode == null) {
        break missingId;
      }

      id = R.id.rg_report_type;
      RadioGroup rgReportType = ViewBindings.findChildViewById(rootView, id);
      if (rgReportType == null) {
        break missingId;
      }

      id = R.id.rg_threshold;
      RadioGroup rgThreshold = ViewBindings.findChildViewById(rootView, id);
      if (rgThreshold == null) {
        break missingId;
      }

      id = R.id.rv_block_log;
      RecyclerView rvBlockLog = ViewBindings.findChildViewById(rootView, id);
      if (rvBlockLog == null) {
        break missingId;
      }

      id = R.id.switch_high_risk;
      SwitchMaterial switchHighRisk = ViewBindings.findChildViewById(rootView, id);
      if (switchHighRisk == null) {
        break missingId;
      }

      id = R.id.switch_spam_block;
      SwitchMaterial switchSpamBlock = ViewBindings.findChildViewById(rootView, id);
      if (switchSpamBlock == null) {
        break missingId;
      }

      id = R.id.tv_block_count;
      TextView tvBlockCount = ViewBindings.findChildViewById(rootView, id);
      if (tvBlockCount == null) {
        break missingId;
      }

      id = R.id.tv_log_empty;
      TextView tvLogEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvLogEmpty == null) {
        break missingId;
      }

      id = R.id.tv_role_desc;
      TextView tvRoleDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvRoleDesc == null) {
        break missingId;
      }

      id = R.id.tv_role_status;
      TextView tvRoleStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvRoleStatus == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root; a tree with any other root type throws
      // ClassCastException here even after every id was found.
      return new ActivitySpamBlockBinding((LinearLayout) rootView, btnActivateRole, btnBack,
          btnClearLog, btnSubmitReport, cardBlockRules, cardServiceStatus, cbCatDebt, cbCatFraud,
          cbCatMarketing, cbCatSpam, etReportPhone, rbModeNotify, rbModeSilent, rbReportEnterprise,
          rbReportWrong, rbThreshold10, rbThreshold100, rbThreshold30, rgBlockMode, rgReportType,
          rgThreshold, rvBlockLog, switchHighRisk, switchSpamBlock, tvBlockCount, tvLogEmpty,
          tvRoleDesc, tvRoleStatus);
    }
    // Reached only through a break, with id still holding the id that failed; getResourceName
    // turns that number into its readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means a caller never receives a binding with some fields left null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
