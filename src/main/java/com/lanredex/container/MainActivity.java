/*
 * Runs a single screen that installs or updates a target Android app from APK files packed in this
 * app's assets, showing its version, size, free space and storage-permission state. onCreate binds
 * the views by hand, calls refreshState to fill them and choose install or update mode, and then
 * either clicks the install button itself (when restarted with the install_app extra) or offers a
 * mod-or-extra-APK choice. startInstallFlow checks storage permission, free space and install
 * permission in turn, and runs an InstallTask on a background thread only when all three pass;
 * progress percentages reach the UI thread through a callback. The fields mode,
 * pendingInstallAction and the static selectedMod carry state between these steps, the permission
 * callback and the activity restart. Results of the system package installer come back through
 * onActivityResult, which clears the temp folder and launches the target app.
 */
package com.lanredex.container;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.action.survival.craft.rpg.m1.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AssetFileInfo;
import unnamed.BaseActivity;
import unnamed.Checks;
import unnamed.ContextPermissions;
import unnamed.FileWalk;
import unnamed.InfoDialog;
import unnamed.InstallClickListener;
import unnamed.InstallTask;
import unnamed.LambdaBase;
import unnamed.MainViewBinding;
import unnamed.NoArgFunction;
import unnamed.OpenInstallSettingsAction;
import unnamed.ProgressTextUpdater;
import unnamed.SharedFileProvider;
import unnamed.SingleArgFunction;
import unnamed.StandardFunctions;
import unnamed.TextCharsets;
import unnamed.UnitValue;
import unnamed.WalkDirection;
import unnamed.WebsiteClickListener;

//
// Main activity.
//
public final class MainActivity extends BaseActivity {
    /**
     * Set once in onCreate; every other method reaches the layout through it, so none may run
     * before onCreate has bound the views.
     */
    public MainViewBinding views;
    /**
     * 0 means install and 1 means update, as chosen by refreshState; startInstallFlow rejects any
     * other value.
     */
    public int mode;
    /**
     * Set to 1 by startInstallFlow so that a later permission grant in onRequestPermissionsResult
     * resumes the install; reset to 0 when the user is sent to the no-rationale dialog.
     */
    public int pendingInstallAction;
    /**
     * Static, so its value is shared by every instance; it picks mod.apk over install.apk in
     * copyApkWithProgress and is passed on across the restart in onActivityResult.
     */
    public static boolean selectedMod;
    /**
     * Static guard so that showInstallDialog builds its dialog at most once until a new instance
     * resets it.
     */
    public static boolean assetsChecked;

    /**
     * Each new instance clears both static flags; onCreate then sets selectedMod again from the
     * launch intent.
     */
    public MainActivity() {
        selectedMod = false;
        assetsChecked = false;
    }

