/*
 * Gives typed access to the root LinearLayout and eight child views of the fragment_task layout.
 * Either inflate overload builds the view tree and passes its root to bind. bind looks up each
 * required child by id, then either hands all of them to the private constructor or throws a
 * NullPointerException naming the first one absent. The fields are final, so the object only
 * exposes what bind found.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

/**
 * The constructor is private, so each instance comes from bind and every field is set and
 * non-null.
 */
public final class FragmentTaskBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCreateLocal;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final RecyclerView rvTasks;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tabCloud;

  @NonNull
  public final TextView tabHistory;

  @NonNull
  public final TextView tabLocal;

  @NonNull
  public final TextView tvEmptyHint;

  private FragmentTaskBinding(@NonNull LinearLayout rootView, @NonNull Button btnCreateLocal,
      @NonNull LinearLayout layoutEmpty, @NonNull RecyclerView rvTasks,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView tabCloud,
      @NonNull TextView tabHistory, @NonNull TextView tabLocal, @NonNull TextView tvEmptyHint) {
    this.rootView = rootView;
    this.btnCreateLocal = btnCreateLocal;
    this.layoutEmpty = layoutEmpty;
    this.rvTasks = rvTasks;
    this.swipeRefresh = swipeRefresh;
    this.tabCloud = tabCloud;
    this.tabHistory = tabHistory;
    this.tabLocal = tabLocal;
    this.tvEmptyHint = tvEmptyHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTaskBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root's layout attributes get no parent-based layout parameters and
    // the view is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here, so the inflater uses parent only to build layout parameters, and
    // attaching happens below. If attachToParent is true, parent must be non-null or addView
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTaskBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set to the id being tried before each lookup. A break therefore leaves it at the first
    // missing view and skips the lookups after it.
    missingId: {
      id = R.id.btn_create_local;
      Button btnCreateLocal = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateLocal == null) {
        break missingId;
      }

      id = R.id.layout_empty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.rv_tasks;
      RecyclerView rvTasks = ViewBindings.findChildViewById(rootView, id);
      if (rvTasks == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tab_cloud;
      TextView tabCloud = ViewBindings.findChildViewById(rootView, id);
      if (tabCloud == null) {
        break missingId;
      }

      id = R.id.tab_history;
      TextView tabHistory = ViewBindings.findChildViewById(rootView, id);
      if (tabHistory == null) {
        break missingId;
      }

      id = R.id.tab_local;
      TextView tabLocal = ViewBindings.findChildViewById(rootView, id);
      if (tabLocal == null) {
        break missingId;
      }

      id = R.id.tv_empty_hint;
      TextView tvEmptyHint = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyHint == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind is given a root that is not a LinearLayout.
      return new FragmentTaskBinding((LinearLayout) rootView, btnCreateLocal, layoutEmpty, rvTasks,
          swipeRefresh, tabCloud, tabHistory, tabLocal, tvEmptyHint);
    }
    // Example: if every view up to tab_local is found but tv_empty_hint is absent, id is
    // R.id.tv_empty_hint here, and the message ends with a name of the form
    // package:id/tv_empty_hint.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
