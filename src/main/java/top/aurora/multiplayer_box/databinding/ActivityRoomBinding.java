/*
 * Wraps the room screen's inflated layout and exposes its ten child views as final fields, so
 * callers skip repeated id lookups. Both inflate overloads load R.layout.activity_room and hand
 * the tree to bind. bind also accepts a tree inflated elsewhere. It resolves each view by id in a
 * fixed order and calls the private constructor only when all ten are found. A binding is
 * therefore never built with a missing view: the first absent id aborts with a
 * NullPointerException naming that resource.
 */
package top.aurora.multiplayer_box.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import top.aurora.multiplayer_box.R;

public final class ActivityRoomBinding implements ViewBinding {
  /**
   * Top of the inflated tree, reachable only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final Button closeRoom;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final Button launchGame;

  @NonNull
  public final ImageView ownerAvatar;

  @NonNull
  public final CardView ownerAvatarContainer;

  @NonNull
  public final TextView ownerNickname;

  @NonNull
  public final TextView playerLabel;

  /**
   * Typed as a CircularProgressIndicator, while the user layout's progress_bar id binds a
   * LinearProgressIndicator, so code sharing that id across screens must use the matching type.
   */
  @NonNull
  public final CircularProgressIndicator progressBar;

  @NonNull
  public final ListView roomPlayerList;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null; the constructor just stores the references.
   */
  private ActivityRoomBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull Button closeRoom, @NonNull FloatingActionButton fab, @NonNull Button launchGame,
      @NonNull ImageView ownerAvatar, @NonNull CardView ownerAvatarContainer,
      @NonNull TextView ownerNickname, @NonNull TextView playerLabel,
      @NonNull CircularProgressIndicator progressBar, @NonNull ListView roomPlayerList) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.closeRoom = closeRoom;
    this.fab = fab;
    this.launchGame = launchGame;
    this.ownerAvatar = ownerAvatar;
    this.ownerAvatarContainer = ownerAvatarContainer;
    this.ownerNickname = ownerNickname;
    this.playerLabel = playerLabel;
    this.progressBar = progressBar;
    this.roomPlayerList = roomPlayerList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRoomBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root gets no LayoutParams from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the parent only supplies LayoutParams and the returned view
    // is the layout root itself rather than the parent; attaching happens by hand below.
    View root = inflater.inflate(R.layout.activity_room, parent, false);
    // A true flag requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any tree whose root is a LinearLayout and that contains all ten ids; a root of another
   * type passes every lookup and then fails at the cast with ClassCastException.
   */
  @NonNull
  public static ActivityRoomBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to report its resource name.
    int id;
    // id always holds the last id tried, so after a break it names the view that was not found.
    // Lookups run in order, so only the first gap is reported: if both close_room and fab are
    // absent, the message names close_room.
    missingId: {
      id = R.id.bottom_bar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.close_room;
      Button closeRoom = ViewBindings.findChildViewById(rootView, id);
      if (closeRoom == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.launch_game;
      Button launchGame = ViewBindings.findChildViewById(rootView, id);
      if (launchGame == null) {
        break missingId;
      }

      id = R.id.owner_avatar;
      ImageView ownerAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ownerAvatar == null) {
        break missingId;
      }

      id = R.id.owner_avatar_container;
      CardView ownerAvatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (ownerAvatarContainer == null) {
        break missingId;
      }

      id = R.id.owner_nickname;
      TextView ownerNickname = ViewBindings.findChildViewById(rootView, id);
      if (ownerNickname == null) {
        break missingId;
      }

      id = R.id.player_label;
      TextView playerLabel = ViewBindings.findChildViewById(rootView, id);
      if (playerLabel == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      CircularProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.room_player_list;
      ListView roomPlayerList = ViewBindings.findChildViewById(rootView, id);
      if (roomPlayerList == null) {
        break missingId;
      }

      // Reached only after all ten lookups return non-null.
      return new ActivityRoomBinding((LinearLayout) rootView, bottomBar, closeRoom, fab, launchGame,
          ownerAvatar, ownerAvatarContainer, ownerNickname, playerLabel, progressBar, roomPlayerList);
    }
    // Converts the numeric id into its package:type/entry resource name so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
