/*
 * Binds a layout that consists of a single RecyclerView, exposing it both as the root and as the
 * field main. bind does no id lookup and only casts the given view, so it succeeds for any
 * RecyclerView.
 */
package top.aurora.multiplayer_box.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import top.aurora.multiplayer_box.R;

public final class DialogRecycleViewBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  /**
   * Same object as rootView, not a child found by id.
   */
  @NonNull
  public final RecyclerView main;

  private DialogRecycleViewBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView main) {
    this.rootView = rootView;
    this.main = main;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRecycleViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRecycleViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_recycle_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRecycleViewBinding bind(@NonNull View rootView) {
    // Rejects a null view with a NullPointerException whose message is rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a RecyclerView throws ClassCastException here.
    RecyclerView main = (RecyclerView) rootView;

    return new DialogRecycleViewBinding((RecyclerView) rootView, main);
  }
}
