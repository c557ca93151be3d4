/*
 * Holds typed references to the views of the item_task layout: a CardView root, a progress bar and
 * eight text views. Callers get an instance from either inflate overload, which inflates the
 * layout and passes its root to bind, or they call bind on a row that is already inflated. bind
 * looks up every child by id and throws on the first one it cannot find, so the public fields of a
 * returned instance are never null.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class ItemTaskBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvAssigned;

  @NonNull
  public final TextView tvCallTime;

  @NonNull
  public final TextView tvCalled;

  @NonNull
  public final TextView tvConnectRate;

  @NonNull
  public final TextView tvConnected;

  @NonNull
  public final TextView tvProgressText;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTaskName;

  private ItemTaskBinding(@NonNull CardView rootView, @NonNull ProgressBar progressBar,
      @NonNull TextView tvAssigned, @NonNull TextView tvCallTime, @NonNull TextView tvCalled,
      @NonNull TextView tvConnectRate, @NonNull TextView tvConnected,
      @NonNull TextView tvProgressText, @NonNull TextView tvStatus, @NonNull TextView tvTaskName) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.tvAssigned = tvAssigned;
    this.tvCallTime = tvCallTime;
    this.tvCalled = tvCalled;
    this.tvConnectRate = tvConnectRate;
    this.tvConnected = tvConnected;
    this.tvProgressText = tvProgressText;
    this.tvStatus = tvStatus;
    this.tvTaskName = tvTaskName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTaskBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the row is left detached and its layout params are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always given false, even when attaching, so inflate returns the layout's own
    // root rather than parent, which bind needs; parent still supplies the root's layout params.
    View root = inflater.inflate(R.layout.item_task, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTaskBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id before searching, so a break out of this labelled block leaves id
    // naming the first missing view in the order below. For example, if tv_called is absent, the
    // three earlier views are found, the break happens with id = R.id.tv_called, and the later
    // views are never looked up.
    missingId: {
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tv_assigned;
      TextView tvAssigned = ViewBindings.findChildViewById(rootView, id);
      if (tvAssigned == null) {
        break missingId;
      }

      id = R.id.tv_call_time;
      TextView tvCallTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCallTime == null) {
        break missingId;
      }

      id = R.id.tv_called;
      TextView tvCalled = ViewBindings.findChildViewById(rootView, id);
      if (tvCalled == null) {
        break missingId;
      }

      id = R.id.tv_connect_rate;
      TextView tvConnectRate = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectRate == null) {
        break missingId;
      }

      id = R.id.tv_connected;
      TextView tvConnected = ViewBindings.findChildViewById(rootView, id);
      if (tvConnected == null) {
        break missingId;
      }

      id = R.id.tv_progress_text;
      TextView tvProgressText = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressText == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tv_task_name;
      TextView tvTaskName = ViewBindings.findChildViewById(rootView, id);
      if (tvTaskName == null) {
        break missingId;
      }

      // The cast requires rootView itself to be a CardView; any other root throws
      // ClassCastException here, and only after every child has been found.
      return new ItemTaskBinding((CardView) rootView, progressBar, tvAssigned, tvCallTime, tvCalled,
          tvConnectRate, tvConnected, tvProgressText, tvStatus, tvTaskName);
    }
    // Only reached through a break. It turns the failing id into its full resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
