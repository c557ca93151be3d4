/*
 * Gives typed, direct references to the views of the activity_yellow_apply layout, so callers
 * never look views up by id themselves. Both inflate methods end in bind, and bind can also wrap a
 * root that was inflated elsewhere. bind finds ten child views in a fixed order and builds an
 * instance only when all of them exist, so every public field is non-null once an instance is
 * returned. The layout's root must be a LinearLayout.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class ActivityYellowApplyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnSubmit;

  @NonNull
  public final EditText etCompanyName;

  @NonNull
  public final EditText etContactName;

  @NonNull
  public final EditText etContactPhone;

  @NonNull
  public final EditText etIndustry;

  @NonNull
  public final EditText etLicense;

  @NonNull
  public final EditText etPhones;

  @NonNull
  public final LinearLayout llMyCompanies;

  @NonNull
  public final TextView tvMyEmpty;

  private ActivityYellowApplyBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull Button btnSubmit, @NonNull EditText etCompanyName, @NonNull EditText etContactName,
      @NonNull EditText etContactPhone, @NonNull EditText etIndustry, @NonNull EditText etLicense,
      @NonNull EditText etPhones, @NonNull LinearLayout llMyCompanies,
      @NonNull TextView tvMyEmpty) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSubmit = btnSubmit;
    this.etCompanyName = etCompanyName;
    this.etContactName = etContactName;
    this.etContactPhone = etContactPhone;
    this.etIndustry = etIndustry;
    this.etLicense = etLicense;
    this.etPhones = etPhones;
    this.llMyCompanies = llMyCompanies;
    this.tvMyEmpty = tvMyEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout params from a container and is attached nowhere.
   */
  @NonNull
  public static ActivityYellowApplyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, and the view is added by hand afterwards. That way
   * bind receives the layout's own root rather than the parent. Passing parent still lets the
   * inflater create matching layout params. If attachToParent is true, parent must be non-null, or
   * addView throws NullPointerException.
   */
  @NonNull
  public static ActivityYellowApplyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_yellow_apply, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first absent view, and ClassCastException if rootView
   * is not a LinearLayout.
   */
  @NonNull
  public static ActivityYellowApplyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each search, so a failed lookup breaks out with id still holding the id
    // that failed. Example: btn_back is found but btn_submit is not, so id is R.id.btn_submit when
    // the block exits.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_submit;
      Button btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.et_company_name;
      EditText etCompanyName = ViewBindings.findChildViewById(rootView, id);
      if (etCompanyName == null) {
        break missingId;
      }

      id = R.id.et_contact_name;
      EditText etContactName = ViewBindings.findChildViewById(rootView, id);
      if (etContactName == null) {
        break missingId;
      }

      id = R.id.et_contact_phone;
      EditText etContactPhone = ViewBindings.findChildViewById(rootView, id);
      if (etContactPhone == null) {
        break missingId;
      }

      id = R.id.et_industry;
      EditText etIndustry = ViewBindings.findChildViewById(rootView, id);
      if (etIndustry == null) {
        break missingId;
      }

      id = R.id.et_license;
      EditText etLicense = ViewBindings.findChildViewById(rootView, id);
      if (etLicense == null) {
        break missingId;
      }

      id = R.id.et_phones;
      EditText etPhones = ViewBindings.findChildViewById(rootView, id);
      if (etPhones == null) {
        break missingId;
      }

      id = R.id.ll_my_companies;
      LinearLayout llMyCompanies = ViewBindings.findChildViewById(rootView, id);
      if (llMyCompanies == null) {
        break missingId;
      }

      id = R.id.tv_my_empty;
      TextView tvMyEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvMyEmpty == null) {
        break missingId;
      }

      return new ActivityYellowApplyBinding((LinearLayout) rootView, btnBack, btnSubmit,
          etCompanyName, etContactName, etContactPhone, etIndustry, etLicense, etPhones,
          llMyCompanies, tvMyEmpty);
    }
    // This line is reached only through a break. getResourceName turns the numeric id into its
    // full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
