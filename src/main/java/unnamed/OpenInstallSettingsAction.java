package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lanredex.container.MainActivity;

/** Opens the Settings screen that lets this package install apps; its result has request code 3. */
public final class OpenInstallSettingsAction extends LambdaBase
        implements SingleArgFunction<InfoDialog, UnitValue> {
    private final MainActivity activity;

    public OpenInstallSettingsAction(MainActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public UnitValue invoke(InfoDialog dialog) {
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())), 3);
        return UnitValue.INSTANCE;
    }
}
