/*
 * Binds the nine views of the feedback layout, among them a Material Components MaterialButton and
 * a CheckBox, to final fields of a binding rooted at a LinearLayout. inflate builds the hierarchy
 * and hands it to bind. bind looks each id up beneath the root and throws at the first absent one;
 * otherwise it calls the private constructor, so any instance has all fields non-null.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

import com.google.android.material.button.MaterialButton;

public final class ActivityFeedbackBinding implements ViewBinding {
  /**
   * Private root returned by getRoot. bind casts it to LinearLayout, so the layout must have a
   * LinearLayout as its top element.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  /**
   * Typed as MaterialButton, so bind assigns the found view to that type. A plain Button under
   * btn_submit would fail at that assignment with a ClassCastException.
   */
  @NonNull
  public final MaterialButton btnSubmit;

  @NonNull
  public final CheckBox cbAttachCrash;

  @NonNull
  public final EditText etContent;

  @NonNull
  public final EditText etTitle;

  @NonNull
  public final LinearLayout layoutCrashLog;

  @NonNull
  public final TextView tvContentLen;

  @NonNull
  public final TextView tvCrashInfo;

  @NonNull
  public final LinearLayout typeGroup;

  private ActivityFeedbackBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull MaterialButton btnSubmit, @NonNull CheckBox cbAttachCrash,
      @NonNull EditText etContent, @NonNull EditText etTitle, @NonNull LinearLayout layoutCrashLog,
      @NonNull TextView tvContentLen, @NonNull TextView tvCrashInfo,
      @NonNull LinearLayout typeGroup) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSubmit = btnSubmit;
    this.cbAttachCrash = cbAttachCrash;
    this.etContent = etContent;
    this.etTitle = etTitle;
    this.layoutCrashLog = layoutCrashLog;
    this.tvContentLen = tvContentLen;
    this.tvCrashInfo = tvCrashInfo;
    this.typeGroup = typeGroup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches by itself, so the returned view is the layout root that bind can
   * cast. parent must be non-null when attachToParent is true.
   */
  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in alphabetical order of field name, btn_back first and type_group last. At the
   * first null, id names the missing view and no later ids are checked.
   */
  @NonNull
  public static ActivityFeedbackBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // R.id.btn_back is the same constant used by the dial settings binding. The lookup stays
      // unambiguous because the search is limited to this root.
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_submit;
      MaterialButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.cb_attach_crash;
      CheckBox cbAttachCrash = ViewBindings.findChildViewById(rootView, id);
      if (cbAttachCrash == null) {
        break missingId;
      }

      id = R.id.et_content;
      EditText etContent = ViewBindings.findChildViewById(rootView, id);
      if (etContent == null) {
        break missingId;
      }

      id = R.id.et_title;
      EditText etTitle = ViewBindings.findChildViewById(rootView, id);
      if (etTitle == null) {
        break missingId;
      }

      id = R.id.layout_crash_log;
      LinearLayout layoutCrashLog = ViewBindings.findChildViewById(rootView, id);
      if (layoutCrashLog == null) {
        break missingId;
      }

      id = R.id.tv_content_len;
      TextView tvContentLen = ViewBindings.findChildViewById(rootView, id);
      if (tvContentLen == null) {
        break missingId;
      }

      id = R.id.tv_crash_info;
      TextView tvCrashInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvCrashInfo == null) {
        break missingId;
      }

      id = R.id.type_group;
      LinearLayout typeGroup = ViewBindings.findChildViewById(rootView, id);
      if (typeGroup == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed.
      return new ActivityFeedbackBinding((LinearLayout) rootView, btnBack, btnSubmit, cbAttachCrash,
          etContent, etTitle, layoutCrashLog, tvContentLen, tvCrashInfo, typeGroup);
    }
    // Converts the numeric id to its resource name for the exception message. An id not in these
    // resources makes getResourceName throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