    /**
     * Matches on a substring rather than on equality, so any entry that contains the value counts;
     * for example "x_install_mod.apk" matches "install_mod.apk".
     */
    public static boolean ExistsInArray(String[] list, String value) {
        for (String item : list) {
            if (item.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the user, once per instance, whether to install the mod or the extra APK, but only when
     * an asset at the top level has a name containing install_mod.apk.
     */
    private void showInstallDialog() {
        if (!assetsChecked) {
            assetsChecked = true;
            AssetManager assetManager = this.getAssets();
            String[] assetList;
            try {
                // Lists only the top level of the assets; any failure here, or while building the
                // dialog, is printed and the dialog is skipped.
                assetList = assetManager.list("");
                if (ExistsInArray(assetList, "install_mod.apk")) {
                    // Not cancelable, so the user must pick a button; only the positive button
                    // changes state.
                    final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                            .setMessage(getString(R.string.install_extra_apk_or_mod))
                            .setCancelable(false)
                            .setPositiveButton(R.string.mod, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    // Makes copyApkWithProgress copy mod.apk instead of
                                    // install.apk; the negative button leaves the default false.
                                    selectedMod = true;
                                }
                            })
                            .setNegativeButton(R.string.extra_apk, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .create();
                    dialog.show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /** Runs the given action when the view receives a touch-down event. */
    public static final class TouchListener implements View.OnTouchListener {
        public final NoArgFunction<UnitValue> onTouchDown;

        public TouchListener(NoArgFunction<UnitValue> onTouchDown) {
            this.onTouchDown = onTouchDown;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the down event, so the view's own touch handling does not
            // receive it; any other action returns false and passes through.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onTouchDown.invoke();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * True when the json_info asset folder lists external_data.json; a null listing is treated as
     * an empty folder, and an IOException is rethrown unchecked.
     */
    public final boolean hasExternalDataJson() {
        String[] jsonInfoFiles = null;
        try {
            jsonInfoFiles = getAssets().list("json_info");
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
        if (jsonInfoFiles == null) {
            jsonInfoFiles = new String[0];
        }
        return StandardFunctions.contains(jsonInfoFiles, "external_data.json");
    }

    /**
     * Same check as hasExternalDataJson, but for obb.json in the json_info folder.
     */
    public final boolean hasObbJson() {
        String[] jsonInfoFiles = null;
        try {
            jsonInfoFiles = getAssets().list("json_info");
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
        if (jsonInfoFiles == null) {
            jsonInfoFiles = new String[0];
        }
        return StandardFunctions.contains(jsonInfoFiles, "obb.json");
    }

    /**
     * Storage permission only matters when one of the two JSON index files is bundled; without
     * either, the check passes and no permission is asked for.
     */
    public final boolean hasStoragePermission() {
        final boolean requiresPermission = (hasExternalDataJson()
                || hasObbJson());
        if (!requiresPermission) {
            return true;
        }
        // Checks WRITE_EXTERNAL_STORAGE only; the request made in requestStoragePermission asks
        // for the same permission.
        return (ContextPermissions.checkSelf(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    }

    public final void startInstallFlow() {
        // Recorded before any gate, so that a permission request made below can resume this flow
        // once the permission is granted.
        pendingInstallAction = 1;
        String titleText;
        // The progress title follows mode; mode 0 gives the install text and mode 1 the update
        // text.
        switch (mode) {
            case 0:
                titleText = getString(R.string.install_app);
                break;
            case 1:
                titleText = getString(R.string.update_app);
                break;
            default:
                throw new IllegalArgumentException("Unknown mode: " + mode);
        }

        // Progress callback handed to InstallTask; it may be called on the worker thread, so each
        // percentage is posted to the UI thread with the title captured above.
        final class ProgressUpdate extends LambdaBase implements SingleArgFunction<Integer, UnitValue> {
            ProgressUpdate() {
                super(1);
            }

            @Override
            public UnitValue invoke(Integer percent) {
                runOnUiThread(new ProgressTextUpdater(MainActivity.this, titleText, percent));
                return UnitValue.INSTANCE;
            }
        }

        final ProgressUpdate progress = new ProgressUpdate();

        InfoDialog dialog = null;
        // The gates run in order and at most one acts: first the storage permission, then free
        // space, then on Android 8.0 and later the right to install packages.
        if (!hasStoragePermission()) requestStoragePermission();
        
        else if (!views.remainingCapacityCheckbox.isChecked()) {
            // The space checkbox is not user input here: refreshState checks it only when the
            // target size fits in the usable external space, so an unchecked box means too little
            // room.
            dialog = new InfoDialog(this, null, 2);
            InfoDialog.title(dialog, R.string.need_space_on_device_title, null, 2);
            InfoDialog.message(dialog, R.string.need_space_on_device_message, null, null, 6);
            InfoDialog.positiveButton(dialog, R.string.need_space_on_device_positive_button, null, null, 6);
            
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            dialog = new InfoDialog(this, null, 2);
            InfoDialog.title(dialog, R.string.manage_package_installation_title, null, 2);
            InfoDialog.message(dialog, R.string.manage_package_installation_message, null, null, 6);
            InfoDialog.negativeButton(dialog, R.string.manage_package_installation_negative_button, null, null, 6);
            // Only this dialog gets an action on its positive button, which hands this activity to
            // OpenInstallSettingsAction.
            InfoDialog.positiveButton(dialog, R.string.manage_package_installation_positive_button, null, new OpenInstallSettingsAction(this), 2);
        }
        
        else {
            // Disabled so that a second click cannot start another install while the background
            // task runs.
            views.installAppLayout.setEnabled(false);
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            // A fresh single-thread executor per install runs one InstallTask that gets this
            // activity and the progress callback.
            executor.execute(new InstallTask(this, progress));
            // The worker thread ends once the task is done.
            executor.shutdown();
        }
        
        if (dialog != null) {
            // Each gate dialog is not cancelable, so it can only be closed through its buttons.
            dialog.cancelable(false);
            dialog.show();
        }
    }

    /**
     * Request code 1 is the only code onRequestPermissionsResult acts on.
     */
    public final void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            // Below Android 6.0 runtime permissions cannot be requested, so nothing is asked and
            // the error is only logged.
            Log.e("Container", "calling `requestPermissions` from lower api");
        }
    }

    /**
     * Recomputes the mode and every status view from the installed target app, the permission
     * state and free space; it runs on create, on resume and after each permission result.
     */
    public final void refreshState() {
        final String packageName = getString(R.string.target_app_package_name);
        try {
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            final String targetAppVersionCodeString
                    = getString(R.string.target_app_version_code);
            // Throws NumberFormatException if the version-code resource is not a plain integer.
            final int targetAppVersionCode = Integer.parseInt(targetAppVersionCodeString);

            // Installed code at or above the bundled one gives install mode, otherwise update; for
            // example a bundled 5 over an installed 3 gives mode 1, while an installed 5 gives
            // mode 0.
            if (targetAppVersionCode <= packageInfo.versionCode) {
                mode = 0;
                views.installAppText.setText(getString(R.string.install_app));
            } else {
                mode = 1;
                views.installAppText.setText(getString(R.string.update_app));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A target app that is not installed at all also gives install mode.
            mode = 0;
            views.installAppText.setText(getString(R.string.install_app));
        }

        // The checkbox mirrors hasStoragePermission, so it is also checked when no JSON index file
        // needs the permission.
        if (hasStoragePermission()) {
            views.sdCardPermissionsCheckbox.setChecked(true);
            views.sdPermissionsStatus.setText(getString(R.string.permission_granted));
        } else {
            views.sdCardPermissionsCheckbox.setChecked(false);
            views.sdPermissionsStatus.setText(getString(R.string.permission_not_granted));
        }

        final String targetSizeString = getString(R.string.target_size);
        // The target size resource holds a byte count and must parse as a long.
        final long targetSize = Long.parseLong(targetSizeString);

        // No external files directory counts as zero usable bytes, so the space check then fails
        // for any positive target size.
        final File externalFilesDir = getExternalFilesDir(null);
        final long usableSpaceOnExternal;
        if (externalFilesDir == null) {
            usableSpaceOnExternal = 0;
        } else {
            usableSpaceOnExternal = externalFilesDir.getUsableSpace();
        }

        // The size is shown in binary megabytes; for example 104857600 bytes gives 100.0.
        views.targetAppAdditionalInfo.setText(getString(
                R.string.target_app_additional_info,
                getString(R.string.target_app_version_name),
                targetSize / (1024. * 1024.)
        ));

        // Human-readable size with decimal (SI) units
        final String sign = usableSpaceOnExternal < 0 ? "-" : "";
        // Long.MIN_VALUE has no positive long, so it is clamped to Long.MAX_VALUE before taking
        // the magnitude.
        long absBytes = usableSpaceOnExternal == Long.MIN_VALUE
                ? Long.MAX_VALUE : Math.abs(usableSpaceOnExternal);
        final String capacityText;
        // Values under 1000 are shown as raw bytes without a decimal.
        if (absBytes < 1000) {
            capacityText = usableSpaceOnExternal + " B";
        } else {
            final String[] units = {"kB", "MB", "GB", "TB", "PB"};
            String text = null;
            for (int unit = 0; unit < units.length; unit++) {
                if (unit > 0) {
                    absBytes /= 1000;
                }
                // Below 999950 the value still rounds to under 1000.0 in the current unit; for
                // example 1234567890 bytes becomes 1234567 after one division and 1234 after two,
                // giving 1.2 GB.
                if (absBytes < 999950) {
                    text = String.format("%s%.1f %s", sign, absBytes / 1000.0, units[unit]);
                    break;
                }
            }
            // Only values that are still too large after the petabyte step reach exabytes, with
            // one more division by a thousand folded into the divisor.
            if (text == null) {
                text = String.format("%s%.1f EB", sign, absBytes / 1E06);
            }
            capacityText = text;
        }
        views.remainingCapacity.setText(capacityText);
        // This checkbox state is what startInstallFlow reads as the free-space gate.
        views.remainingCapacityCheckbox.setChecked(targetSize <= usableSpaceOnExternal);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // With result OK on Android 12 and later the activity restarts itself in a fresh task
            // carrying install_app and selected_mod, then ends the process; onCreate reads those
            // extras and clicks the install button.
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.putExtra("install_app", true);
                        intent.putExtra("selected_mod", selectedMod);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getApplicationContext().startActivity(intent);
                        System.exit(0);
                    } else {
                        // Before Android 12 the install flow simply restarts in place.
                        startInstallFlow();
                    }
                }
                break;
            // Code 2 is the request code copyApkWithProgress uses when it starts the package
            // installer.
            case 2:
                File tempFolder = getTempFolder();
                // The temp folder is emptied whatever the result, deleting children before parents
                // so each folder is empty when its turn comes.
                if (tempFolder.exists()) {
                    // Delete the folder contents, children before their parents
                    Iterator<File> files = new FileWalk(tempFolder, WalkDirection.BOTTOM_UP).iterator();
                    while (files.hasNext()) {
                        files.next().delete();
                    }
                }
                // Only after a successful install does it launch the target app and close this
                // screen; a missing launch intent or launch failure still finishes.
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.target_app_package_name));
                    if (intent != null) {
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ignore) { }
                    }
                    finish();
                }
                break;
        }
    }

    /**
     * Android 7.0 and later use the internal cache, which copyApkWithProgress shares through a
     * content URI; older versions use the external cache, where a file URI is used instead.
     */
    public final File getTempFolder() {
        File tempFolder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tempFolder = new File(getCacheDir(), "target_app");
        } else {
            // Requires external storage to be available; a null external cache directory fails the
            // not-null check.
            File externalCacheDir = getExternalCacheDir();
            Checks.checkNotNull(externalCacheDir);
            tempFolder = new File(externalCacheDir, ".temp");
        }
        return tempFolder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent; the root must be a ConstraintLayout or the cast below throws
        // ClassCastException.
        final View root = getLayoutInflater().inflate(R.layout.activity_main, null, false);
        final CircleImageView appIcon = root.findViewById(R.id.app_icon);
        final View divider = root.findViewById(R.id.divider);
        final WebView helpTextWeb = root.findViewById(R.id.help_text_web);
        final LinearLayout installAppLayout = root.findViewById(R.id.install_app_layout);
        final TextView installAppText = root.findViewById(R.id.install_app_text);
        final Guideline middleGuideline = root.findViewById(R.id.middle_guideline);
        final TextView remainingCapacity = root.findViewById(R.id.remaining_capacity);
        final CheckBox remainingCapacityCheckbox = root.findViewById(R.id.remaining_capacity_checkbox);
        final CheckBox sdCardPermissionsCheckbox = root.findViewById(R.id.sd_card_permissions_checkbox);
        final TextView sdPermissionsStatus = root.findViewById(R.id.sd_permissions_status);
        final TextView targetAppAdditionalInfo = root.findViewById(R.id.target_app_additional_info);
        final TextView targetAppName = root.findViewById(R.id.target_app_name);
        final View topBar = root.findViewById(R.id.top_bar);
        final View topBarBottom = root.findViewById(R.id.top_bar_bottom);
        final Guideline topBarGuideline = root.findViewById(R.id.top_bar_guideline);
        final ImageView websiteImage = root.findViewById(R.id.website_image);

        // The first missing view in layout order is reported
        int missingId = 0;
        if (appIcon == null) missingId = R.id.app_icon;
        else if (divider == null) missingId = R.id.divider;
        else if (helpTextWeb == null) missingId = R.id.help_text_web;
        else if (installAppLayout == null) missingId = R.id.install_app_layout;
        else if (installAppText == null) missingId = R.id.install_app_text;
        else if (middleGuideline == null) missingId = R.id.middle_guideline;
        else if (remainingCapacity == null) missingId = R.id.remaining_capacity;
        else if (remainingCapacityCheckbox == null) missingId = R.id.remaining_capacity_checkbox;
        else if (sdCardPermissionsCheckbox == null) missingId = R.id.sd_card_permissions_checkbox;
        else if (sdPermissionsStatus == null) missingId = R.id.sd_permissions_status;
        else if (targetAppAdditionalInfo == null) missingId = R.id.target_app_additional_info;
        else if (targetAppName == null) missingId = R.id.target_app_name;
        else if (topBar == null) missingId = R.id.top_bar;
        else if (topBarBottom == null) missingId = R.id.top_bar_bottom;
        else if (topBarGuideline == null) missingId = R.id.top_bar_guideline;
        else if (websiteImage == null) missingId = R.id.website_image;
        // Any missing view stops creation with the resource name of the first one found, before
        // any view is used.
        if (missingId != 0) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(root.getResources().getResourceName(missingId)));
        }

        // The same root is passed twice, once as the binding root and once as its own layout
        // field.
        final ConstraintLayout rootLayout = (ConstraintLayout) root;
        views = new MainViewBinding(rootLayout, appIcon, divider, helpTextWeb,
                installAppLayout, installAppText, middleGuideline, remainingCapacity,
                remainingCapacityCheckbox, rootLayout, sdCardPermissionsCheckbox,
                sdPermissionsStatus, targetAppAdditionalInfo, targetAppName,
                topBar, topBarBottom, topBarGuideline, websiteImage);
        setContentView(rootLayout);

        // The light navigation bar flag is added to the current flags so that the flags already
        // set are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility()
                            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            );
        }

