/*
 * Binds the SMS template screen: a back image, a save button, an editable template field and three
 * text views tpl1 to tpl3. Either inflate overload builds the layout and hands its root to bind.
 * bind checks each view in turn and throws NullPointerException naming the first one absent;
 * otherwise it builds the binding through the private constructor. getRoot returns the
 * LinearLayout root that was bound.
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

public final class ActivitySmsTemplateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed ImageView, so a layout that uses an ImageButton for btn_back still binds, since
   * ImageButton extends ImageView.
   */
  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final Button btnSave;

  /**
   * The editable field; its current text is read from here, and the binding keeps no copy of it.
   */
  @NonNull
  public final EditText etTemplate;

  @NonNull
  public final TextView tpl1;

  @NonNull
  public final TextView tpl2;

  @NonNull
  public final TextView tpl3;

  private ActivitySmsTemplateBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull Button btnSave, @NonNull EditText etTemplate, @NonNull TextView tpl1,
      @NonNull TextView tpl2, @NonNull TextView tpl3) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSave = btnSave;
    this.etTemplate = etTemplate;
    this.tpl1 = tpl1;
    this.tpl2 = tpl2;
    this.tpl3 = tpl3;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySmsTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySmsTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout's own root; attaching, if asked for, is
    // done below and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_sms_template, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Only views below rootView are searched, and rootView itself must be a LinearLayout for the
   * final cast to succeed.
   */
  @NonNull
  public static ActivitySmsTemplateBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported below.
    int id;
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_save;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.et_template;
      EditText etTemplate = ViewBindings.findChildViewById(rootView, id);
      if (etTemplate == null) {
        break missingId;
      }

      // The three template views are checked in order tpl1, tpl2, tpl3; if tpl2 is missing, id is
      // R.id.tpl2 when the block is left and tpl3 is never looked up.
      id = R.id.tpl1;
      TextView tpl1 = ViewBindings.findChildViewById(rootView, id);
      if (tpl1 == null) {
        break missingId;
      }

      id = R.id.tpl2;
      TextView tpl2 = ViewBindings.findChildViewById(rootView, id);
      if (tpl2 == null) {
        break missingId;
      }

      id = R.id.tpl3;
      TextView tpl3 = ViewBindings.findChildViewById(rootView, id);
      if (tpl3 == null) {
        break missingId;
      }

      // Reached only when all six lookups returned non-null.
      return new ActivitySmsTemplateBinding((LinearLayout) rootView, btnBack, btnSave, etTemplate,
          tpl1, tpl2, tpl3);
    }
    // getResourceName gives the full package:type/entry name for the failed id, so the message
    // names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
