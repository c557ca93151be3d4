/*
 * Binds the activity_call_log_mark layout to typed fields: a back ImageButton, a batch button, an
 * androidx RecyclerView and two text views under a LinearLayout root. Inflation and binding work
 * as in the other bindings: both inflate overloads end in bind. bind needs all five ids to resolve
 * before it builds the object and reports the first one it cannot find.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class ActivityCallLogMarkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnBatchMark;

  /**
   * The list view comes from the androidx RecyclerView library, so the layout must use that class
   * or a subclass under this id.
   */
  @NonNull
  public final RecyclerView rvCallLog;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvSelectedCount;

  private ActivityCallLogMarkBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull Button btnBatchMark, @NonNull RecyclerView rvCallLog,
      @NonNull TextView tvEmpty, @NonNull TextView tvSelectedCount) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnBatchMark = btnBatchMark;
    this.rvCallLog = rvCallLog;
    this.tvEmpty = tvEmpty;
    this.tvSelectedCount = tvSelectedCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallLogMarkBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the view detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallLogMarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only supplies layout params here; attaching is left to addView, which
    // fails on a null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_call_log_mark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallLogMarkBinding bind(@NonNull View rootView) {
    // Look up each required view; on the first missing one, break out with its id.
    int id;
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_batch_mark;
      Button btnBatchMark = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchMark == null) {
        break missingId;
      }

      id = R.id.rv_call_log;
      RecyclerView rvCallLog = ViewBindings.findChildViewById(rootView, id);
      if (rvCallLog == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_selected_count;
      TextView tvSelectedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedCount == null) {
        break missingId;
      }

      // Runs only after all five lookups succeed; the root cast throws ClassCastException if the
      // top element is not a LinearLayout.
      return new ActivityCallLogMarkBinding((LinearLayout) rootView, btnBack, btnBatchMark,
          rvCallLog, tvEmpty, tvSelectedCount);
    }
    // Example: with btn_back and btn_batch_mark found but rv_call_log missing, id is
    // R.id.rv_call_log and the two text views are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