        views.targetAppName.setText(getString(R.string.target_app_name));
        
        // Clicking the install layout runs InstallClickListener, which receives this activity.
        views.installAppLayout.setOnClickListener(new InstallClickListener(this));
        views.websiteImage.setOnClickListener(new WebsiteClickListener(this));
        
        // A missing icon asset is ignored and leaves the default image; any other read error is
        // rethrown unchecked.
        try (InputStream icon = getAssets().open("app_icon.png")) {
            views.appIcon.setImageDrawable(Drawable.createFromStream(icon, null));
        } catch (FileNotFoundException e){
        } catch (IOException e) {
            throw sneakyThrow(e);
        }

        try (InputStream icon = getAssets().open("website_icon.png")) {
            views.websiteImage.setImageDrawable(Drawable.createFromStream(icon, null));
        } catch (FileNotFoundException e){
        } catch (IOException e) {
            throw sneakyThrow(e);
        }

        // Touching the permission checkbox asks for the permission when it is not yet held and
        // does nothing otherwise.
        final class TouchDownAction extends LambdaBase implements NoArgFunction<UnitValue> {
            TouchDownAction() {
                super(0);
            }

            @Override
            public UnitValue invoke() {
                if (!hasStoragePermission()) requestStoragePermission();
                return UnitValue.INSTANCE;
            }
        }

