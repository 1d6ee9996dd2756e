/*
 * Binds a dialog layout with a ConstraintLayout root that holds a TextInputLayout wrapping an
 * EditText. Both inflate overloads load R.layout.dialog_player_name and pass the tree to bind.
 * bind resolves the container, then the text field, and only then builds the binding. Either view
 * missing ends in a NullPointerException naming the first absent id.
 */
package top.aurora.multiplayer_box.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import top.aurora.multiplayer_box.R;

public final class DialogPlayerNameBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputLayout gamePlayerNameContainer;

  /**
   * Typed as the base EditText, so any EditText subclass placed under input_game_player_name, such
   * as the Material text field's own edit view, still binds.
   */
  @NonNull
  public final EditText inputGamePlayerName;

  private DialogPlayerNameBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputLayout gamePlayerNameContainer, @NonNull EditText inputGamePlayerName) {
    this.rootView = rootView;
    this.gamePlayerNameContainer = gamePlayerNameContainer;
    this.inputGamePlayerName = inputGamePlayerName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPlayerNameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPlayerNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the parent only provides LayoutParams; the inflated
    // ConstraintLayout is returned either way.
    View root = inflater.inflate(R.layout.dialog_player_name, parent, false);
    // A true flag needs a non-null parent, because addView is invoked on it without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPlayerNameBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to report its resource name.
    int id;
    // The container is looked up before the text field, so a layout missing both reports
    // game_player_name_container.
    missingId: {
      id = R.id.game_player_name_container;
      TextInputLayout gamePlayerNameContainer = ViewBindings.findChildViewById(rootView, id);
      if (gamePlayerNameContainer == null) {
        break missingId;
      }

      id = R.id.input_game_player_name;
      EditText inputGamePlayerName = ViewBindings.findChildViewById(rootView, id);
      if (inputGamePlayerName == null) {
        break missingId;
      }

      // Reached only when both lookups succeed; a root that is not a ConstraintLayout fails at the
      // cast.
      return new DialogPlayerNameBinding((ConstraintLayout) rootView, gamePlayerNameContainer,
          inputGamePlayerName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
