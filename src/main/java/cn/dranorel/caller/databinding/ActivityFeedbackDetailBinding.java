/*
 * Binds the sixteen views of the feedback detail layout, including a ProgressBar, a ScrollView and
 * several LinearLayout containers, to final fields of one binding whose root is a LinearLayout. A
 * caller gets an instance from inflate, which inflates the layout without attaching and optionally
 * adds it to a parent, or from bind on an existing root. bind checks each id in turn and throws at
 * the first one not found. As a result, the private constructor only ever receives non-null views,
 * and a binding is never partly filled.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

import com.google.android.material.button.MaterialButton;

public final class ActivityFeedbackDetailBinding implements ViewBinding {
  /**
   * Private root exposed through getRoot. bind casts the given root to LinearLayout, so any other
   * top element type fails with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final MaterialButton btnSendReply;

  @NonNull
  public final LinearLayout cardFeedback;

  @NonNull
  public final EditText etReply;

  @NonNull
  public final LinearLayout layoutReplyInput;

  @NonNull
  public final LinearLayout layoutResolved;

  @NonNull
  public final ProgressBar progress;

  /**
   * repliesContainer and cardFeedback are typed as LinearLayout, so children a caller adds are
   * laid out by LinearLayout rules. The binding itself adds nothing to them.
   */
  @NonNull
  public final LinearLayout repliesContainer;

  /**
   * scrollView is found beneath the root rather than being the root. Scrolling therefore happens
   * inside it, while getRoot still returns the outer LinearLayout.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvNoReply;

  @NonNull
  public final TextView tvStatusBadge;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvToolbarTitle;

  @NonNull
  public final TextView tvTypeBadge;

  /**
   * The constructor is private, so only bind can build an instance, and it passes the sixteen
   * views in field declaration order after checking that each is non-null.
   */
  private ActivityFeedbackDetailBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnBack, @NonNull MaterialButton btnSendReply,
      @NonNull LinearLayout cardFeedback, @NonNull EditText etReply,
      @NonNull LinearLayout layoutReplyInput, @NonNull LinearLayout layoutResolved,
      @NonNull ProgressBar progress, @NonNull LinearLayout repliesContainer,
      @NonNull ScrollView scrollView, @NonNull TextView tvContent, @NonNull TextView tvNoReply,
      @NonNull TextView tvStatusBadge, @NonNull TextView tvTime, @NonNull TextView tvTitle,
      @NonNull TextView tvToolbarTitle, @NonNull TextView tvTypeBadge) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSendReply = btnSendReply;
    this.cardFeedback = cardFeedback;
    this.etReply = etReply;
    this.layoutReplyInput = layoutReplyInput;
    this.layoutResolved = layoutResolved;
    this.progress = progress;
    this.repliesContainer = repliesContainer;
    this.scrollView = scrollView;
    this.tvContent = tvContent;
    this.tvNoReply = tvNoReply;
    this.tvStatusBadge = tvStatusBadge;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
    this.tvToolbarTitle = tvToolbarTitle;
    this.tvTypeBadge = tvTypeBadge;
  }

  /**
   * Returns LinearLayout rather than View, so callers need no cast for LinearLayout methods.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFeedbackDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated with attachToRoot false, so LayoutInflater returns the layout root and
   * not the parent. A non-null parent still shapes the root's layout parameters, and
   * attachToParent true requires a non-null parent because addView is called on it.
   */
  @NonNull
  public static ActivityFeedbackDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_feedback_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Ids are checked in alphabetical order of field name. For example, if btn_back through
   * layout_resolved exist but progress does not, the block exits with id equal to R.id.progress,
   * replies_container onward are never looked up, and the message names progress alone.
   */
  @NonNull
  public static ActivityFeedbackDetailBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // The labeled block lets each failed lookup jump past the constructor call to the error path
    // below.
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_send_reply;
      MaterialButton btnSendReply = ViewBindings.findChildViewById(rootView, id);
      if (btnSendReply == null) {
        break missingId;
      }

      id = R.id.card_feedback;
      LinearLayout cardFeedback = ViewBindings.findChildViewById(rootView, id);
      if (cardFeedback == null) {
        break missingId;
      }

      id = R.id.et_reply;
      EditText etReply = ViewBindings.findChildViewById(rootView, id);
      if (etReply == null) {
        break missingId;
      }

      id = R.id.layout_reply_input;
      LinearLayout layoutReplyInput = ViewBindings.findChildViewById(rootView, id);
      if (layoutReplyInput == null) {
        break missingId;
      }

      id = R.id.layout_resolved;
      LinearLayout layoutResolved = ViewBindings.findChildViewById(rootView, id);
      if (layoutResolved == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.replies_container;
      LinearLayout repliesContainer = ViewBindings.findChildViewById(rootView, id);
      if (repliesContainer == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tv_content;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tv_no_reply;
      TextView tvNoReply = ViewBindings.findChildViewById(rootView, id);
      if (tvNoReply == null) {
        break missingId;
      }

      id = R.id.tv_status_badge;
      TextView tvStatusBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusBadge == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_toolbar_title;
      TextView tvToolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvToolbarTitle == null) {
        break missingId;
      }

      id = R.id.tv_type_badge;
      TextView tvTypeBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvTypeBadge == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups succeed. The cast assumes the layout's top element
      // is a LinearLayout.
      return new ActivityFeedbackDetailBinding((LinearLayout) rootView, btnBack, btnSendReply,
          cardFeedback, etReply, layoutReplyInput, layoutResolved, progress, repliesContainer,
          scrollView, tvContent, tvNoReply, tvStatusBadge, tvTime, tvTitle, tvToolbarTitle,
          tvTypeBadge);
    }
    // Turns the numeric id into its package, type and entry name for the message. getResourceName
    // itself throws Resources.NotFoundException for an id these resources do not contain.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
