/*
 * Gives typed access to the item_block_log layout: a LinearLayout root, three TextViews and a
 * plain View. Either inflate overload builds the tree and passes its root to bind. bind finds the
 * four children by id in a fixed order and builds the binding, or stops at the first one missing
 * and throws a NullPointerException with that view's resource name.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class ItemBlockLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvLogMark;

  @NonNull
  public final TextView tvLogPhone;

  @NonNull
  public final TextView tvLogTime;

  /**
   * Typed only as View, so bind accepts any view class carrying this id.
   */
  @NonNull
  public final View viewRiskBar;

  private ItemBlockLogBinding(@NonNull LinearLayout rootView, @NonNull TextView tvLogMark,
      @NonNull TextView tvLogPhone, @NonNull TextView tvLogTime, @NonNull View viewRiskBar) {
    this.rootView = rootView;
    this.tvLogMark = tvLogMark;
    this.tvLogPhone = tvLogPhone;
    this.tvLogTime = tvLogTime;
    this.viewRiskBar = viewRiskBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBlockLogBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attaching, leaving the returned root detached for the caller to
    // place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBlockLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_block_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBlockLogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each break in this labeled block skips the constructor call and drops to the error path,
    // with id set to the view just tried.
    missingId: {
      id = R.id.tv_log_mark;
      TextView tvLogMark = ViewBindings.findChildViewById(rootView, id);
      if (tvLogMark == null) {
        break missingId;
      }

      id = R.id.tv_log_phone;
      TextView tvLogPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvLogPhone == null) {
        break missingId;
      }

      id = R.id.tv_log_time;
      TextView tvLogTime = ViewBindings.findChildViewById(rootView, id);
      if (tvLogTime == null) {
        break missingId;
      }

      id = R.id.view_risk_bar;
      View viewRiskBar = ViewBindings.findChildViewById(rootView, id);
      if (viewRiskBar == null) {
        break missingId;
      }

      return new ItemBlockLogBinding((LinearLayout) rootView, tvLogMark, tvLogPhone, tvLogTime,
          viewRiskBar);
    }
    // getResourceName turns the numeric id into a readable name for the message. For example, the
    // name ends in id/view_risk_bar when only that last view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
