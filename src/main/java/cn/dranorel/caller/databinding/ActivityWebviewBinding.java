/*
 * Binds the web page screen's layout, R.layout.activity_webview, to typed fields: a WebView, a
 * title, navigation icons, a progress bar and an error panel with a retry button. inflate builds
 * the view tree and passes it to bind. bind looks up nine ids in order and either returns the
 * binding or throws naming the first id it could not find.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

public final class ActivityWebviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * R.id.btn_back is also used in the spam-block layout, where it is an ImageButton; here it is an
   * ImageView. Each lookup runs only within its own root, so the shared id does not clash.
   */
  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final ImageView btnRefresh;

  @NonNull
  public final Button btnRetry;

  /**
   * A LinearLayout container, so the whole error panel can be shown or hidden as one view
   * alongside the WebView.
   */
  @NonNull
  public final LinearLayout errorView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvErrorMsg;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final WebView webview;

  private ActivityWebviewBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull ImageView btnClose, @NonNull ImageView btnRefresh, @NonNull Button btnRetry,
      @NonNull LinearLayout errorView, @NonNull ProgressBar progressBar,
      @NonNull TextView tvErrorMsg, @NonNull TextView tvTitle, @NonNull WebView webview) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnClose = btnClose;
    this.btnRefresh = btnRefresh;
    this.btnRetry = btnRetry;
    this.errorView = errorView;
    this.progressBar = progressBar;
    this.tvErrorMsg = tvErrorMsg;
    this.tvTitle = tvTitle;
    this.webview = webview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must not be null, because the root is added to it with
   * addView after inflation.
   */
  @NonNull
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The nine lookups run in field order; if several views are missing, only the first one in that
   * order is reported.
   */
  @NonNull
  public static ActivityWebviewBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_close;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_refresh;
      ImageView btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btn_retry;
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.error_view;
      LinearLayout errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tv_error_msg;
      TextView tvErrorMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorMsg == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws ClassCastException after all lookups
      // succeed.
      return new ActivityWebviewBinding((LinearLayout) rootView, btnBack, btnClose, btnRefresh,
          btnRetry, errorView, progressBar, tvErrorMsg, tvTitle, webview);
    }
    // Uses the id saved at the failing step to build a readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
