/*
 * Tests, under Robolectric, a launcher activity that copies a bundled OBB asset into external
 * storage under Android/obb/<game package> and then starts the game's GameActivity and finishes.
 * Before each test, device() builds a mounted storage layout, and start() creates the activity
 * with or without the storage permission. awaitCopy() then drives the background copy by pumping
 * the main looper. The tests compare the copied file against the asset in src/main/assets, and
 * assertGameLaunched() checks the launch intent. A shadow makes a copy fail midway to test the
 * cleanup path.
 */
package com.wellanix;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetInputStream;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * GAME is the package whose obb folder and GameActivity the tests expect; OBB is both the
     * asset name and the name of the copied file.
     */
    static final String GAME = "com.wellanix.game", OBB = "main.1.com.wellanix.game.obb";
    static final String[] ASKED = {WRITE_EXTERNAL_STORAGE};
    /**
     * Reset by device() before each test. Only obbRoot is created, so gameDir and obb start absent
     * and each test sees a first run unless it writes them itself.
     */
    File obbRoot, gameDir, obb;

    @Before
    public void device() {
        // Storage must read as mounted before paths are derived from it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        obbRoot = new File(Environment.getExternalStorageDirectory(), "Android/obb");
        obbRoot.mkdirs();
        gameDir = new File(obbRoot, GAME);
        obb = new File(gameDir, OBB);
    }

    MainActivity start(boolean granted) {
        // Granting before setup means onCreate already finds the permission held; with false the
        // activity has to request it.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the copy thread's message has launched the game, 10 s at most. */
    void awaitCopy(MainActivity activity) throws InterruptedException {
        // 1000 rounds of 10 ms give the 10 s bound. Each idle() runs whatever the copy has posted
        // to the main looper meanwhile.
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void assertGameLaunched(MainActivity activity) {
        // This pops the next recorded start, so earlier starts such as the permission request must
        // already be consumed.
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(GAME, GAME + ".GameActivity"), launch.getComponent());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    /** Off the main thread an asset reads one chunk and then fails, as a storage error does midway. */
    @Implements(AssetManager.AssetInputStream.class)
    public static class ShadowFailingAsset extends ShadowArscAssetInputStream {
        @RealObject AssetManager.AssetInputStream real;
        int reads;

        @Implementation
        protected int read(byte[] buffer) throws IOException {
            // Short-circuit keeps main-thread reads uncounted. The first off-thread read sees
            // reads 0, passes and leaves 1; the second sees 1 > 0 and throws.
            if (Looper.myLooper() != Looper.getMainLooper() && reads++ > 0) throw new IOException("read failed");
            // The @Direct reflector calls the real read, bypassing this shadow so it does not
            // recurse.
            return reflector(AssetRead.class, real).read(buffer);
        }
    }

    @ForType(AssetManager.AssetInputStream.class)
    interface AssetRead {
        @Direct
        int read(byte[] buffer);
    }

    byte[] asset() throws Exception {
        // The path is relative to the working directory of the test run.
        return Files.readAllBytes(Paths.get("src/main/assets", OBB));
    }

    @Test
    public void firstRunShowsDialogCopiesObbAndLaunchesGame() throws Exception {
        MainActivity activity = start(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("初始化", shadowOf(dialog).getTitle());
        // The cast holds only if the activity shows a ProgressDialog; both the title and message
        // texts are checked exactly.
        assertEquals("首次运行需要初始化，请耐心等待", ((ShadowProgressDialog) shadowOf(dialog)).getMessage());
        awaitCopy(activity);
        assertArrayEquals(asset(), Files.readAllBytes(obb.toPath()));
        assertFalse(dialog.isShowing());
        assertGameLaunched(activity);
    }

    @Test
    public void laterRunLaunchesAtOnceAndKeepsObb() throws Exception {
        gameDir.mkdir();
        // These three bytes stand in for an earlier install; finding them unchanged afterwards
        // shows nothing was recopied.
        Files.write(obb.toPath(), new byte[] {1, 2, 3});
        MainActivity activity = start(true);
        assertNull(ShadowDialog.getLatestDialog());
        assertGameLaunched(activity);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(obb.toPath()));
    }

    @Test
    public void permissionIsAskedAndOnlyAGrantGoesOn() throws Exception {
        MainActivity activity = start(false);
        assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(ASKED, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Robolectric records the permission request as a started activity; popping it here lets
        // the later null check see only new starts.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        // Neither a denial nor an empty result array, as for an interrupted request, may launch
        // the game or finish the activity.
        activity.onRequestPermissionsResult(111, ASKED, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(111, ASKED, new int[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // The grant is also set on the application in case the activity rechecks the permission
        // rather than reading the results array.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(111, ASKED, new int[] {PackageManager.PERMISSION_GRANTED});
        awaitCopy(activity);
        assertArrayEquals(asset(), Files.readAllBytes(obb.toPath()));
        assertGameLaunched(activity);
    }

    @Test
    public void copyAssetMakesMissingFoldersKeepsAnExistingFileAndSkipsAMissingAsset() throws Exception {
        // obbRoot is empty, so delete succeeds and copyAsset must create both folder levels
        // itself.
        obbRoot.delete();
        MainActivity.copyAsset(RuntimeEnvironment.getApplication(), OBB, gameDir.getPath(), OBB);
        assertArrayEquals(asset(), Files.readAllBytes(obb.toPath()));

        Files.write(obb.toPath(), new byte[] {1, 2, 3});
        MainActivity.copyAsset(RuntimeEnvironment.getApplication(), OBB, gameDir.getPath(), OBB);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(obb.toPath()));

        // A missing asset must neither throw nor leave an empty file behind.
        MainActivity.copyAsset(RuntimeEnvironment.getApplication(), "missing.obb", gameDir.getPath(), "missing.obb");
        assertFalse(new File(gameDir, "missing.obb").exists());
    }

    @Test
    @Config(shadows = ShadowFailingAsset.class)
    public void failedCopyLeavesNoPartialObbAndStillDismissesDialogAndLaunchesGame() throws Exception {
        MainActivity activity = start(true);
        awaitCopy(activity);
        // One chunk was read before the failure, so the file's absence shows that partial output
        // was removed.
        assertFalse(obb.exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertGameLaunched(activity);
    }
}
