/*
 * Builds a settings screen with three switches: the floating service, the backup API node and
 * auto-launch. onCreate loads each switch's stored state before attaching its listener, and each
 * listener hands off to a static handler that receives the activity explicitly. Floating-service
 * and auto-launch changes are saved at once. Changing the backup node saves the flag and restarts
 * the app from its launch activity. Turning the backup node on needs a confirmation dialog first.
 */
package top.aurora.multiplayer_box.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;

import info.DeviceInfo;
import kotlin.Lazy;
import kotlin.LazyKt;
import settings.ApiSettings;
import settings.FloatingServiceController;
import top.aurora.multiplayer_box.R;

public final class SettingActivity extends AppCompatActivity {
    private final Lazy<ApiSettings> apiSettings;
    /**
     * Created on the first getValue call instead of in the constructor, so the controller receives
     * the activity once it has a usable context.
     */
    private final Lazy<FloatingServiceController> floatingServiceController;
    private SwitchMaterial floatingServiceSwitch;
    private SwitchMaterial apiSwitch;
    private SwitchMaterial autoLaunchSwitch;

    public SettingActivity() {
        this.apiSettings = LazyKt.lazy(() -> new ApiSettings(this));
        this.floatingServiceController = LazyKt.lazy(() -> new FloatingServiceController(this));
    }

    private final FloatingServiceController getFloatingServiceController() {
        return this.floatingServiceController.getValue();
    }

    /**
     * Passes the new state straight to the controller with no confirmation or restart.
     */
    private static final void onFloatingServiceToggled(SettingActivity activity, CompoundButton buttonView, boolean isChecked) {
        activity.getFloatingServiceController().setEnabled(isChecked);
    }

    private static final void onApiSwitchChanged(SettingActivity activity, CompoundButton buttonView, boolean isChecked) {
        // Turning the backup node on needs confirmation; turning it off saves and restarts at
        // once, unless it was never saved as on (the dialog's cancel turns the switch back off).
        if (!isChecked && !ApiSettings.Companion.isBackupNode(activity)) {
            // Cancelling the dialog calls setChecked(false), which re-enters this method with
            // isChecked false while the stored flag is still false. This return stops that case
            // from restarting the app.
            return;
        }
        if (isChecked) {
            new AlertDialog.Builder(activity)
                    .setTitle("切换到备用节点")
                    .setMessage("仅推荐在正常节点无法连接的情况下使用，确定切换吗？")
                    .setPositiveButton("确定", (dialog, which) -> restartWithBackupNode(activity, dialog, which))
                    .setNegativeButton("取消", (dialog, which) -> onBackupSwitchCancelled(activity, dialog, which))
                    .show();
            return;
        }
        ApiSettings.Companion.setBackupNode(activity, false);
        // Logs device details next to the new setting. Both lines come from separate DeviceInfo
        // instances.
        Log.d("SettingActivity", "API Backup Setting: " + new DeviceInfo().getPrimaryInfo() + "\n" + new DeviceInfo().getSecondaryInfo());
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            // The launch activity is reused at the top of the task rather than stacked on old
            // screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        activity.startActivity(intent);
        // Finishes this activity and those beneath it in the task that share its affinity. The
        // newly started launch activity then becomes the app's fresh entry point, running with the
        // changed node flag.
        activity.finishAffinity();
    }

    /**
     * Handles the dialog's confirm button and repeats the switch-off path with the flag set to
     * true. The switch already shows checked, so nothing else is updated here.
     */
    private static final void restartWithBackupNode(SettingActivity activity, DialogInterface dialog, int which) {
        ApiSettings.Companion.setBackupNode(activity, true);
        Log.d("SettingActivity", "API Backup Setting: " + new DeviceInfo().getPrimaryInfo() + "\n" + new DeviceInfo().getSecondaryInfo());
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        activity.startActivity(intent);
        activity.finishAffinity();
    }

    private static final void onBackupSwitchCancelled(SettingActivity activity, DialogInterface dialog, int which) {
        // Unchecks the switch the user just checked, because no switch to the backup node was
        // saved.
        activity.apiSwitch.setChecked(false);
        dialog.dismiss();
    }

    private static final void onAutoLaunchChanged(SettingActivity activity, CompoundButton buttonView, boolean isChecked) {
        // Stored immediately; unlike the node switch, it neither restarts the app nor asks for
        // confirmation.
        ApiSettings.Companion.setAutoLaunch(activity, isChecked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        this.floatingServiceSwitch = findViewById(R.id.switch_floating_service);
        this.apiSwitch = findViewById(R.id.switch_api);
        this.autoLaunchSwitch = findViewById(R.id.switch_auto_launch);

        // Each switch gets its stored state before its listener exists, so loading does not fire a
        // handler. If the order were reversed, a saved backup node would open the confirmation
        // dialog on every visit.
        this.floatingServiceSwitch.setChecked(getFloatingServiceController().isEnabled());
        this.floatingServiceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFloatingServiceToggled(SettingActivity.this, buttonView, isChecked));

        this.apiSwitch.setChecked(ApiSettings.Companion.isBackupNode(this));
        this.apiSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onApiSwitchChanged(SettingActivity.this, buttonView, isChecked));

        this.autoLaunchSwitch.setChecked(ApiSettings.Companion.isAutoLaunch(this));
        this.autoLaunchSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onAutoLaunchChanged(SettingActivity.this, buttonView, isChecked));
    }
}
