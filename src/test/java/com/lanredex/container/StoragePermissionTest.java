/*
 * Robolectric tests of the storage permission: a touch on its checkbox requests it, a grant lets a
 * waiting install go on to its next check, and a denial shows one of two dialogs, chosen by
 * whether the rationale should be shown. The activity starts without the permission in every test,
 * and results are passed to onRequestPermissionsResult by hand.
 */
package com.lanredex.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import com.action.survival.craft.rpg.m1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StoragePermissionTest {
    /**
     * The permission array the activity requests, compared with each recorded request.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void touchOnTheCheckboxAsks() {
        long now = SystemClock.uptimeMillis();
        // A bare ACTION_DOWN at 0,0 is enough to make the request.
        activity.views.sdCardPermissionsCheckbox.dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // The touch does not toggle the box: it follows the permission, which is still missing.
        assertFalse(activity.views.sdCardPermissionsCheckbox.isChecked());
        assertEquals("Not granted", activity.views.sdPermissionsStatus.getText().toString());
    }

    @Test
    public void grantResumesThePendingInstall() {
        // Install rights are removed so the flow, once it goes on, stops at the next check with a
        // dialog that can be seen.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without the storage permission, the install click first requests it with code 1.
        activity.views.installAppLayout.performClick();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granted in the application too, so a later check of the permission finds it held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Granted", activity.views.sdPermissionsStatus.getText().toString());
        // The install went on to its next check: the right to install packages.
        assertEquals(activity.getString(R.string.manage_package_installation_message), latestMessage());
    }

    @Test
    public void denialWithRationaleAsksAgain() {
        // With the rationale flag set, a denial shows the dialog explaining the permission, whose
        // positive button requests it again with code 1.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_not_granted_message), latestMessage());
        clickPositive();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void denialWithoutRationaleOpensTheAppSettings() {
        // The install click comes first, so the denial is handled while an install was asked for;
        // afterwards pendingInstallAction is expected to be 0.
        activity.views.installAppLayout.performClick();
        activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_disabled_message), latestMessage());
        assertEquals(0, activity.pendingInstallAction);
        // This dialog's positive button opens the app details page in Settings for this package.
        clickPositive();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    private static CharSequence latestMessage() {
        // Compared as a string, since the dialog message is a CharSequence that may carry styling.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click queued on the main looper before the test checks what was
        // started.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
