/*
 * Holds typed references to the views of the overlay_caller layout: a FrameLayout root, a
 * CardView, a close ImageButton, a Button, three text views and a plain View strip. inflate
 * inflates the layout and forwards the root to bind. bind resolves all seven children by id in a
 * fixed order and throws on the first missing one, so every public field of a returned instance is
 * non-null.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class OverlayCallerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnOverlayClose;

  @NonNull
  public final Button btnOverlayMarkSpam;

  /**
   * Found as a child by id, separately from rootView; here the CardView is not the root, unlike in
   * ItemTaskBinding.
   */
  @NonNull
  public final CardView cardOverlay;

  @NonNull
  public final TextView tvOverlayLocation;

  @NonNull
  public final TextView tvOverlayMark;

  @NonNull
  public final TextView tvOverlayPhone;

  /**
   * Typed as a plain View, so bind accepts a view of any kind with this id.
   */
  @NonNull
  public final View viewOverlayStrip;

  private OverlayCallerBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnOverlayClose, @NonNull Button btnOverlayMarkSpam,
      @NonNull CardView cardOverlay, @NonNull TextView tvOverlayLocation,
      @NonNull TextView tvOverlayMark, @NonNull TextView tvOverlayPhone,
      @NonNull View viewOverlayStrip) {
    this.rootView = rootView;
    this.btnOverlayClose = btnOverlayClose;
    this.btnOverlayMarkSpam = btnOverlayMarkSpam;
    this.cardOverlay = cardOverlay;
    this.tvOverlayLocation = tvOverlayLocation;
    this.tvOverlayMark = tvOverlayMark;
    this.tvOverlayPhone = tvOverlayPhone;
    this.viewOverlayStrip = viewOverlayStrip;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayCallerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent. The result is detached, and the caller must add it to a container
    // for it to be shown.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayCallerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the overlay's own root for bind. attachToParent true is
    // handled by the addView below and needs a non-null parent.
    View root = inflater.inflate(R.layout.overlay_caller, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayCallerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id tracks the id being searched, and a break leaves it at the one that failed. For instance,
    // with card_overlay missing, the two buttons are found, id is R.id.card_overlay at the break,
    // and the four later lookups are skipped.
    missingId: {
      id = R.id.btn_overlay_close;
      ImageButton btnOverlayClose = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayClose == null) {
        break missingId;
      }

      id = R.id.btn_overlay_mark_spam;
      Button btnOverlayMarkSpam = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayMarkSpam == null) {
        break missingId;
      }

      id = R.id.card_overlay;
      // findChildViewById is generic, so this assignment compiles. If the view with this id is
      // some other type, the implicit cast throws ClassCastException instead of returning null.
      CardView cardOverlay = ViewBindings.findChildViewById(rootView, id);
      if (cardOverlay == null) {
        break missingId;
      }

      id = R.id.tv_overlay_location;
      TextView tvOverlayLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlayLocation == null) {
        break missingId;
      }

      id = R.id.tv_overlay_mark;
      TextView tvOverlayMark = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlayMark == null) {
        break missingId;
      }

      id = R.id.tv_overlay_phone;
      TextView tvOverlayPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlayPhone == null) {
        break missingId;
      }

      id = R.id.view_overlay_strip;
      View viewOverlayStrip = ViewBindings.findChildViewById(rootView, id);
      if (viewOverlayStrip == null) {
        break missingId;
      }

      // rootView is cast to FrameLayout, so bind only accepts a FrameLayout root; all children are
      // checked before this cast runs.
      return new OverlayCallerBinding((FrameLayout) rootView, btnOverlayClose, btnOverlayMarkSpam,
          cardOverlay, tvOverlayLocation, tvOverlayMark, tvOverlayPhone, viewOverlayStrip);
    }
    // Builds the message from the resource name of the first id not found, for example the
    // package, type and entry name of card_overlay.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
