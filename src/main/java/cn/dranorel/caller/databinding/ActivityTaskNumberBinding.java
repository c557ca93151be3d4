/*
 * Binds the task-number screen's layout, R.layout.activity_task_number, to typed fields. It
 * follows the same path as the other bindings: inflate builds the view tree and hands it to bind.
 * bind looks up 11 camelCase ids in order, then either builds the object or throws naming the
 * first id that is missing. The fields cover the dial controls, the count labels, the number list
 * with its refresh layout and progress bar, and the empty-state layout.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

import com.google.android.material.appbar.MaterialToolbar;

public final class ActivityTaskNumberBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The dial controls are typed as TextViews, so click handling on them goes through the View API,
   * not the Button API.
   */
  @NonNull
  public final TextView btnAutoDial;

  @NonNull
  public final TextView btnManualDial;

  /**
   * Bound as a LinearLayout container, not a single widget, so its visibility can be switched as a
   * group against the list.
   */
  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvNumbers;

  /**
   * Bound as a SwipeRefreshLayout, so a caller can attach a refresh listener to it and set its
   * refreshing state through this field.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvCalledCount;

  @NonNull
  public final TextView tvPendingCount;

  @NonNull
  public final TextView tvSkippedCount;

  @NonNull
  public final TextView tvTotalCount;

  /**
   * Private, so only bind creates instances, and it does so only after all 11 lookups succeed.
   */
  private ActivityTaskNumberBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAutoDial,
      @NonNull TextView btnManualDial, @NonNull LinearLayout layoutEmpty,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView rvNumbers,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvCalledCount, @NonNull TextView tvPendingCount,
      @NonNull TextView tvSkippedCount, @NonNull TextView tvTotalCount) {
    this.rootView = rootView;
    this.btnAutoDial = btnAutoDial;
    this.btnManualDial = btnManualDial;
    this.layoutEmpty = layoutEmpty;
    this.progressBar = progressBar;
    this.rvNumbers = rvNumbers;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
    this.tvCalledCount = tvCalledCount;
    this.tvPendingCount = tvPendingCount;
    this.tvSkippedCount = tvSkippedCount;
    this.tvTotalCount = tvTotalCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTaskNumberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true a non-null parent is needed; with false the parent only supplies
   * LayoutParams to the inflated root.
   */
  @NonNull
  public static ActivityTaskNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_task_number, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The ids here are camelCase, unlike the snake_case ids of the spam-block layout, so each lookup
   * must match the naming used in this layout. The first id not found among rootView's children
   * stops the scan.
   */
  @NonNull
  public static ActivityTaskNumberBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.btnAutoDial;
      TextView btnAutoDial = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoDial == null) {
        break missingId;
      }

      id = R.id.btnManualDial;
      TextView btnManualDial = ViewBindings.findChildViewById(rootView, id);
      if (btnManualDial == null) {
        break missingId;
      }

      id = R.id.layoutEmpty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rvNumbers;
      RecyclerView rvNumbers = ViewBindings.findChildViewById(rootView, id);
      if (rvNumbers == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvCalledCount;
      TextView tvCalledCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCalledCount == null) {
        break missingId;
      }

      id = R.id.tvPendingCount;
      TextView tvPendingCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPendingCount == null) {
        break missingId;
      }

      id = R.id.tvSkippedCount;
      TextView tvSkippedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSkippedCount == null) {
        break missingId;
      }

      id = R.id.tvTotalCount;
      TextView tvTotalCount = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalCount == null) {
        break missingId;
      }

      // If the root is not a LinearLayout, the cast throws ClassCastException even after every
      // child was found.
      return new ActivityTaskNumberBinding((LinearLayout) rootView, btnAutoDial, btnManualDial,
          layoutEmpty, progressBar, rvNumbers, swipeRefresh, toolbar, tvCalledCount, tvPendingCount,
          tvSkippedCount, tvTotalCount);
    }
    // The numeric id kept from the failed step is turned into its resource name, so the message
    // shows which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