        // Paired with TouchListener, which consumes the down event, so touching the checkbox runs
        // the permission action above.
        views.sdCardPermissionsCheckbox.setOnTouchListener(new TouchListener(new TouchDownAction()));
        // The help text resource is rendered as HTML in the WebView.
        views.helpTextWeb.loadData(getString(R.string.help_text), "text/html", "utf-8");

        // Runs before the intent is read so the mode, checkboxes and capacity are set before an
        // automatic install click.
        refreshState();

        Intent intent = getIntent();
        // Restores the choice passed through the restart in onActivityResult; a normal launch
        // yields false.
        selectedMod = intent.getBooleanExtra("selected_mod", false);
        boolean startInstall = intent.getBooleanExtra("install_app", false);
        // An automatic click skips the mod question, since the choice has already been carried
        // over.
        if (startInstall) views.installAppLayout.performClick();
        else {
            showInstallDialog();
        }
    }

    /**
     * Handles only the storage request made with code 1, refreshing the status views first so they
     * show the new state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1) return;
        refreshState();

        // When the permission is still missing, one of two dialogs is shown, told apart by whether
        // the system wants a rationale shown.
        if (!hasStoragePermission()) {
            boolean showRationale = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                showRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (showRationale) {
                final InfoDialog dialog = new InfoDialog(MainActivity.this, null, 2);
                InfoDialog.title(dialog, R.string.permission_disabled_title, null, 2);
                InfoDialog.message(dialog, R.string.permission_not_granted_message, null, null, 6);
                InfoDialog.negativeButton(dialog, R.string.permission_disabled_negative_button, null, null, 6);
                // The rationale dialog passes 0 to PermissionDialogAction and leaves
                // pendingInstallAction set, so a later grant still resumes the install.
                InfoDialog.positiveButton(dialog, R.string.permission_disabled_positive_button, null, new PermissionDialogAction(0, this), 2);
                dialog.show();
            } else {
                final InfoDialog dialog = new InfoDialog(MainActivity.this, null, 2);
                InfoDialog.title(dialog, R.string.permission_disabled_title, null, 2);
                InfoDialog.message(dialog, R.string.permission_disabled_message, null, null, 6);
                InfoDialog.negativeButton(dialog, R.string.permission_disabled_negative_button, null, null, 6);
                InfoDialog.positiveButton(dialog, R.string.permission_disabled_positive_button, null, new PermissionDialogAction(1, this), 2);
                dialog.show();
                // Clears the pending install, so a permission granted later from elsewhere does
                // not start the install on its own.
                pendingInstallAction = 0;
            }
        } else {
            // Once the permission is granted, an install that waited for it runs the full flow
            // again, including the space and install-permission gates.
            if (pendingInstallAction == 1) { // install
                startInstallFlow();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here picks up changes made while away, such as a newly installed version,
        // granted permission or freed space.
        refreshState();
    }

    /**
     * Copies the asset files listed in a JSON index into the destination folder, reporting whole
     * percentages of the total bytes through the progress callback.
     */
    public final void extractAssetsWithProgress(String sourceDirInAssets, String infoJsonFileName, File destination, SingleArgFunction<? super Integer, UnitValue> progress) {
        try {
            final List<AssetFileInfo> infoList = new ArrayList<>();
            // The index is read fully and closed before any copying starts, so the total is known
            // up front.
            try (InputStream input = getAssets().open(infoJsonFileName)) {
                // A JSON array of objects with "name" and "size" entries
                final JsonReader json = new JsonReader(new InputStreamReader(input, TextCharsets.DEFAULT));
                json.beginArray();
                while (json.hasNext()) {
                    json.beginObject();
                    // A missing name defaults to empty and a missing size to zero; a zero size
                    // creates an empty file.
                    String name = "";
                    long size = 0L;
                    while (json.hasNext()) {
                        final String key = json.nextName();
                        if ("name".equals(key)) {
                            name = json.nextString();
                        } else if ("size".equals(key)) {
                            size = json.nextLong();
                        }
                    }
                    infoList.add(new AssetFileInfo(name, size));
                    json.endObject();
                }
                json.endArray();
            }

            // The total is the sum of the declared sizes, not of the real asset lengths.
            long bytesTotal = 0L;
            for (AssetFileInfo fileInfo : infoList) {
                bytesTotal += fileInfo.size;
            }

            long bytesCopied = 0;

            // Starting at -1 lets the first check report 0 percent; after that a percentage is
            // reported only when it rises, so each whole value is sent at most once.
            int lastProgressValue = -1;

            final int percentCopied = (int) (100 * bytesCopied / bytesTotal);
            if (percentCopied > lastProgressValue) {
                lastProgressValue = percentCopied;
                progress.invoke(percentCopied);
            }

            // Copies go through one 8192-byte buffer, so each write is at most 8 KiB.
            final byte[] buffer = new byte[8192];
            // One asset stream is kept across the whole loop and opened lazily; the finally block
            // below closes whatever stream is still open.
            InputStream input = null;

            try {
                for (AssetFileInfo fileInfo : infoList) {
                    final String name = fileInfo.name;
                    final File file = new File(destination, name);
                    // Names may contain subfolders, which are created before the file is opened
                    // for writing.
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        // Exactly the declared size is written for each file, in chunks of at most
                        // the buffer length.
                        long left = fileInfo.size;
                        while (left > 0) {
                            int length = (int) Math.min(buffer.length, left);
                            if (!(length <= 8192)) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            int lengthLeft = length;
                            int off = 0;
                            while (lengthLeft > 0) {
                                if (input == null) {
                                    input = getAssets().open(sourceDirInAssets + "/" + name);
                                }
                                Checks.checkNotNull(input);
                                // Each read fills the buffer from the current offset; a full read
                                // ends the loop for this chunk at once.
                                int read = input.read(buffer, off, lengthLeft);
                                if (read >= lengthLeft) {
                                    break;
                                }
                                // The end of a stream, the last file's when a new file starts,
                                // opens this file's asset; a short read reads on.
                                if (read < 0) {
                                    input.close();
                                    input = getAssets().open(sourceDirInAssets + "/" + name);
                                }
                                if (read > 0) {
                                    off += read;
                                    lengthLeft -= read;
                                }
                            }
                            // The whole chunk is written after it has been filled.
                            output.write(buffer, 0, length);
                            bytesCopied += length;
                            // Example: with 1000000 bytes in total, the first 8192-byte chunk
                            // gives 0 and sends nothing, while the second, at 16384, gives 1 and
                            // sends 1.
                            final int newPercentCopied = (int) (100 * bytesCopied / bytesTotal);
                            if (newPercentCopied > lastProgressValue) {
                                lastProgressValue = newPercentCopied;
                                progress.invoke(newPercentCopied);
                            }
                            left -= length;
                        }
                    }
                }
            } finally {
                if (input != null) {
                    input.close();
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Copies the chosen APK asset into a new temp file and hands it to the system package
     * installer, whose result returns to onActivityResult with code 2.
     */
    public final void copyApkWithProgress(SingleArgFunction<? super Integer, UnitValue> progress) {
        try {
            final File tempFolder = getTempFolder();
            tempFolder.mkdirs();
            // createTempFile gives each copy a unique name in the temp folder; onActivityResult
            // empties the folder afterwards.
            final File file = File.createTempFile("app", ".apk", tempFolder);
            
            final String apkName;
            // The choice made in showInstallDialog or carried through the restart picks between
            // the two bundled APKs.
            if (!selectedMod) apkName  = "install.apk";
            else apkName = "mod.apk";
            
            final long bytesTotal;
            // The length comes from openFd, which only works for assets stored uncompressed.
            try (AssetFileDescriptor afd = getAssets().openFd(apkName)) {
                bytesTotal = afd.getLength();
            }
            
            long bytesCopied = 0;
            // Starting at 0 means 0 percent is never reported; any change after that is reported.
            int lastProgressValue = 0;
            try (InputStream input = getAssets().open(apkName)) {
                try (FileOutputStream output = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[8192];
                    int bytes = input.read(buffer);
                    // The loop ends on the first read that returns zero or end of stream.
                    while (bytes > 0) {
                        bytesCopied += bytes;
                        output.write(buffer, 0, bytes);
                        // Example: with bytesTotal 819200, the first 8192-byte read gives 1
                        // percent and is reported.
                        final int percentCopied = (int) (100 * bytesCopied / bytesTotal);
                        if (percentCopied != lastProgressValue) {
                            lastProgressValue = percentCopied;
                            progress.invoke(percentCopied);
                        }
                        bytes = input.read(buffer);
                    }
                }
            }
            // EXTRA_RETURN_RESULT asks the installer to return a result code, which
            // onActivityResult checks for RESULT_OK.
            final Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);

            final Uri fileUri;
            // Android 7.0 and later get a content URI from the file provider with this package's
            // authority; older versions get a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = SharedFileProvider.pathStrategy(this,
                        getPackageName() + ".fileprovider").uriForFile(file);
            } else {
                fileUri = Uri.fromFile(file);
            }
            intent.setData(fileUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            // Request code 2 ties this launch to the cleanup and target-app launch in
            // onActivityResult.
            startActivityForResult(intent, 2);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased, so the
        // checked exception leaves as it is; it never returns, and callers write throw to end the
        // flow for the compiler.
        throw (T) thrown;
    }

    /**
     * Holds the same value as the install mode that refreshState sets.
     */
    public static final int INITIAL_MODE = 0;
}
