/*
 * Gives typed references to the fragment_member_query layout, which is rooted at a
 * NestedScrollView: a Button, an EditText and six TextView fields whose names start with chip.
 * inflate builds the view tree, and bind resolves each of the eight children by ID. It returns an
 * instance only when all eight are found; otherwise it throws a NullPointerException carrying the
 * first missing view's resource name.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class FragmentMemberQueryBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button btnQuery;

  /**
   * Declared as plain TextView, so bind accepts any TextView subclass under R.id.chip_ad; the
   * other five chip fields are typed the same way.
   */
  @NonNull
  public final TextView chipAd;

  @NonNull
  public final TextView chipCompany;

  @NonNull
  public final TextView chipExpress;

  @NonNull
  public final TextView chipHarass;

  @NonNull
  public final TextView chipRealestate;

  @NonNull
  public final TextView chipSuspect;

  @NonNull
  public final EditText etPhone;

  /**
   * Stores views bind has already checked for null; the private constructor means no instance can
   * hold an unresolved view.
   */
  private FragmentMemberQueryBinding(@NonNull NestedScrollView rootView,
      @NonNull Button btnQuery, @NonNull TextView chipAd, @NonNull TextView chipCompany,
      @NonNull TextView chipExpress, @NonNull TextView chipHarass,
      @NonNull TextView chipRealestate, @NonNull TextView chipSuspect, @NonNull EditText etPhone) {
    this.rootView = rootView;
    this.btnQuery = btnQuery;
    this.chipAd = chipAd;
    this.chipCompany = chipCompany;
    this.chipExpress = chipExpress;
    this.chipHarass = chipHarass;
    this.chipRealestate = chipRealestate;
    this.chipSuspect = chipSuspect;
    this.etPhone = etPhone;
  }

  /**
   * Returns the root typed as NestedScrollView, so callers need no cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating detached, with no parent container and no attachment.
   */
  @NonNull
  public static FragmentMemberQueryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMemberQueryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the layout's NestedScrollView rather than
    // parent; attaching happens on the next lines instead, and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_member_query, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMemberQueryBinding bind(@NonNull View rootView) {
    // Look up each required view; the first missing one is reported by its ID.
    int id;
    // The order of the checks decides which ID is reported when several are missing: btn_query is
    // checked first and et_phone last.
    missingId: {
      id = R.id.btn_query;
      Button btnQuery = ViewBindings.findChildViewById(rootView, id);
      if (btnQuery == null) {
        break missingId;
      }

      id = R.id.chip_ad;
      TextView chipAd = ViewBindings.findChildViewById(rootView, id);
      if (chipAd == null) {
        break missingId;
      }

      id = R.id.chip_company;
      TextView chipCompany = ViewBindings.findChildViewById(rootView, id);
      if (chipCompany == null) {
        break missingId;
      }

      id = R.id.chip_express;
      TextView chipExpress = ViewBindings.findChildViewById(rootView, id);
      if (chipExpress == null) {
        break missingId;
      }

      id = R.id.chip_harass;
      TextView chipHarass = ViewBindings.findChildViewById(rootView, id);
      if (chipHarass == null) {
        break missingId;
      }

      id = R.id.chip_realestate;
      TextView chipRealestate = ViewBindings.findChildViewById(rootView, id);
      if (chipRealestate == null) {
        break missingId;
      }

      id = R.id.chip_suspect;
      TextView chipSuspect = ViewBindings.findChildViewById(rootView, id);
      if (chipSuspect == null) {
        break missingId;
      }

      id = R.id.et_phone;
      // A view of another type under R.id.et_phone raises ClassCastException at this assignment
      // rather than taking the missing-view path.
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      // The cast requires bind's argument to be a NestedScrollView; any other root type throws
      // ClassCastException.
      return new FragmentMemberQueryBinding((NestedScrollView) rootView, btnQuery, chipAd,
          chipCompany, chipExpress, chipHarass, chipRealestate, chipSuspect, etPhone);
    }
    // getResourceName gives the package-qualified name, e.g. "cn.dranorel.caller:id/et_phone".
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so callers of bind and inflate need no throws clause, yet a
    // missing view still stops the caller before any field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
