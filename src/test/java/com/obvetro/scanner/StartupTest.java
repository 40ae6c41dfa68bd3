/*
 * Robolectric tests of the app's start from the launcher icon: the privacy dialog, the permission
 * answer, routing by stored preferences, the welcome pages, the agreement page, every
 * password-lock mode, the return from the background, the camera home screen and the first-release
 * badge. StandInServer is started once for the class, and FreshInstall.reset runs before every
 * test so that static FileProvider roots and the AppPrefs instance never carry over between tests.
 * Most launcher tests go through launcherToDialogAnswer or routeWith, which write preferences and
 * grant permissions before building LauncherActivity, then hand the result to LaunchScreen.settle
 * to follow the screens it opens.
 */
package com.obvetro.scanner;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.obvetro.scanner.host.LaunchScreen;
import com.obvetro.scanner.stub.StandInServer;
import com.obvetro.scanner.service.HandleService;
import com.obvetro.scanner.ui.AboutActivity;
import com.obvetro.scanner.ui.AgreementActivity;
import com.obvetro.scanner.ui.CameraActivity;
import com.obvetro.scanner.ui.FolderActivity;
import com.obvetro.scanner.ui.LauncherActivity;
import com.obvetro.scanner.ui.MemberActivity;
import com.obvetro.scanner.ui.PSWActivity;
import com.obvetro.scanner.ui.WelcomeActivity;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.widget.EditTextPWD;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4-11 and the password lock: the app's start from the launcher icon. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartupTest {
    /**
     * Used both to grant permissions and as the names in onRequestPermissionsResult, so each
     * grant-result array passed with it has two entries.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};

    @BeforeClass
    public static void server() throws Exception {
        // Started once per class; @BeforeClass requires this method to be static.
        StandInServer.start();
    }

    @Before
    public void freshInstall() throws Exception {
        // Without this, AppPrefs.getInstance would return the previous test's object and its
        // stored values; after the reset, the next call builds a fresh one.
        com.obvetro.scanner.host.FreshInstall.reset();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and lets background threads work) until a dialog shows. */
    private static Dialog awaitDialog() throws InterruptedException {
        // Each round advances the main looper's clock by 100 ms and then sleeps 50 ms of real
        // time. Across 100 rounds that is 10 s of looper time and at least 5 s of wall time before
        // the AssertionError.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog d = LaunchScreen.shownDialog();
            if (d != null) {
                return d;
            }
            // idleFor only runs main-thread tasks; the sleep gives the app's worker threads real
            // time to post the work that shows the dialog.
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    /**
     * Returns the launcher rather than the settled top screen, so callers can deliver permission
     * results to it or check isFinishing on it.
     */
    private static Activity launcherToDialogAnswer(boolean agree) throws InterruptedException {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Dialog privacy = awaitDialog();
        privacy.findViewById(agree ? R.id.btn_ok : R.id.btn_cancel).performClick();
        // Runs the work posted by the click before the caller inspects the launcher.
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }

    @Test
    public void firstStartAgreesGrantsAndLandsOnWelcome() throws Exception {
        Activity launcher = launcherToDialogAnswer(true);
        // Grants in the shadow first, so that a later permission check by the app agrees with the
        // result delivered on the next line.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        // Request code 1 with both results 0, which is PackageManager.PERMISSION_GRANTED.
        launcher.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, 0});
        Activity top = LaunchScreen.settle(launcher);
        assertEquals(WelcomeActivity.class, top.getClass());
        assertTrue(launcher.isFinishing());
        // cleanup: the database exists and HandleService was started for types 1 and 4
        assertTrue(app().getDatabasePath("scanner.db").exists());
        ShadowApplication sa = shadowOf(app());
        // Services are dequeued in start order. Only the first one's class is checked; the second
        // is checked by its type extra alone.
        Intent s1 = sa.getNextStartedService();
        Intent s2 = sa.getNextStartedService();
        assertEquals(HandleService.class.getName(), s1.getComponent().getClassName());
        assertEquals(1, s1.getIntExtra("type", 0));
        assertEquals(4, s2.getIntExtra("type", 0));
    }

    @Test
    public void refusingThePrivacyDialogClosesTheApp() throws Exception {
        Activity launcher = launcherToDialogAnswer(false);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void refusingPermissionsClosesTheAppAfterTheSettingsPage() throws Exception {
        Activity launcher = launcherToDialogAnswer(true);
        // -1 is PackageManager.PERMISSION_DENIED for both permissions.
        launcher.onRequestPermissionsResult(1, PERMISSIONS, new int[]{-1, -1});
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Simulates coming back from the settings page with RESULT_CANCELED; the test expects the
        // launcher to finish only after this.
        shadowOf(launcher).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.isFinishing());
    }

    /**
     * Marks the welcome pages as seen for version "1.0", so the launcher skips them. It then
     * writes the lock and folder flags, grants permissions up front, and follows the launcher's
     * screens.
     */
    private static Activity routeWith(String lock, boolean foldersFirst) throws InterruptedException {
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.putBoolean("KEY_BOL_WELCOME_ENTERED", true);
        prefs.putString("KEY_STR_WELCOME_ENTERED_VERSION", "1.0");
        prefs.putString("KEY_STR_PWD_LOCK", lock);
        prefs.putBoolean("KEY_BOL_OPEN_FOLD_FIRST", foldersFirst);
        shadowOf(app()).grantPermissions(PERMISSIONS);
        return LaunchScreen.settle(Robolectric.buildActivity(LauncherActivity.class).setup().get());
    }

    @Test
    public void routingFollowsLockAndFolderSettings() throws Exception {
        // Each call rewrites all four keys, so the order of the three cases does not matter. A
        // non-empty lock leads to PSWActivity, and an empty lock chooses between FolderActivity
        // and CameraActivity by the folder flag.
        assertEquals(PSWActivity.class, routeWith("1234", false).getClass());
        assertEquals(FolderActivity.class, routeWith("", true).getClass());
        assertEquals(CameraActivity.class, routeWith("", false).getClass());
    }

    @Test
    public void welcomePagesEndInTheMemberOffer() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        RecyclerView pager = welcome.findViewById(R.id.pageRecyclerViewH);
        // Seven pages, so the last one is at adapter position 6.
        assertEquals(7, pager.getAdapter().getItemCount());
        // the dot of the page shown differs from the others
        android.widget.RadioGroup dots = welcome.findViewById(R.id.rg_switch);
        assertNotEquals(dotColor(dots.getChildAt(0)), dotColor(dots.getChildAt(1)));
        // The idle lets the scroll lay out and bind position 6; otherwise
        // findViewHolderForAdapterPosition can return null.
        pager.scrollToPosition(6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RecyclerView.ViewHolder last = pager.findViewHolderForAdapterPosition(6);
        last.itemView.findViewById(R.id.btn_begin).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), next.getComponent().getClassName());
        // These are the same two values routeWith writes to skip the welcome pages.
        assertTrue(AppPrefs.getInstance().getBoolean("KEY_BOL_WELCOME_ENTERED"));
        assertEquals("1.0", AppPrefs.getInstance().getString("KEY_STR_WELCOME_ENTERED_VERSION"));
    }

    private static int dotColor(View dot) {
        // getCurrent picks the drawable for the dot's current state, such as checked or not, and
        // its fill color's default is compared. The cast fails if the background is not a
        // GradientDrawable.
        return ((android.graphics.drawable.GradientDrawable) dot.getBackground().getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void agreementLoadsThePageOfItsType() throws Exception {
        Intent intent = new Intent(app(), AgreementActivity.class).putExtra("type", 1);
        Activity a = Robolectric.buildActivity(AgreementActivity.class, intent).setup().get();
        WebView web = a.findViewById(R.id.wv_help);
        assertNotNull(shadowOf(web).getLastLoadedUrl());
        // The URL is passed as the assertion message, so a failure shows what was loaded.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("http://site.example/"));
    }

    /**
     * mode goes into EXTRA_INT_TYPE. The test below uses 1 to set, 2 to confirm, 0 to unlock and 3
     * to clear. A null extraPwd leaves EXTRA_STR_PWD out.
     */
    private static Activity psw(int mode, String extraPwd) {
        Intent intent = new Intent(app(), PSWActivity.class).putExtra("EXTRA_INT_TYPE", mode);
        if (extraPwd != null) {
            intent.putExtra("EXTRA_STR_PWD", extraPwd);
        }
        return Robolectric.buildActivity(PSWActivity.class, intent).setup().get();
    }

    @Test
    public void passwordLockIsSetConfirmedCheckedAndCleared() throws Exception {
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.putString("KEY_STR_PWD_LOCK", "");
        Activity set = psw(1, null);
        ((EditTextPWD) set.findViewById(R.id.etPWD)).setText("2580");
        // Typing four digits in set mode starts, for a result, a confirmation screen with mode 2
        // and the typed password in EXTRA_STR_PWD.
        Intent confirm = shadowOf(set).getNextStartedActivityForResult().intent;
        assertEquals(2, confirm.getIntExtra("EXTRA_INT_TYPE", -1));
        // Builds the confirmation screen from the password carried by the intent of the step
        // above, as that intent would.
        Activity verify = psw(2, confirm.getStringExtra("EXTRA_STR_PWD"));
        ((EditTextPWD) verify.findViewById(R.id.etPWD)).setText("2580");
        // The lock is stored only after the confirmation screen gets the same digits.
        assertEquals("2580", prefs.getString("KEY_STR_PWD_LOCK"));
        Activity unlock = psw(0, null);
        ((EditTextPWD) unlock.findViewById(R.id.etPWD)).setText("1111");
        // A wrong code leaves the lock screen open; only the stored code finishes it.
        assertTrue(!unlock.isFinishing());
        ((EditTextPWD) unlock.findViewById(R.id.etPWD)).setText("2580");
        assertTrue(unlock.isFinishing());
        Activity clear = psw(3, null);
        ((EditTextPWD) clear.findViewById(R.id.etPWD)).setText("2580");
        // Clear mode with the right code empties the stored lock, which routeWith treats as no
        // lock.
        assertEquals("", prefs.getString("KEY_STR_PWD_LOCK"));
    }

    @Test
    public void returnFromTheBackgroundShowsTheSplashAgainAndGoesBack() throws Exception {
        AppPrefs.getInstance().putBoolean("KEY_BOL_WELCOME_ENTERED", true);
        AppPrefs.getInstance().putString("KEY_STR_WELCOME_ENTERED_VERSION", "1.0");
        shadowOf(app()).grantPermissions(PERMISSIONS);
        ActivityController<AboutActivity> screen = Robolectric.buildActivity(AboutActivity.class).setup();
        // the host moves the app's process to the background, then back
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(app().getPackageName(), android.os.Process.myPid(), null);
        // The process is reported as cached before the stop, so the app sees the stop as a move to
        // the background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The list holds this same object, so the later change to IMPORTANCE_FOREGROUND is what
        // the app sees on restart.
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        screen.pause().stop();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        screen.restart().resume();
        Intent splash = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("Other", splash.getStringExtra("source"));
        assertEquals("official", splash.getStringExtra("platform"));
        // no ad from the stand-in: the splash closes itself instead of opening the home screen
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, splash).setup().get();
        // No ad is loaded, so settle finds no new screen and returns the launcher it was given.
        assertSame(launcher, LaunchScreen.settle(launcher));
        assertTrue(launcher.isFinishing());
        // a stop while the app stays in front queues nothing
        screen.pause().stop().restart().resume();
        // The importance is still FOREGROUND from above, and the earlier splash intent was already
        // dequeued, so any start here would be new.
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void homeScreenOpensTheBackCamera() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a single back-facing camera with id 0, which the assertion below expects to be
        // opened.
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app()).grantPermissions(PERMISSIONS);
        Activity home = Robolectric.buildActivity(CameraActivity.class).setup().get();
        SurfaceView preview = home.findViewById(R.id.surfaceView);
        // Robolectric creates no real surface, so the test fires surfaceCreated on every
        // registered callback to start the preview path.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rcv).getVisibility());
    }

    @Test
    public void firstReleaseBadgeShowsOnlyForItsChannelUntilItsDate() throws Exception {
        Activity plain = Robolectric.buildActivity(LauncherActivity.class).create().get();
        assertEquals(View.GONE, plain.findViewById(R.id.iv_shoufa).getVisibility());
        // Edits the installed package's metadata in place; only activities created after this
        // point read the new keys.
        android.os.Bundle meta = shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData;
        meta.putString("SFChannel", "official");
        meta.putString("SFTime", "2099-01-01");
        meta.putInt("SFWidth", 60);
        meta.putInt("SFHeight", 30);
        Activity badged = Robolectric.buildActivity(LauncherActivity.class).create().get();
        View badge = badged.findViewById(R.id.iv_shoufa);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // 60 × 3 = 180 px, because the xxhdpi qualifier in @Config gives density 3, so SFWidth is
        // treated as dp.
        assertEquals(180, badge.getLayoutParams().width);
        assertNotNull(((android.widget.ImageView) badge).getDrawable());
    }
}
