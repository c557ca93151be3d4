/*
 * Gives typed, non-null references to the views of the fragment_home layout, so callers need no
 * findViewById lookups of their own. A caller either inflates the layout through one of the
 * inflate overloads or hands an existing root view to bind. Both paths end in bind, which looks up
 * every child by ID in a fixed order. If any child is absent, bind throws a NullPointerException
 * naming the first one; otherwise it builds an instance whose public fields are all final. getRoot
 * hands back the ScrollView at the top of the layout.
 */
package cn.dranorel.caller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.dranorel.caller.R;

import com.google.android.material.button.MaterialButton;

/**
 * Instances exist only through bind, because the constructor is private, so every stored view has
 * passed bind's null check first.
 */
public final class FragmentHomeBinding implements ViewBinding {
  /**
   * The layout's outermost view; bind casts the root it is given to ScrollView, so a root of any
   * other type fails there with ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field below holds the child found under the matching ID in bind, e.g. btnAutoDial
   * from R.id.btn_auto_dial.
   */
  @NonNull
  public final CardView btnAutoDial;

  @NonNull
  public final MaterialButton btnClientDial;

  @NonNull
  public final MaterialButton btnLeadDial;

  @NonNull
  public final CardView btnManualDial;

  @NonNull
  public final LinearLayout btnToolCalllog;

  @NonNull
  public final FrameLayout btnToolChat;

  @NonNull
  public final LinearLayout btnToolGuard;

  @NonNull
  public final LinearLayout btnToolOrders;

  @NonNull
  public final LinearLayout btnToolQuery;

  @NonNull
  public final LinearLayout btnToolYellow;

  @NonNull
  public final RecyclerView rvActiveTasks;

  @NonNull
  public final SwitchCompat switchRemoteStandby;

  @NonNull
  public final TextView tvConnectRate;

  @NonNull
  public final TextView tvKefuBadge;

  @NonNull
  public final TextView tvNoTask;

  @NonNull
  public final TextView tvStandbyStatus;

  @NonNull
  public final TextView tvTodayCalls;

  @NonNull
  public final TextView tvTodayConnected;

  @NonNull
  public final TextView tvTotalDuration;

  private FragmentHomeBinding(@NonNull ScrollView rootView, @NonNull CardView btnAutoDial,
      @NonNull MaterialButton btnClientDial, @NonNull MaterialButton btnLeadDial,
      @NonNull CardView btnManualDial, @NonNull LinearLayout btnToolCalllog,
      @NonNull FrameLayout btnToolChat, @NonNull LinearLayout btnToolGuard,
      @NonNull LinearLayout btnToolOrders, @NonNull LinearLayout btnToolQuery,
      @NonNull LinearLayout btnToolYellow, @NonNull RecyclerView rvActiveTasks,
      @NonNull SwitchCompat switchRemoteStandby, @NonNull TextView tvConnectRate,
      @NonNull TextView tvKefuBadge, @NonNull TextView tvNoTask, @NonNull TextView tvStandbyStatus,
      @NonNull TextView tvTodayCalls, @NonNull TextView tvTodayConnected,
      @NonNull TextView tvTotalDuration) {
    this.rootView = rootView;
    this.btnAutoDial = btnAutoDial;
    this.btnClientDial = btnClientDial;
    this.btnLeadDial = btnLeadDial;
    this.btnManualDial = btnManualDial;
    this.btnToolCalllog = btnToolCalllog;
    this.btnToolChat = btnToolChat;
    this.btnToolGuard = btnToolGuard;
    this.btnToolOrders = btnToolOrders;
    this.btnToolQuery = btnToolQuery;
    this.btnToolYellow = btnToolYellow;
    this.rvActiveTasks = rvActiveTasks;
    this.switchRemoteStandby = switchRemoteStandby;
    this.tvConnectRate = tvConnectRate;
    this.tvKefuBadge = tvKefuBadge;
    this.tvNoTask = tvNoTask;
    this.tvStandbyStatus = tvStandbyStatus;
    this.tvTodayCalls = tvTodayCalls;
    this.tvTodayConnected = tvTodayConnected;
    this.tvTotalDuration = tvTotalDuration;
  }

  /**
   * Narrows ViewBinding's View return type to ScrollView, so callers get the root with its
   * concrete type and need no cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the layout_ attributes on the layout's root are dropped and nothing is
   * attached, so the caller must add the returned root to a container itself.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching: asked to attach, LayoutInflater returns the parent instead
    // of the inflated view. Inflating detached keeps root as the layout's own ScrollView, while
    // parent still supplies its layout params.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView may come from inflate or from a view tree inflated some other way. It must be a
   * ScrollView, and all nineteen IDs must resolve beneath it.
   */
  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Look up each required view; the first missing one is reported by its ID.
    int id;
    // Each failed lookup breaks out to the throw below and skips the return. Because id is set
    // just before each lookup, it still holds the ID that came back null. The order is fixed, so
    // if btn_auto_dial and tv_no_task are both absent, btn_auto_dial is the one reported.
    missingId: {
      id = R.id.btn_auto_dial;
      // findChildViewById searches the views beneath rootView and returns null, rather than
      // throwing, when none has the ID; that null is what sends each check below to the error
      // path.
      CardView btnAutoDial = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoDial == null) {
        break missingId;
      }

