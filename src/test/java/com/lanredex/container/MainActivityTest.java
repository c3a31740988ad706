/*
 * Robolectric tests of what the main screen shows on start and after resume: the target app's
 * name, version and size, the icons, help text, permission state and free space, the Install or
 * Update label by the installed target's version, and the website link. Each test gets a fresh
 * activity through the field initializers, and pause then resume makes it read the state again
 * after a test changes it.
 */
package com.lanredex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;

import com.action.survival.craft.rpg.m1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup takes the activity through create, start and resume; the controller is kept to pause
     * and resume it later.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @Test
    public void startShowsTheTargetAppAndTheChecks() {
        assertEquals("Sample Target App", activity.views.targetAppName.getText().toString());
        assertEquals("Version 1.1 · 1.0 MB", activity.views.targetAppAdditionalInfo.getText().toString());
        assertTrue(activity.views.appIcon.getDrawable() instanceof BitmapDrawable);
        assertTrue(activity.views.websiteImage.getDrawable() instanceof BitmapDrawable);
        assertEquals(activity.getString(R.string.help_text), shadowOf(activity.views.helpTextWeb).getLastLoadData().data);
        assertEquals("Install", activity.views.installAppText.getText().toString());
        assertEquals("Not granted", activity.views.sdPermissionsStatus.getText().toString());
        assertFalse(activity.views.sdCardPermissionsCheckbox.isChecked());
        // Digits, a dot or comma, one decimal, a space, an optional unit letter and B, such as
        // 12.3 GB or 512,0 B.
        assertTrue(activity.views.remainingCapacity.getText().toString().matches("\\d+[.,]\\d [kMGTPE]?B"));
        assertTrue(activity.views.remainingCapacityCheckbox.isChecked());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Resuming refreshes the permission row, so the grant shows without a restart.
        controller.pause().resume();
        assertEquals("Granted", activity.views.sdPermissionsStatus.getText().toString());
        assertTrue(activity.views.sdCardPermissionsCheckbox.isChecked());
    }

    @Test
    public void olderInstalledTargetGivesUpdate() {
        // Mode 0 with no target installed; an installed target with version code 1 gives mode 1
        // and the Update label.
        assertEquals(0, activity.mode);
        installTarget(1);
        controller.pause().resume();
        assertEquals(1, activity.mode);
        assertEquals("Update", activity.views.installAppText.getText().toString());
        // Version code 2 brings back mode 0 and Install, so a target installed at that version is
        // not offered as an update.
        installTarget(2);
        controller.pause().resume();
        assertEquals(0, activity.mode);
        assertEquals("Install", activity.views.installAppText.getText().toString());
    }

    @Test
    public void websiteImageOpensTheWebsite() {
        activity.views.websiteImage.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.website_url), intent.getDataString());
    }

    private void installTarget(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.lanredex.sample.target";
        info.versionCode = versionCode;
        // Registers the package with the shadow package manager so the activity finds it on its
        // next resume.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }
}
