/*
 * Robolectric tests of the install path of MainActivity: the choice between two APKs, the checks
 * that stop an install with a dialog, the copying of data and OBB assets, progress reports and the
 * handling of the installer's result. Each test starts from setUp, which grants storage and
 * install rights so the install can run. The install helper taps the button and polls the main
 * looper until the background task starts the installer; the APK behind its content URI is then
 * read back and compared byte for byte with the asset.
 */
package com.lanredex.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.action.survival.craft.rpg.m1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.SharedFileProvider;
import unnamed.SingleArgFunction;
import unnamed.UnitValue;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    /**
     * The copied files are looked for under folders of this name, so it has to match the target
     * package name the activity reads from resources.
     */
    private static final String TARGET = "com.lanredex.sample.target";
    /**
     * setUp resolves the provider's info by this authority.
     */
    private static final String AUTHORITY = "com.action.survival.craft.rpg.m1.fileprovider";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its folders in a static cache, which outlives each test's data folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private in FileProvider, so it is reached by reflection.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // GET_META_DATA brings the provider's meta data along, which FileProvider reads for the
        // folders it serves; without it the content URI for the APK could not be built.
        Robolectric.buildContentProvider(SharedFileProvider.class).create(RuntimeEnvironment.getApplication()
                .getPackageManager().resolveContentProvider(AUTHORITY, PackageManager.GET_META_DATA));
        // Granted before the activity starts, so the storage check passes and the install is not
        // held for a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // setup runs create, start and resume, so the views and the first dialog are in place when
        // a test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void modChoiceDecidesWhichApkIsInstalled() throws Exception {
        // Right after start the latest dialog is the choice between the extra APK and the mod, and
        // it cannot be cancelled.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.install_extra_apk_or_mod), shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        // The positive button leads to mod.apk being installed; on the second activity the
        // negative button leads to install.apk.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(asset("mod.apk"), read(install()));

        // A fresh activity shows the choice again, so the other button can be tried.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertArrayEquals(asset("install.apk"), read(install()));
    }

    @Test
    public void preChecksStopTheInstallWithADialog() {
        // Unchecking the free-space box makes the first check fail.
        activity.views.remainingCapacityCheckbox.setChecked(false);
        activity.views.installAppLayout.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.need_space_on_device_message), shadowOf(dialog).getMessage());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The dialog only closes: nothing is started and the install button stays enabled for
        // another try.
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.views.installAppLayout.isEnabled());

        activity.views.remainingCapacityCheckbox.setChecked(true);
        // With free space in order, removing the right to install packages makes the next check
        // fail.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        activity.views.installAppLayout.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.manage_package_installation_message), shadowOf(dialog).getMessage());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The dialog's button opens the unknown-sources settings page for this package with
        // request code 3.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        assertEquals(3, settings.requestCode);
    }

    @Test
    public void installCopiesDataAndObbThenStartsTheInstaller() throws Exception {
        // Runs the whole install and returns the installer start.
        ShadowActivity.IntentForResult installer = install();
        File android = new File(Environment.getExternalStorageDirectory(), "Android");
        for (String name : new String[] {"files/config.txt", "files/level.dat"}) {
            // Each data file lands under Android/data with the same relative path it has below the
            // external_data asset folder.
            assertArrayEquals(asset("external_data/" + name), Files.readAllBytes(new File(android, "data/" + TARGET + "/" + name).toPath()));
        }
        String obb = "main.2." + TARGET + ".obb";
        assertArrayEquals(asset("obb/" + obb), Files.readAllBytes(new File(android, "obb/" + TARGET + "/" + obb).toPath()));
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.intent.getAction());
        // Request code 2 is the one onActivityResult treats as the installer's answer, as the last
        // test shows.
        assertEquals(2, installer.requestCode);
        // The APK is handed over as a content URI from the file provider, not as a file path.
        assertEquals("content", installer.intent.getData().getScheme());
        assertArrayEquals(asset("install.apk"), read(installer));
        // Progress ends at 100 and the button stays disabled after the installer starts.
        assertEquals("Install 100%", activity.views.installAppText.getText().toString());
        assertFalse(activity.views.installAppLayout.isEnabled());
    }

    /** Asset reads that return at most 1000 bytes, as reads of compressed assets may. */
    @Implements(AssetManager.class)
    public static class ShortAssetReads extends ShadowArscAssetManager14 {
        @Implementation
        protected static int nativeAssetRead(long asset, byte[] buffer, int offset, int length) throws IOException {
            // Caps each native read at 1000 bytes, so files larger than that come out whole only
            // when the copy keeps reading until each file's size is reached.
            return ShadowArscAssetManager14.nativeAssetRead(asset, buffer, offset, Math.min(length, 1000));
        }
    }

    @Test
    @Config(shadows = ShortAssetReads.class)
    public void shortAssetReadsStillCopyWholeFiles() throws Exception {
        // Copies into the cache folder instead of external storage; the progress callback does
        // nothing here.
        activity.extractAssetsWithProgress("external_data", "json_info/external_data.json", activity.getCacheDir(),
                new SingleArgFunction<Integer, UnitValue>() {
                    @Override
                    public UnitValue invoke(Integer percent) {
                        return UnitValue.INSTANCE;
                    }
                });
        // Files keep their paths below the asset folder: files/config.txt ends up at
        // cacheDir/files/config.txt.
        for (String name : new String[] {"files/config.txt", "files/level.dat"}) {
            assertArrayEquals(asset("external_data/" + name), Files.readAllBytes(new File(activity.getCacheDir(), name).toPath()));
        }
    }

    @Test
    public void progressStartsAtZeroAndOnlyRises() {
        final List<Integer> reported = new ArrayList<>();
        activity.extractAssetsWithProgress("obb", "json_info/obb.json", activity.getCacheDir(),
                new SingleArgFunction<Integer, UnitValue>() {
                    @Override
                    public UnitValue invoke(Integer percent) {
                        // Percent values seen: 0 before any byte, then 8192*100/20000 = 40.96 and
                        // 16384*100/20000 = 81.92, cut down to 40 and 81, then 100.
                        reported.add(percent);
                        return UnitValue.INSTANCE;
                    }
                });
        // 20000 bytes go in chunks of 8192, 8192 and 3616.
        assertEquals(List.of(0, 40, 81, 100), reported);
    }

    @Test
    public void installerResultRemovesTheTempFolderAndFinishesOnSuccess() throws Exception {
        // A nested folder with a file in it checks that the temp folder is removed with everything
        // inside it, not only when empty.
        File nested = new File(activity.getTempFolder(), "a/b");
        assertTrue(nested.mkdirs());
        assertTrue(new File(nested, "app.apk").createNewFile());
        // A cancelled installer still removes the temp folder but leaves the activity open.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertFalse(activity.getTempFolder().exists());
        assertFalse(activity.isFinishing());

        // A launcher activity for the target package gives the activity something to start after a
        // successful install.
        ComponentName launcher = new ComponentName(TARGET, TARGET + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // On success the target's launcher activity is started and this activity finishes.
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    /** Taps install and waits for the installer to be started from the background thread. */
    private ShadowActivity.IntentForResult install() throws InterruptedException {
        activity.views.installAppLayout.performClick();
        // Up to 200 rounds of 50 ms, about 10 seconds; each round runs queued main-thread work,
        // such as progress updates, then looks for the installer start.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                // Idles once more so main-thread work still queued, such as the last progress
                // text, has run before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return started;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the installer was not started");
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the click queued on the main looper before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] read(ShadowActivity.IntentForResult installer) throws IOException {
        // The content resolver reaches SharedFileProvider through the URI's authority.
        return readAll(activity.getContentResolver().openInputStream(installer.intent.getData()));
    }

    private byte[] asset(String name) throws IOException {
        return readAll(activity.getAssets().open(name));
    }

    private static byte[] readAll(InputStream input) throws IOException {
        // Fails with an assertion, not a later NullPointerException, when nothing could be opened.
        assertNotNull(input);
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Copies until the end of the stream; the try block closes both streams.
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
