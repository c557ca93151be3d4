/*
 * Binds the activity_batch_import layout to typed fields: a back image, import and pick-file
 * buttons, a numbers input and two text views under a LinearLayout root. Both inflate overloads
 * funnel into bind, which finds each child by id and creates the binding only when all six are
 * present. A missing id ends in an exception instead of a partially filled object.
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

public final class ActivityBatchImportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final Button btnImport;

  @NonNull
  public final Button btnPickFile;

  @NonNull
  public final EditText etNumbers;

  @NonNull
  public final TextView tvFileInfo;

  @NonNull
  public final TextView tvPreview;

  private ActivityBatchImportBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull Button btnImport, @NonNull Button btnPickFile, @NonNull EditText etNumbers,
      @NonNull TextView tvFileInfo, @NonNull TextView tvPreview) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnImport = btnImport;
    this.btnPickFile = btnPickFile;
    this.etNumbers = etNumbers;
    this.tvFileInfo = tvFileInfo;
    this.tvPreview = tvPreview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBatchImportBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBatchImportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by the explicit addView, never by the inflater; a true flag with a
    // null parent cannot be attached.
    View root = inflater.inflate(R.layout.activity_batch_import, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBatchImportBinding bind(@NonNull View rootView) {
    // Look up each required view; on the first missing one, break out with its id.
    int id;
    missingId: {
      id = R.id.btn_back;
      // The lookup result is cast to the declared local type, so a view with this id that is not
      // an ImageView raises a ClassCastException, not the missing-view error.
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_import;
      Button btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.btn_pick_file;
      Button btnPickFile = ViewBindings.findChildViewById(rootView, id);
      if (btnPickFile == null) {
        break missingId;
      }

      id = R.id.et_numbers;
      EditText etNumbers = ViewBindings.findChildViewById(rootView, id);
      if (etNumbers == null) {
        break missingId;
      }

      id = R.id.tv_file_info;
      TextView tvFileInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvFileInfo == null) {
        break missingId;
      }

      id = R.id.tv_preview;
      TextView tvPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvPreview == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null, which is what lets the fields
      // carry @NonNull.
      return new ActivityBatchImportBinding((LinearLayout) rootView, btnBack, btnImport, btnPickFile,
          etNumbers, tvFileInfo, tvPreview);
    }
    // Worked case: if the first five views resolve and tv_preview is absent, id equals
    // R.id.tv_preview here and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
