package com.lanredex.container;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import unnamed.InfoDialog;
import unnamed.LambdaBase;
import unnamed.SingleArgFunction;
import unnamed.UnitValue;

/**
 * The positive button of the storage permission dialog: 0 asks for the permission again, 1 opens
 * this app's details page in Settings, where it can be turned on.
 */
final class PermissionDialogAction extends LambdaBase implements SingleArgFunction<InfoDialog, UnitValue> {
    private final int id;
    private final MainActivity activity;

    PermissionDialogAction(int id, MainActivity activity) {
        super(1);
        this.id = id;
        this.activity = activity;
    }

    @Override
    public UnitValue invoke(InfoDialog dialog) {
        switch (id) {
            case 0:
                activity.requestStoragePermission();
                break;
            case 1:
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())));
                break;
        }
        return UnitValue.INSTANCE;
    }
}