      id = R.id.btn_client_dial;
      MaterialButton btnClientDial = ViewBindings.findChildViewById(rootView, id);
      if (btnClientDial == null) {
        break missingId;
      }

      id = R.id.btn_lead_dial;
      MaterialButton btnLeadDial = ViewBindings.findChildViewById(rootView, id);
      if (btnLeadDial == null) {
        break missingId;
      }

      id = R.id.btn_manual_dial;
      CardView btnManualDial = ViewBindings.findChildViewById(rootView, id);
      if (btnManualDial == null) {
        break missingId;
      }

      id = R.id.btn_tool_calllog;
      LinearLayout btnToolCalllog = ViewBindings.findChildViewById(rootView, id);
      if (btnToolCalllog == null) {
        break missingId;
      }

      id = R.id.btn_tool_chat;
      FrameLayout btnToolChat = ViewBindings.findChildViewById(rootView, id);
      if (btnToolChat == null) {
        break missingId;
      }

      id = R.id.btn_tool_guard;
      LinearLayout btnToolGuard = ViewBindings.findChildViewById(rootView, id);
      if (btnToolGuard == null) {
        break missingId;
      }

      id = R.id.btn_tool_orders;
      LinearLayout btnToolOrders = ViewBindings.findChildViewById(rootView, id);
      if (btnToolOrders == null) {
        break missingId;
      }

      id = R.id.btn_tool_query;
      LinearLayout btnToolQuery = ViewBindings.findChildViewById(rootView, id);
      if (btnToolQuery == null) {
        break missingId;
      }

      id = R.id.btn_tool_yellow;
      LinearLayout btnToolYellow = ViewBindings.findChildViewById(rootView, id);
      if (btnToolYellow == null) {
        break missingId;
      }

      id = R.id.rv_active_tasks;
      RecyclerView rvActiveTasks = ViewBindings.findChildViewById(rootView, id);
      if (rvActiveTasks == null) {
        break missingId;
      }

      id = R.id.switch_remote_standby;
      // The typed assignment applies a cast to the generic result, so a view of another class
      // under R.id.switch_remote_standby fails here with ClassCastException rather than being
      // reported as missing; the other lookups behave the same.
      SwitchCompat switchRemoteStandby = ViewBindings.findChildViewById(rootView, id);
      if (switchRemoteStandby == null) {
        break missingId;
      }

      id = R.id.tv_connect_rate;
      TextView tvConnectRate = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectRate == null) {
        break missingId;
      }

      id = R.id.tv_kefu_badge;
      TextView tvKefuBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvKefuBadge == null) {
        break missingId;
      }

      id = R.id.tv_no_task;
      TextView tvNoTask = ViewBindings.findChildViewById(rootView, id);
      if (tvNoTask == null) {
        break missingId;
      }

      id = R.id.tv_standby_status;
      TextView tvStandbyStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStandbyStatus == null) {
        break missingId;
      }

      id = R.id.tv_today_calls;
      TextView tvTodayCalls = ViewBindings.findChildViewById(rootView, id);
      if (tvTodayCalls == null) {
        break missingId;
      }

      id = R.id.tv_today_connected;
      TextView tvTodayConnected = ViewBindings.findChildViewById(rootView, id);
      if (tvTodayConnected == null) {
        break missingId;
      }

      id = R.id.tv_total_duration;
      TextView tvTotalDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalDuration == null) {
        break missingId;
      }

      // Reached only after all nineteen lookups succeed; the ScrollView cast throws
      // ClassCastException if the layout's root is of another type.
      return new FragmentHomeBinding((ScrollView) rootView, btnAutoDial, btnClientDial, btnLeadDial,
          btnManualDial, btnToolCalllog, btnToolChat, btnToolGuard, btnToolOrders, btnToolQuery,
          btnToolYellow, rvActiveTasks, switchRemoteStandby, tvConnectRate, tvKefuBadge, tvNoTask,
          tvStandbyStatus, tvTodayCalls, tvTodayConnected, tvTotalDuration);
    }
    // Turns the numeric ID into its full resource name, e.g. "cn.dranorel.caller:id/tv_no_task",
    // so the message names the view as it appears in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // The unchecked exception stops the caller at bind time, so no instance is ever built with a
    // null field that would fail later on first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
