/*
 * Gives typed access to the item_call_log layout: a LinearLayout root, a CheckBox and seven
 * TextViews, two of them named as buttons. inflate builds the tree and passes it to bind, which
 * looks up all eight children by id in the same order as the constructor's parameters. bind then
 * either constructs the binding or throws a NullPointerException naming the first child it could
 * not find. getRoot returns the LinearLayout that bind received.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class ItemCallLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * bind assigns the looked-up view to a TextView variable, so the view with id btn_detail must be
   * a TextView or a subclass, or a ClassCastException follows.
   */
  @NonNull
  public final TextView btnDetail;

  @NonNull
  public final TextView btnMarkSingle;

  @NonNull
  public final CheckBox cbSelect;

  @NonNull
  public final TextView tvCallTime;

  @NonNull
  public final TextView tvCallType;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvMarkTag;

  @NonNull
  public final TextView tvPhone;

  private ItemCallLogBinding(@NonNull LinearLayout rootView, @NonNull TextView btnDetail,
      @NonNull TextView btnMarkSingle, @NonNull CheckBox cbSelect, @NonNull TextView tvCallTime,
      @NonNull TextView tvCallType, @NonNull TextView tvDuration, @NonNull TextView tvMarkTag,
      @NonNull TextView tvPhone) {
    this.rootView = rootView;
    this.btnDetail = btnDetail;
    this.btnMarkSingle = btnMarkSingle;
    this.cbSelect = cbSelect;
    this.tvCallTime = tvCallTime;
    this.tvCallType = tvCallType;
    this.tvDuration = tvDuration;
    this.tvMarkTag = tvMarkTag;
    this.tvPhone = tvPhone;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCallLogBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root is neither attached nor given layout
    // parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCallLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_call_log, parent, false);
    // Requires a non-null parent whenever attachToParent is true, because addView on null throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCallLogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run one at a time, and the first null breaks out with id unchanged. So once an
    // earlier view such as cb_select is missing, later views such as tv_phone are not searched.
    missingId: {
      id = R.id.btn_detail;
      TextView btnDetail = ViewBindings.findChildViewById(rootView, id);
      if (btnDetail == null) {
        break missingId;
      }

      id = R.id.btn_mark_single;
      TextView btnMarkSingle = ViewBindings.findChildViewById(rootView, id);
      if (btnMarkSingle == null) {
        break missingId;
      }

      id = R.id.cb_select;
      CheckBox cbSelect = ViewBindings.findChildViewById(rootView, id);
      if (cbSelect == null) {
        break missingId;
      }

      id = R.id.tv_call_time;
      TextView tvCallTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCallTime == null) {
        break missingId;
      }

      id = R.id.tv_call_type;
      TextView tvCallType = ViewBindings.findChildViewById(rootView, id);
      if (tvCallType == null) {
        break missingId;
      }

      id = R.id.tv_duration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tv_mark_tag;
      TextView tvMarkTag = ViewBindings.findChildViewById(rootView, id);
      if (tvMarkTag == null) {
        break missingId;
      }

      id = R.id.tv_phone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      return new ItemCallLogBinding((LinearLayout) rootView, btnDetail, btnMarkSingle, cbSelect,
          tvCallTime, tvCallType, tvDuration, tvMarkTag, tvPhone);
    }
    // Runs only after a break, and the exception names the last id assigned. For example, it names
    // id/tv_mark_tag if every view before it was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
