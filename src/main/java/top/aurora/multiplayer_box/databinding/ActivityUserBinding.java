/*
 * Binds the user screen layout, giving direct access to nineteen views under a ConstraintLayout
 * root: five images, five buttons including the floating one, four cards, two nested
 * ConstraintLayouts, a progress indicator, a switch and a text view. Both inflate overloads route
 * to bind. bind resolves every view by id in a fixed order and builds the binding only after all
 * nineteen are found. Otherwise it throws a NullPointerException naming the first missing id.
 * Every field is final and checked non-null, so code holding a binding can use any field without
 * null checks.
 */
package top.aurora.multiplayer_box.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.switchmaterial.SwitchMaterial;

import top.aurora.multiplayer_box.R;

public final class ActivityUserBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView auroraProfileIcon;

  @NonNull
  public final ImageView avatar;

  @NonNull
  public final Button chat;

  @NonNull
  public final Button deleteFriendship;

  /**
   * Looked up under the id fab, the same id name ActivityRoomBinding resolves, but each binding
   * searches only its own tree, so the two screens' buttons stay separate views.
   */
  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final Button friend;

  @NonNull
  public final ImageView iconFloatingService;

  @NonNull
  public final CardView itemAuroraProfile;

  @NonNull
  public final CardView itemFloatingServiceSwitch;

  @NonNull
  public final CardView itemGamePlayerNameSetting;

  @NonNull
  public final Button logout;

  /**
   * Found by its own id beneath the root, even though the root is also a ConstraintLayout; it must
   * not be confused with getRoot.
   */
  @NonNull
  public final ConstraintLayout menuContainer;

  @NonNull
  public final ImageView playerNameIcon;

  @NonNull
  public final ImageView profileBackground;

  /**
   * A LinearProgressIndicator here, whereas the room layout's progress_bar is circular; the shared
   * id name does not imply a shared type.
   */
  @NonNull
  public final LinearProgressIndicator progressBar;

  @NonNull
  public final ConstraintLayout selfMenuContainer;

  @NonNull
  public final SwitchMaterial switchFloatingService;

  @NonNull
  public final CardView userProfile;

  @NonNull
  public final TextView username;

  /**
   * Private, with one parameter per field. Many parameters share a type (five ImageViews, four
   * Buttons, four CardViews), so an argument swapped in the call from bind would still compile but
   * wire the wrong view; the order there must match this list.
   */
  private ActivityUserBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView auroraProfileIcon, @NonNull ImageView avatar, @NonNull Button chat,
      @NonNull Button deleteFriendship, @NonNull FloatingActionButton fab, @NonNull Button friend,
      @NonNull ImageView iconFloatingService, @NonNull CardView itemAuroraProfile,
      @NonNull CardView itemFloatingServiceSwitch, @NonNull CardView itemGamePlayerNameSetting,
      @NonNull Button logout, @NonNull ConstraintLayout menuContainer,
      @NonNull ImageView playerNameIcon, @NonNull ImageView profileBackground,
      @NonNull LinearProgressIndicator progressBar, @NonNull ConstraintLayout selfMenuContainer,
      @NonNull SwitchMaterial switchFloatingService, @NonNull CardView userProfile,
      @NonNull TextView username) {
    this.rootView = rootView;
    this.auroraProfileIcon = auroraProfileIcon;
    this.avatar = avatar;
    this.chat = chat;
    this.deleteFriendship = deleteFriendship;
    this.fab = fab;
    this.friend = friend;
    this.iconFloatingService = iconFloatingService;
    this.itemAuroraProfile = itemAuroraProfile;
    this.itemFloatingServiceSwitch = itemFloatingServiceSwitch;
    this.itemGamePlayerNameSetting = itemGamePlayerNameSetting;
    this.logout = logout;
    this.menuContainer = menuContainer;
    this.playerNameIcon = playerNameIcon;
    this.profileBackground = profileBackground;
    this.progressBar = progressBar;
    this.selfMenuContainer = selfMenuContainer;
    this.switchFloatingService = switchFloatingService;
    this.userProfile = userProfile;
    this.username = username;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached inflate with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only lends LayoutParams and the inflated
    // ConstraintLayout is what comes back.
    View root = inflater.inflate(R.layout.activity_user, parent, false);
    // A true flag with a null parent fails here, since addView is called on parent directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to report its resource name.
    int id;
    // Lookups follow the same order as the parameter list, and id keeps the last one tried. For
    // example, a layout lacking both chat and logout fails with the name of chat, because chat is
    // checked first.
    missingId: {
      id = R.id.aurora_profile_icon;
      ImageView auroraProfileIcon = ViewBindings.findChildViewById(rootView, id);
      if (auroraProfileIcon == null) {
        break missingId;
      }

      id = R.id.avatar;
      ImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.chat;
      Button chat = ViewBindings.findChildViewById(rootView, id);
      if (chat == null) {
        break missingId;
      }

      id = R.id.delete_friendship;
      Button deleteFriendship = ViewBindings.findChildViewById(rootView, id);
      if (deleteFriendship == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.friend;
      Button friend = ViewBindings.findChildViewById(rootView, id);
      if (friend == null) {
        break missingId;
      }

      id = R.id.icon_floating_service;
      ImageView iconFloatingService = ViewBindings.findChildViewById(rootView, id);
      if (iconFloatingService == null) {
        break missingId;
      }

      id = R.id.item_aurora_profile;
      CardView itemAuroraProfile = ViewBindings.findChildViewById(rootView, id);
      if (itemAuroraProfile == null) {
        break missingId;
      }

      id = R.id.item_floating_service_switch;
      CardView itemFloatingServiceSwitch = ViewBindings.findChildViewById(rootView, id);
      if (itemFloatingServiceSwitch == null) {
        break missingId;
      }

      id = R.id.item_game_player_name_setting;
      CardView itemGamePlayerNameSetting = ViewBindings.findChildViewById(rootView, id);
      if (itemGamePlayerNameSetting == null) {
        break missingId;
      }

      id = R.id.logout;
      Button logout = ViewBindings.findChildViewById(rootView, id);
      if (logout == null) {
        break missingId;
      }

      id = R.id.menu_container;
      ConstraintLayout menuContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuContainer == null) {
        break missingId;
      }

      id = R.id.player_name_icon;
      ImageView playerNameIcon = ViewBindings.findChildViewById(rootView, id);
      if (playerNameIcon == null) {
        break missingId;
      }

      id = R.id.profile_background;
      ImageView profileBackground = ViewBindings.findChildViewById(rootView, id);
      if (profileBackground == null) {
        break missingId;
      }

      // The lookup result is assigned to a LinearProgressIndicator, so a view of another class
      // under this id throws ClassCastException at the assignment instead of returning null.
      id = R.id.progress_bar;
      LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.self_menu_container;
      ConstraintLayout selfMenuContainer = ViewBindings.findChildViewById(rootView, id);
      if (selfMenuContainer == null) {
        break missingId;
      }

      // Typed as SwitchMaterial, so the view under this id must be that class or a subclass.
      id = R.id.switch_floating_service;
      SwitchMaterial switchFloatingService = ViewBindings.findChildViewById(rootView, id);
      if (switchFloatingService == null) {
        break missingId;
      }

      id = R.id.user_profile;
      CardView userProfile = ViewBindings.findChildViewById(rootView, id);
      if (userProfile == null) {
        break missingId;
      }

      id = R.id.username;
      TextView username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // Reached only after all nineteen lookups succeed; the cast makes a root that is not a
      // ConstraintLayout throw ClassCastException.
      return new ActivityUserBinding((ConstraintLayout) rootView, auroraProfileIcon, avatar, chat,
          deleteFriendship, fab, friend, iconFloatingService, itemAuroraProfile,
          itemFloatingServiceSwitch, itemGamePlayerNameSetting, logout, menuContainer,
          playerNameIcon, profileBackground, progressBar, selfMenuContainer,
          switchFloatingService, userProfile, username);
    }
    // id still holds the failed lookup's id, and getResourceName turns it into a
    // package:type/entry string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
