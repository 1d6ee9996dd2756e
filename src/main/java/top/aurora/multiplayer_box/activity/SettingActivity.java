package top.aurora.multiplayer_box.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;

import info.DeviceInfo;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import settings.ApiSettings;
import settings.FloatingServiceController;
import top.aurora.multiplayer_box.R;

/**
 * Settings screen with three switches: floating service, backup API node and auto launch. Each
 * switch shows the stored value and writes changes back.
 */
public final class SettingActivity extends AppCompatActivity {
    private final Lazy<ApiSettings> apiSettings;
    private final Lazy<FloatingServiceController> floatingServiceController;
    private SwitchMaterial floatingServiceSwitch;
    private SwitchMaterial apiSwitch;
    private SwitchMaterial autoLaunchSwitch;

    /**
     * The controller is built lazily on first use, during onCreate, so it gets this activity after
     * the activity has been attached as a context rather than during construction.
     */
    public SettingActivity() {
        final class ApiSettingsFactory extends Lambda<ApiSettings> implements Function0<ApiSettings> {
            ApiSettingsFactory() {
                super(0);
            }

            @Override
            public final ApiSettings invoke() {
                return new ApiSettings(SettingActivity.this);
            }
        }
        this.apiSettings = LazyKt.lazy(new ApiSettingsFactory());
        final class FloatingServiceControllerFactory extends Lambda<FloatingServiceController> implements Function0<FloatingServiceController> {
            FloatingServiceControllerFactory() {
                super(0);
            }

            @Override
            public final FloatingServiceController invoke() {
                return new FloatingServiceController(SettingActivity.this);
            }
        }
        this.floatingServiceController = LazyKt.lazy(new FloatingServiceControllerFactory());
    }

    private final FloatingServiceController getFloatingServiceController() {
        return (FloatingServiceController) this.floatingServiceController.getValue();
    }

    /**
     * Forwards the floating service switch state straight to the controller.
     */
    private static final void onFloatingServiceToggled(SettingActivity this$0, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.getFloatingServiceController().setEnabled(isChecked);
    }

    private static final void onApiSwitchChanged(SettingActivity this$0, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // Turning the backup node on needs confirmation; turning it off saves and restarts at
        // once, unless it was never saved as on (the dialog's cancel turns the switch back off).
        if (!isChecked && !ApiSettings.Companion.isBackupNode(this$0)) {
            return;
        }
        if (isChecked) {
            new AlertDialog.Builder(this$0)
                    .setTitle("切换到备用节点")
                    .setMessage("仅推荐在正常节点无法连接的情况下使用，确定切换吗？")
                    .setPositiveButton("确定", (dialog, which) -> restartWithBackupNode(this$0, dialog, which))
                    .setNegativeButton("取消", (dialog, which) -> onBackupSwitchCancelled(this$0, dialog, which))
                    .show();
            return;
        }
        ApiSettings.Companion.setBackupNode(this$0, false);
        Log.d("SettingActivity", "API Backup Setting: " + new DeviceInfo().getPrimaryInfo() + "\n" + new DeviceInfo().getSecondaryInfo());
        Intent intent = this$0.getPackageManager().getLaunchIntentForPackage(this$0.getPackageName());
        if (intent != null) {
            // 67108864 is Intent.FLAG_ACTIVITY_CLEAR_TOP, so the launch activity is reused at the
            // top of the task rather than stacked on old screens.
            intent.addFlags(67108864);
        }
        this$0.startActivity(intent);
        // Closing every activity in this task makes the app start fresh from the launch intent, so
        // screens built under the old node setting are gone.
        this$0.finishAffinity();
    }

    /**
     * Positive button of the confirmation dialog: saves the backup node as on, then restarts the
     * same way as switching it off.
     */
    private static final void restartWithBackupNode(SettingActivity this$0, DialogInterface dialog, int which) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        ApiSettings.Companion.setBackupNode(this$0, true);
        Log.d("SettingActivity", "API Backup Setting: " + new DeviceInfo().getPrimaryInfo() + "\n" + new DeviceInfo().getSecondaryInfo());
        Intent intent = this$0.getPackageManager().getLaunchIntentForPackage(this$0.getPackageName());
        if (intent != null) {
            intent.addFlags(67108864);
        }
        this$0.startActivity(intent);
        this$0.finishAffinity();
    }

    /**
     * Negative button of the confirmation dialog: puts the switch back to off, since it flipped on
     * before the dialog appeared.
     */
    private static final void onBackupSwitchCancelled(SettingActivity this$0, DialogInterface dialog, int which) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        SwitchCompat switchCompat = this$0.apiSwitch;
        if (switchCompat == null) {
            Intrinsics.throwUninitializedPropertyAccessException("switchApi");
            switchCompat = null;
        }
        switchCompat.setChecked(false);
        dialog.dismiss();
    }

    /**
     * Stores the auto launch choice; it takes effect without a restart.
     */
    private static final void onAutoLaunchChanged(SettingActivity this$0, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        ApiSettings.Companion.setAutoLaunch(this$0, isChecked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        View findViewById = findViewById(R.id.switch_floating_service);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.floatingServiceSwitch = (SwitchMaterial) findViewById;

        View findViewById2 = findViewById(R.id.switch_api);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        this.apiSwitch = (SwitchMaterial) findViewById2;

        View findViewById3 = findViewById(R.id.switch_auto_launch);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
        this.autoLaunchSwitch = (SwitchMaterial) findViewById3;

        SwitchCompat switchCompat = this.floatingServiceSwitch;
        CompoundButton autoLaunchButton = null;
        // A null field here means onCreate has not assigned it yet; access then throws instead of
        // continuing with null.
        if (switchCompat == null) {
            Intrinsics.throwUninitializedPropertyAccessException("switchFloatingService");
            switchCompat = null;
        }
        switchCompat.setChecked(getFloatingServiceController().isEnabled());
        CompoundButton floatingSwitchButton = this.floatingServiceSwitch;
        if (floatingSwitchButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("switchFloatingService");
            floatingSwitchButton = null;
        }
        floatingSwitchButton.setOnCheckedChangeListener((buttonView, isChecked) -> onFloatingServiceToggled(SettingActivity.this, buttonView, isChecked));

        SwitchCompat switchCompat2 = this.apiSwitch;
        if (switchCompat2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("switchApi");
            switchCompat2 = null;
        }
        switchCompat2.setChecked(ApiSettings.Companion.isBackupNode(this));
        CompoundButton apiSwitchButton = this.apiSwitch;
        if (apiSwitchButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("switchApi");
            apiSwitchButton = null;
        }
        apiSwitchButton.setOnCheckedChangeListener((buttonView, isChecked) -> onApiSwitchChanged(SettingActivity.this, buttonView, isChecked));

        SwitchCompat switchCompat3 = this.autoLaunchSwitch;
        if (switchCompat3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("switchAutoLaunch");
            switchCompat3 = null;
        }
        switchCompat3.setChecked(ApiSettings.Companion.isAutoLaunch(this));
        CompoundButton autoLaunchSwitchButton = this.autoLaunchSwitch;
        if (autoLaunchSwitchButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("switchAutoLaunch");
        } else {
            autoLaunchButton = autoLaunchSwitchButton;
        }
        autoLaunchButton.setOnCheckedChangeListener((buttonView, isChecked) -> onAutoLaunchChanged(SettingActivity.this, buttonView, isChecked));
    }
}
