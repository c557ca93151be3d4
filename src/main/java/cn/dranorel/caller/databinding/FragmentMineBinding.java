/*
 * Binds the fragment_mine layout, rooted at a ScrollView, to typed fields: a logout button, five
 * text views and nine menu rows. Each menu row is found by ID and wrapped by
 * ItemMineMenuBinding.bind, so callers reach the row through a nested binding instead of a plain
 * View. Both inflate overloads end in bind. If any required view is absent, a NullPointerException
 * naming the first missing ID stops construction.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

import com.google.android.material.button.MaterialButton;

public final class FragmentMineBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind requires the root it receives to be a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnLogout;

  /**
   * Nested binding for one menu row. All nine menu fields have this type and are built the same
   * way in bind.
   */
  @NonNull
  public final ItemMineMenuBinding menuCallGuard;

  @NonNull
  public final ItemMineMenuBinding menuChangePwd;

  @NonNull
  public final ItemMineMenuBinding menuCheckUpdate;

  @NonNull
  public final ItemMineMenuBinding menuCustomerService;

  @NonNull
  public final ItemMineMenuBinding menuDialSettings;

  @NonNull
  public final ItemMineMenuBinding menuFeedback;

  @NonNull
  public final ItemMineMenuBinding menuMarkQuery;

  @NonNull
  public final ItemMineMenuBinding menuRecording;

  @NonNull
  public final ItemMineMenuBinding menuSmsTemplate;

  @NonNull
  public final TextView tvAccount;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvCompanyCode;

  @NonNull
  public final TextView tvCompanyName;

  @NonNull
  public final TextView tvRealName;

  /**
   * Receives nested bindings rather than raw views for the menu rows. bind creates each one before
   * reaching this call.
   */
  private FragmentMineBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLogout,
      @NonNull ItemMineMenuBinding menuCallGuard, @NonNull ItemMineMenuBinding menuChangePwd,
      @NonNull ItemMineMenuBinding menuCheckUpdate,
      @NonNull ItemMineMenuBinding menuCustomerService,
      @NonNull ItemMineMenuBinding menuDialSettings, @NonNull ItemMineMenuBinding menuFeedback,
      @NonNull ItemMineMenuBinding menuMarkQuery, @NonNull ItemMineMenuBinding menuRecording,
      @NonNull ItemMineMenuBinding menuSmsTemplate, @NonNull TextView tvAccount,
      @NonNull TextView tvAvatar, @NonNull TextView tvCompanyCode, @NonNull TextView tvCompanyName,
      @NonNull TextView tvRealName) {
    this.rootView = rootView;
    this.btnLogout = btnLogout;
    this.menuCallGuard = menuCallGuard;
    this.menuChangePwd = menuChangePwd;
    this.menuCheckUpdate = menuCheckUpdate;
    this.menuCustomerService = menuCustomerService;
    this.menuDialSettings = menuDialSettings;
    this.menuFeedback = menuFeedback;
    this.menuMarkQuery = menuMarkQuery;
    this.menuRecording = menuRecording;
    this.menuSmsTemplate = menuSmsTemplate;
    this.tvAccount = tvAccount;
    this.tvAvatar = tvAvatar;
    this.tvCompanyCode = tvCompanyCode;
    this.tvCompanyName = tvCompanyName;
    this.tvRealName = tvRealName;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null, because the root is added to it by hand
   * after inflation.
   */
  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the returned View is the ScrollView root that bind
    // expects, not the parent.
    View root = inflater.inflate(R.layout.fragment_mine, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMineBinding bind(@NonNull View rootView) {
    // id always holds the ID of the most recent lookup. If menu_feedback is missing, for example,
    // the break leaves id equal to R.id.menu_feedback, and the thrown message names it.
    int id;
    missingId: {
      id = R.id.btn_logout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.menu_call_guard;
      // The menu row is fetched as a plain View because only its root is needed here. The nested
      // bind call that follows resolves its children.
      View menuCallGuard = ViewBindings.findChildViewById(rootView, id);
      if (menuCallGuard == null) {
        break missingId;
      }
      // Called only after the null check, so the nested binder always receives a view. Nothing
      // here catches an exception from that call, so any failure in it leaves this bind at once.
      ItemMineMenuBinding binding_menuCallGuard = ItemMineMenuBinding.bind(menuCallGuard);

      id = R.id.menu_change_pwd;
      View menuChangePwd = ViewBindings.findChildViewById(rootView, id);
      if (menuChangePwd == null) {
        break missingId;
      }
      ItemMineMenuBinding binding_menuChangePwd = ItemMineMenuBinding.bind(menuChangePwd);

      id = R.id.menu_check_update;
      View menuCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (menuCheckUpdate == null) {
        break missingId;
      }
      ItemMineMenuBinding binding_menuCheckUpdate = ItemMineMenuBinding.bind(menuCheckUpdate);

      id = R.id.menu_customer_service;
      View menuCustomerService = ViewBindings.findChildViewById(rootView, id);
      if (menuCustomerService == null) {
        break missingId;
      }
      ItemMineMenuBinding binding_menuCustomerService = ItemMineMenuBinding.bind(menuCustomerService);

      id = R.id.menu_dial_settings;
      View menuDialSettings = ViewBindings.findChildViewById(rootView, id);
      if (menuDialSettings == null) {
        break missingId;
      }
      ItemMineMenuBinding binding_menuDialSettings = ItemMineMenuBinding.bind(menuDialSettings);

      id = R.id.menu_feedback;
      View menuFeedback = ViewBindings.findChildViewById(rootView, id);
      if (menuFeedback == null) {
        break missingId;
      }
      ItemMineMenuBinding binding_menuFeedback = ItemMineMenuBinding.bind(menuFeedback);

      id = R.id.menu_mark_query;
      View menuMarkQuery = ViewBindings.findChildViewById(rootView, id);
      if (menuMarkQuery == null) {
        break missingId;
      }
      ItemMineMenuBinding binding_menuMarkQuery = ItemMineMenuBinding.bind(menuMarkQuery);

      id = R.id.menu_recording;
      View menuRecording = ViewBindings.findChildViewById(rootView, id);
      if (menuRecording == null) {
        break missingId;
      }
      ItemMineMenuBinding binding_menuRecording = ItemMineMenuBinding.bind(menuRecording);

      id = R.id.menu_sms_template;
      View menuSmsTemplate = ViewBindings.findChildViewById(rootView, id);
      if (menuSmsTemplate == null) {
        break missingId;
      }
      ItemMineMenuBinding binding_menuSmsTemplate = ItemMineMenuBinding.bind(menuSmsTemplate);

      // The text views are looked up after all nine menu rows. A missing menu row is therefore
      // reported first, even when text views are also missing.
      id = R.id.tv_account;
      TextView tvAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvAccount == null) {
        break missingId;
      }

      id = R.id.tv_avatar;
      TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tv_company_code;
      TextView tvCompanyCode = ViewBindings.findChildViewById(rootView, id);
      if (tvCompanyCode == null) {
        break missingId;
      }

      id = R.id.tv_company_name;
      TextView tvCompanyName = ViewBindings.findChildViewById(rootView, id);
      if (tvCompanyName == null) {
        break missingId;
      }

      id = R.id.tv_real_name;
      TextView tvRealName = ViewBindings.findChildViewById(rootView, id);
      if (tvRealName == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root passed to bind is not a ScrollView.
      return new FragmentMineBinding((ScrollView) rootView, btnLogout, binding_menuCallGuard,
          binding_menuChangePwd, binding_menuCheckUpdate, binding_menuCustomerService,
          binding_menuDialSettings, binding_menuFeedback, binding_menuMarkQuery,
          binding_menuRecording, binding_menuSmsTemplate, tvAccount, tvAvatar, tvCompanyCode,
          tvCompanyName, tvRealName);
    }
    // Reached only after a break. The resource name turns the stored numeric ID into a readable
    // view name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
