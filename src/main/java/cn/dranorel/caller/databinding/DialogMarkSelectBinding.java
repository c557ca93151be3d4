/*
 * Wraps the dialog_mark_select layout, a dialog whose root is a LinearLayout and which holds four
 * Material ChipGroup containers, a Material text input, several labels and confirm and cancel
 * buttons. Callers either inflate the layout through inflate or pass an inflated root to bind. In
 * both cases bind resolves all fifteen child views before any instance exists. Once built, the
 * binding only holds references. Reading or changing chip selections, text and visibility is left
 * to the code that owns the dialog.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DialogMarkSelectBinding implements ViewBinding {
  /**
   * Kept private and exposed only as the LinearLayout returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnConfirm;

  /**
   * The field is declared as TextView, so the view found under this id must be a TextView or a
   * subclass. Otherwise the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final TextView btnRevokeMark;

  /**
   * Each ChipGroup keeps its own checked state, so the four groups do not affect each other's
   * selection unless a caller links them.
   */
  @NonNull
  public final ChipGroup chipGroupCustom;

  @NonNull
  public final ChipGroup chipGroupEnterprise;

  @NonNull
  public final ChipGroup chipGroupService;

  @NonNull
  public final ChipGroup chipGroupSpam;

  /**
   * Held as a plain View, so a view of any class under this id satisfies the lookup.
   */
  @NonNull
  public final View dividerCurrentMark;

  /**
   * A Material TextInputEditText; the text is read from it, while layoutCustomInput is a separate
   * reference to a TextInputLayout.
   */
  @NonNull
  public final TextInputEditText etCustomLabel;

  @NonNull
  public final LinearLayout layoutCurrentMark;

  @NonNull
  public final TextInputLayout layoutCustomInput;

  @NonNull
  public final TextView tvCurrentMarkLabel;

  @NonNull
  public final TextView tvLabelCustom;

  @NonNull
  public final TextView tvPhoneHint;

  @NonNull
  public final TextView tvSelectedHint;

  /**
   * Called only from bind, after all fifteen lookups have returned non-null views.
   */
  private DialogMarkSelectBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnConfirm, @NonNull TextView btnRevokeMark,
      @NonNull ChipGroup chipGroupCustom, @NonNull ChipGroup chipGroupEnterprise,
      @NonNull ChipGroup chipGroupService, @NonNull ChipGroup chipGroupSpam,
      @NonNull View dividerCurrentMark, @NonNull TextInputEditText etCustomLabel,
      @NonNull LinearLayout layoutCurrentMark, @NonNull TextInputLayout layoutCustomInput,
      @NonNull TextView tvCurrentMarkLabel, @NonNull TextView tvLabelCustom,
      @NonNull TextView tvPhoneHint, @NonNull TextView tvSelectedHint) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.btnRevokeMark = btnRevokeMark;
    this.chipGroupCustom = chipGroupCustom;
    this.chipGroupEnterprise = chipGroupEnterprise;
    this.chipGroupService = chipGroupService;
    this.chipGroupSpam = chipGroupSpam;
    this.dividerCurrentMark = dividerCurrentMark;
    this.etCustomLabel = etCustomLabel;
    this.layoutCurrentMark = layoutCurrentMark;
    this.layoutCustomInput = layoutCustomInput;
    this.tvCurrentMarkLabel = tvCurrentMarkLabel;
    this.tvLabelCustom = tvLabelCustom;
    this.tvPhoneHint = tvPhoneHint;
    this.tvSelectedHint = tvSelectedHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflating with a null parent and no attachment.
   */
  @NonNull
  public static DialogMarkSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent is never forwarded to the inflater, so root is always the layout's own root and
   * bind can check it. When attachToParent is true, parent must not be null, or addView throws
   * NullPointerException.
   */
  @NonNull
  public static DialogMarkSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_mark_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails with NullPointerException on the first id that has no view, and with ClassCastException
   * if rootView is not a LinearLayout.
   */
  @NonNull
  public static DialogMarkSelectBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in declaration order and stop at the first failure. For example, if the three
    // buttons are present but chip_group_custom is absent, id is left at R.id.chip_group_custom
    // and only that name is reported.
    missingId: {
      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.btn_revoke_mark;
      TextView btnRevokeMark = ViewBindings.findChildViewById(rootView, id);
      if (btnRevokeMark == null) {
        break missingId;
      }

      id = R.id.chip_group_custom;
      ChipGroup chipGroupCustom = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupCustom == null) {
        break missingId;
      }

      id = R.id.chip_group_enterprise;
      ChipGroup chipGroupEnterprise = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupEnterprise == null) {
        break missingId;
      }

      id = R.id.chip_group_service;
      ChipGroup chipGroupService = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupService == null) {
        break missingId;
      }

      id = R.id.chip_group_spam;
      ChipGroup chipGroupSpam = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupSpam == null) {
        break missingId;
      }

      id = R.id.divider_current_mark;
      View dividerCurrentMark = ViewBindings.findChildViewById(rootView, id);
      if (dividerCurrentMark == null) {
        break missingId;
      }

      id = R.id.et_custom_label;
      // The generic lookup returns whatever view carries this id. A view that is not a
      // TextInputEditText fails here with ClassCastException, not with the missing-view message.
      TextInputEditText etCustomLabel = ViewBindings.findChildViewById(rootView, id);
      if (etCustomLabel == null) {
        break missingId;
      }

      id = R.id.layout_current_mark;
      LinearLayout layoutCurrentMark = ViewBindings.findChildViewById(rootView, id);
      if (layoutCurrentMark == null) {
        break missingId;
      }

      id = R.id.layout_custom_input;
      TextInputLayout layoutCustomInput = ViewBindings.findChildViewById(rootView, id);
      if (layoutCustomInput == null) {
        break missingId;
      }

      id = R.id.tv_current_mark_label;
      TextView tvCurrentMarkLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentMarkLabel == null) {
        break missingId;
      }

      id = R.id.tv_label_custom;
      TextView tvLabelCustom = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelCustom == null) {
        break missingId;
      }

      id = R.id.tv_phone_hint;
      TextView tvPhoneHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPhoneHint == null) {
        break missingId;
      }

      id = R.id.tv_selected_hint;
      TextView tvSelectedHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedHint == null) {
        break missingId;
      }

      return new DialogMarkSelectBinding((LinearLayout) rootView, btnCancel, btnConfirm,
          btnRevokeMark, chipGroupCustom, chipGroupEnterprise, chipGroupService, chipGroupSpam,
          dividerCurrentMark, etCustomLabel, layoutCurrentMark, layoutCustomInput,
          tvCurrentMarkLabel, tvLabelCustom, tvPhoneHint, tvSelectedHint);
    }
    // The block above can only be left this way through a break. id still names the view that
    // failed, and getResourceName expands it into a readable resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
