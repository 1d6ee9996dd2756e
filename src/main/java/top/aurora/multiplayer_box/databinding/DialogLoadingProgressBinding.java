/*
 * Binds a loading dialog layout whose root is a MaterialCardView holding a circular progress
 * indicator and a text view. inflate loads R.layout.dialog_loading_progress and calls bind. bind
 * finds loading_progress, then loading_text, and builds the binding only when both exist. A
 * missing view causes a NullPointerException naming its resource.
 */
package top.aurora.multiplayer_box.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

import top.aurora.multiplayer_box.R;

public final class DialogLoadingProgressBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Typed as CircularProgressIndicator, so the view under loading_progress must be that class or a
   * subclass, or the lookup fails with ClassCastException.
   */
  @NonNull
  public final CircularProgressIndicator loadingProgress;

  @NonNull
  public final MaterialTextView loadingText;

  private DialogLoadingProgressBinding(@NonNull MaterialCardView rootView,
      @NonNull CircularProgressIndicator loadingProgress, @NonNull MaterialTextView loadingText) {
    this.rootView = rootView;
    this.loadingProgress = loadingProgress;
    this.loadingText = loadingText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLoadingProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLoadingProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams here, so the returned view is the card itself even
    // when a parent is given.
    View root = inflater.inflate(R.layout.dialog_loading_progress, parent, false);
    // addView is called on parent directly, so attaching requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLoadingProgressBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to report its resource name.
    int id;
    // loading_progress is checked first, so if both views are absent, the message names it.
    missingId: {
      id = R.id.loading_progress;
      CircularProgressIndicator loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.loading_text;
      MaterialTextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      // The root must be a MaterialCardView, otherwise this cast throws ClassCastException after
      // both lookups succeed.
      return new DialogLoadingProgressBinding((MaterialCardView) rootView, loadingProgress,
          loadingText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
