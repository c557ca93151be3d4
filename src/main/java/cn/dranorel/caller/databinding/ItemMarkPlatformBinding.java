/*
 * Binds the item_mark_platform layout to typed, non-null references for its root LinearLayout and
 * seven child views, so callers reach the check box, text views and logo background without their
 * own lookups. Either inflate overload builds the view tree and hands it to bind, which finds each
 * child by ID and passes them all to the private constructor. bind can also wrap a view that was
 * inflated elsewhere. Every field is assigned once and never changes afterwards, and a failed
 * lookup throws instead of leaving any field null.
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

public final class ItemMarkPlatformBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox chkCancel;

  @NonNull
  public final TextView tvCancelPrice;

  @NonNull
  public final TextView tvLogoLetter;

  @NonNull
  public final TextView tvMarkTag;

  @NonNull
  public final TextView tvPlatformName;

  @NonNull
  public final TextView tvQuerying;

  @NonNull
  public final View viewLogoBg;

  /**
   * Private, so bind is the only caller, and it reaches this only after all seven lookups have
   * returned non-null views.
   */
  private ItemMarkPlatformBinding(@NonNull LinearLayout rootView, @NonNull CheckBox chkCancel,
      @NonNull TextView tvCancelPrice, @NonNull TextView tvLogoLetter,
      @NonNull TextView tvMarkTag, @NonNull TextView tvPlatformName, @NonNull TextView tvQuerying,
      @NonNull View viewLogoBg) {
    this.rootView = rootView;
    this.chkCancel = chkCancel;
    this.tvCancelPrice = tvCancelPrice;
    this.tvLogoLetter = tvLogoLetter;
    this.tvMarkTag = tvMarkTag;
    this.tvPlatformName = tvPlatformName;
    this.tvQuerying = tvQuerying;
    this.viewLogoBg = viewLogoBg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMarkPlatformBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a parent and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMarkPlatformBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so inflate returns the layout root rather than the parent, and
    // bind receives the same root whether or not it is attached below.
    View root = inflater.inflate(R.layout.item_mark_platform, parent, false);
    // When attachToParent is true, parent must be non-null, or addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMarkPlatformBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // A failed lookup breaks out of this labeled block with id still holding the ID that failed;
    // success returns from inside the block, so the code after it runs only on a miss.
    missingId: {
      id = R.id.chk_cancel;
      CheckBox chkCancel = ViewBindings.findChildViewById(rootView, id);
      if (chkCancel == null) {
        break missingId;
      }

      id = R.id.tv_cancel_price;
      TextView tvCancelPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvCancelPrice == null) {
        break missingId;
      }

      id = R.id.tv_logo_letter;
      TextView tvLogoLetter = ViewBindings.findChildViewById(rootView, id);
      if (tvLogoLetter == null) {
        break missingId;
      }

      // Checks stop at the first null, so if both tv_mark_tag and tv_querying are absent, the
      // exception names tv_mark_tag.
      id = R.id.tv_mark_tag;
      TextView tvMarkTag = ViewBindings.findChildViewById(rootView, id);
      if (tvMarkTag == null) {
        break missingId;
      }

      id = R.id.tv_platform_name;
      TextView tvPlatformName = ViewBindings.findChildViewById(rootView, id);
      if (tvPlatformName == null) {
        break missingId;
      }

      id = R.id.tv_querying;
      TextView tvQuerying = ViewBindings.findChildViewById(rootView, id);
      if (tvQuerying == null) {
        break missingId;
      }

      id = R.id.view_logo_bg;
      View viewLogoBg = ViewBindings.findChildViewById(rootView, id);
      if (viewLogoBg == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout, even when every
      // child was found.
      return new ItemMarkPlatformBinding((LinearLayout) rootView, chkCancel, tvCancelPrice,
          tvLogoLetter, tvMarkTag, tvPlatformName, tvQuerying, viewLogoBg);
    }
    // Turns the integer ID into its full resource name, of the form package:id/view_logo_bg when
    // the last lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
