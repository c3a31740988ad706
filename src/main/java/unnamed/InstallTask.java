package unnamed;

import android.os.Environment;

import com.action.survival.craft.rpg.m1.R;
import com.lanredex.container.MainActivity;

import java.io.File;

/**
 * The install, run on a background thread: copies the target app's external data and OBB files,
 * each only when its json_info file is there, then the APK, which is handed to the installer.
 */
public final class InstallTask implements Runnable {
    private final MainActivity activity;
    private final SingleArgFunction<? super Integer, UnitValue> progress;

    public InstallTask(MainActivity activity, SingleArgFunction<? super Integer, UnitValue> progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run() {
        final String packageName = activity.getString(R.string.target_app_package_name);
        final File android = new File(Environment.getExternalStorageDirectory(), "Android");
        if (activity.hasExternalDataJson()) {
            activity.extractAssetsWithProgress("external_data", "json_info/external_data.json",
                    new File(android, "data/" + packageName), progress);
        }
        if (activity.hasObbJson()) {
            activity.extractAssetsWithProgress("obb", "json_info/obb.json",
                    new File(android, "obb/" + packageName), progress);
        }
        activity.copyApkWithProgress(progress);
    }
}
