/*
 * Holds typed references to the views of the fragment_member_service layout, so callers can reach
 * them without repeated lookups. A caller either inflates the layout through one of the inflate
 * overloads or passes an already inflated root to bind. Both paths end in bind, which finds each
 * required view and hands all of them to the private constructor. The fields never change after
 * construction, and getRoot returns the same view that bind received.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class FragmentMemberServiceBinding implements ViewBinding {
  /**
   * Root of the layout. bind casts it to LinearLayout, and getRoot returns it unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnHoldSpeak;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final LinearLayout btnPickFile;

  @NonNull
  public final LinearLayout btnPickImage;

  @NonNull
  public final Button btnSend;

  @NonNull
  public final ImageButton btnVoiceToggle;

  @NonNull
  public final EditText etInput;

  @NonNull
  public final ImageView ivPhone;

  @NonNull
  public final LinearLayout panelMore;

  @NonNull
  public final RecyclerView rvChat;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so instances come only from bind, which calls this only after every lookup has found
   * a view.
   */
  private FragmentMemberServiceBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnHoldSpeak, @NonNull ImageButton btnMore, @NonNull LinearLayout btnPickFile,
      @NonNull LinearLayout btnPickImage, @NonNull Button btnSend,
      @NonNull ImageButton btnVoiceToggle, @NonNull EditText etInput, @NonNull ImageView ivPhone,
      @NonNull LinearLayout panelMore, @NonNull RecyclerView rvChat, @NonNull TextView tvEmpty,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnHoldSpeak = btnHoldSpeak;
    this.btnMore = btnMore;
    this.btnPickFile = btnPickFile;
    this.btnPickImage = btnPickImage;
    this.btnSend = btnSend;
    this.btnVoiceToggle = btnVoiceToggle;
    this.etInput = etInput;
    this.ivPhone = ivPhone;
    this.panelMore = panelMore;
    this.rvChat = rvChat;
    this.tvEmpty = tvEmpty;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root's layout parameters are not resolved against any container and
   * nothing is attached.
   */
  @NonNull
  public static FragmentMemberServiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMemberServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here so that inflate returns the layout's own root rather than the
    // parent. Attaching, when asked for, is done by hand afterwards. Passing true with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_member_service, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMemberServiceBinding bind(@NonNull View rootView) {
    // Each step stores the ID before its lookup, so after a break id still names the view that was
    // missing. For example, if btn_hold_speak and btn_more are found but btn_pick_file is not, id
    // equals R.id.btn_pick_file and the message ends in id/btn_pick_file.
    int id;
    missingId: {
      id = R.id.btn_hold_speak;
      // Lookups run in a fixed order and stop at the first missing view, so only one missing ID is
      // reported even when several are absent.
      Button btnHoldSpeak = ViewBindings.findChildViewById(rootView, id);
      if (btnHoldSpeak == null) {
        break missingId;
      }

      id = R.id.btn_more;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btn_pick_file;
      LinearLayout btnPickFile = ViewBindings.findChildViewById(rootView, id);
      if (btnPickFile == null) {
        break missingId;
      }

      id = R.id.btn_pick_image;
      LinearLayout btnPickImage = ViewBindings.findChildViewById(rootView, id);
      if (btnPickImage == null) {
        break missingId;
      }

      id = R.id.btn_send;
      Button btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btn_voice_toggle;
      ImageButton btnVoiceToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceToggle == null) {
        break missingId;
      }

      id = R.id.et_input;
      EditText etInput = ViewBindings.findChildViewById(rootView, id);
      if (etInput == null) {
        break missingId;
      }

      id = R.id.iv_phone;
      ImageView ivPhone = ViewBindings.findChildViewById(rootView, id);
      if (ivPhone == null) {
        break missingId;
      }

      id = R.id.panel_more;
      LinearLayout panelMore = ViewBindings.findChildViewById(rootView, id);
      if (panelMore == null) {
        break missingId;
      }

      id = R.id.rv_chat;
      RecyclerView rvChat = ViewBindings.findChildViewById(rootView, id);
      if (rvChat == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Throws ClassCastException if the root given to bind is not a LinearLayout.
      return new FragmentMemberServiceBinding((LinearLayout) rootView, btnHoldSpeak, btnMore,
          btnPickFile, btnPickImage, btnSend, btnVoiceToggle, etInput, ivPhone, panelMore, rvChat,
          tvEmpty, tvStatus);
    }
    // Reached only through a break. The numeric ID becomes its full resource name, such as
    // "cn.dranorel.caller:id/btn_send", so the message shows which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
