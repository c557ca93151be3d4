/*
 * Binds the fragment_member_yellow layout, whose root is a NestedScrollView, to typed fields for
 * three buttons, a result card, a phone input and three result text views. Both inflate overloads
 * delegate to bind. bind looks up each view under the root in a fixed order and passes them to the
 * private constructor only when all eight are present. A missing view ends the lookup at once with
 * a NullPointerException naming that view's resource ID.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class FragmentMemberYellowBinding implements ViewBinding {
  /**
   * The root given to bind, cast to NestedScrollView. getRoot returns it as is.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button btnYellowMark;

  @NonNull
  public final Button btnYellowQuery;

  @NonNull
  public final Button btnYellowRegister;

  @NonNull
  public final CardView cardYellowResult;

  @NonNull
  public final EditText etYellowPhone;

  @NonNull
  public final TextView tvYellowResultMain;

  @NonNull
  public final TextView tvYellowResultPhone;

  @NonNull
  public final TextView tvYellowResultSub;

  /**
   * Reached only from bind, after all eight lookups have found a view, so no field is ever null.
   */
  private FragmentMemberYellowBinding(@NonNull NestedScrollView rootView,
      @NonNull Button btnYellowMark, @NonNull Button btnYellowQuery,
      @NonNull Button btnYellowRegister, @NonNull CardView cardYellowResult,
      @NonNull EditText etYellowPhone, @NonNull TextView tvYellowResultMain,
      @NonNull TextView tvYellowResultPhone, @NonNull TextView tvYellowResultSub) {
    this.rootView = rootView;
    this.btnYellowMark = btnYellowMark;
    this.btnYellowQuery = btnYellowQuery;
    this.btnYellowRegister = btnYellowRegister;
    this.cardYellowResult = cardYellowResult;
    this.etYellowPhone = etYellowPhone;
    this.tvYellowResultMain = tvYellowResultMain;
    this.tvYellowResultPhone = tvYellowResultPhone;
    this.tvYellowResultSub = tvYellowResultSub;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMemberYellowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent false, parent only supplies layout parameters during inflation, and the
   * caller must add the returned root to a container itself.
   */
  @NonNull
  public static FragmentMemberYellowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument keeps inflate returning the layout root rather than the parent. The
    // manual addView below performs any attaching.
    View root = inflater.inflate(R.layout.fragment_member_yellow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMemberYellowBinding bind(@NonNull View rootView) {
    // id is reassigned before each lookup and read only after a break. For example, if the three
    // buttons are found but card_yellow_result is not, id holds R.id.card_yellow_result when the
    // exception message is built.
    int id;
    missingId: {
      id = R.id.btn_yellow_mark;
      Button btnYellowMark = ViewBindings.findChildViewById(rootView, id);
      if (btnYellowMark == null) {
        break missingId;
      }

      id = R.id.btn_yellow_query;
      Button btnYellowQuery = ViewBindings.findChildViewById(rootView, id);
      if (btnYellowQuery == null) {
        break missingId;
      }

      id = R.id.btn_yellow_register;
      Button btnYellowRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnYellowRegister == null) {
        break missingId;
      }

      id = R.id.card_yellow_result;
      CardView cardYellowResult = ViewBindings.findChildViewById(rootView, id);
      if (cardYellowResult == null) {
        break missingId;
      }

      id = R.id.et_yellow_phone;
      EditText etYellowPhone = ViewBindings.findChildViewById(rootView, id);
      if (etYellowPhone == null) {
        break missingId;
      }

      id = R.id.tv_yellow_result_main;
      TextView tvYellowResultMain = ViewBindings.findChildViewById(rootView, id);
      if (tvYellowResultMain == null) {
        break missingId;
      }

      id = R.id.tv_yellow_result_phone;
      TextView tvYellowResultPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvYellowResultPhone == null) {
        break missingId;
      }

      id = R.id.tv_yellow_result_sub;
      TextView tvYellowResultSub = ViewBindings.findChildViewById(rootView, id);
      if (tvYellowResultSub == null) {
        break missingId;
      }

      // The cast throws ClassCastException when bind is handed a root that is not a
      // NestedScrollView.
      return new FragmentMemberYellowBinding((NestedScrollView) rootView, btnYellowMark,
          btnYellowQuery, btnYellowRegister, cardYellowResult, etYellowPhone, tvYellowResultMain,
          tvYellowResultPhone, tvYellowResultSub);
    }
    // getResourceName turns the numeric ID into its full resource name, so the message names the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
