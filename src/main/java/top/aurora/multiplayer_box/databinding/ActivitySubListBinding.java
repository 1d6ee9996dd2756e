/*
 * Binds a layout whose root is a SwipeRefreshLayout wrapping a RecyclerView. bind looks up only
 * the RecyclerView by id. The swipeRefresh field is the root itself, cast rather than searched
 * for, so getRoot and swipeRefresh return the same object.
 */
package top.aurora.multiplayer_box.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.aurora.multiplayer_box.R;

public final class ActivitySubListBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final RecyclerView friendRecyclerView;

  /**
   * Same instance as rootView, so changes made through either field affect one view.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  private ActivitySubListBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull RecyclerView friendRecyclerView, @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.friendRecyclerView = friendRecyclerView;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that root stays the SwipeRefreshLayout rather than becoming
    // the parent.
    View root = inflater.inflate(R.layout.activity_sub_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubListBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to report its resource name.
    int id;
    // Only friend_recycler_view can be missing here; the break path reports its resource name.
    missingId: {
      id = R.id.friend_recycler_view;
      RecyclerView friendRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (friendRecyclerView == null) {
        break missingId;
      }

      // No lookup is needed because the root is the refresh layout; a root of another type throws
      // ClassCastException at this cast.
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView;

      return new ActivitySubListBinding((SwipeRefreshLayout) rootView, friendRecyclerView,
          swipeRefresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
