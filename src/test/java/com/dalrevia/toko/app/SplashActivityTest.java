/*
 * Checks the app's start through SplashActivity: the application's helpers, the version line and
 * stored installer, and loading the home config from the server. It also covers handing the launch
 * intent to MainActivity, retries and error dialogs, and the upgrade dialog's buttons. Tests
 * change ShopServer's data or override fields before launch(), then wait on the main looper for a
 * dialog or the next activity. assertExits blocks System.exit with a SecurityManager so the exit
 * buttons can be checked.
 */
package com.dalrevia.toko.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.dalrevia.toko.app.activity.MainActivity;
import com.dalrevia.toko.app.activity.SplashActivity;
import com.dalrevia.toko.app.model.HomeDataManager;
import com.dalrevia.toko.app.network.AppUtil;
import com.dalrevia.toko.app.network.Logger;
import com.dalrevia.toko.app.network.PrefUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends ShopTestSupport {

    /**
     * A second onCreate keeps the existing AppUtil singleton, and Logger stays off because the
     * build is not debuggable.
     */
    @Test
    public void appStartSetsUpHelpersOnce() {
        TokoNomorApplication app = (TokoNomorApplication) RuntimeEnvironment.getApplication();
        assertSame(app, TokoNomorApplication.getInstance());
        assertFalse("the manifest's build isn't debuggable", Logger.enabled);
        AppUtil appUtil = AppUtil.getInstance();
        assertEquals("Toko Nomor", appUtil.getAppLabel());
        app.onCreate();
        assertSame(appUtil, AppUtil.getInstance());
    }

    /**
     * No installer is set at first, so "[n/a]" is stored. After one is set the stored value is
     * unchanged, so it is written once, while enabling Logger turns the version text from gray to
     * red.
     */
    @Test
    public void splashShowsVersionAndStoresInstallerOnce() throws Exception {
        TextView info = launch().findViewById(R.id.tv_splash_app_info);
        assertEquals("Versi 1.0", info.getText().toString());
        assertEquals(Color.GRAY, info.getCurrentTextColor());
        assertEquals("[n/a]", PrefUtil.getString(info.getContext(), "INSTALLER_PACKAGE_NAME"));

        info.getContext().getPackageManager().setInstallerPackageName(info.getContext().getPackageName(), "com.example.store");
        Logger.enabled = true;
        info = launch().findViewById(R.id.tv_splash_app_info);
        assertEquals(Color.RED, info.getCurrentTextColor());
        assertEquals("[n/a]", PrefUtil.getString(info.getContext(), "INSTALLER_PACKAGE_NAME"));
        // both splashes finish their server call here, not in the next test
        nextActivity(MainActivity.class);
        nextActivity(MainActivity.class);
    }

    @Test
    public void splashLoadsConfigAndOpensMainWithItsIntent() throws Exception {
        // The extra and the launcher's MAIN action reach MainActivity. The single /api_home.php
        // request fills HomeDataManager with shop.json's three operators and saves the raw JSON to
        // preferences.
        Robolectric.buildActivity(SplashActivity.class, launcherIntent().putExtra("promo", "A1")).setup();
        MainActivity main = nextActivity(MainActivity.class);

        assertEquals("A1", main.getIntent().getStringExtra("promo"));
        assertEquals(Intent.ACTION_MAIN, main.getIntent().getAction());
        assertEquals(Collections.singletonList("/api_home.php"), server.requests);
        assertEquals(3, HomeDataManager.getInstance().getOperators().size());
        assertTrue(PrefUtil.getString(main, "STRING_HOME_DATA").contains("\"Telkomsel\""));
    }

    @Test
    public void failingServerOrUnreadableBodyIsTriedFourTimesEmptyBodyIsServerError() throws Exception {
        // A 500 answer is tried 4 times, one call and three retries, before the dialog. An empty
        // 200 body gives a server error after one request, 5 in all. A body that is not JSON is
        // retried like a failure, reaching 9, and no activity is started.
        server.overrideStatus = 500;
        launch();
        waitFor(() -> dialogMessage().startsWith("Gagal 3x"));
        assertEquals(Collections.nCopies(4, "/api_home.php"), server.requests);

        server.overrideStatus = 200;
        launch();
        waitFor(() -> dialogMessage().startsWith("Server error"));
        assertEquals(5, server.requests.size());

        server.overrideBody = "<html>";
        launch();
        waitFor(() -> dialogMessage().startsWith("Gagal 3x"));
        assertEquals(9, server.requests.size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void oldVersionMustUpgradeOrExit() throws Exception {
        // A minimum of 2 forces an upgrade, so the dialog offers Upgrade and Exit. Upgrade opens
        // the store page for the package and exits with status 0; Exit exits without starting
        // anything.
        server.data.addProperty("minimalSupportedAppVersion", 2);
        server.data.addProperty("appLatestVersion", 3);
        SplashActivity splash = launch();
        AlertDialog dialog = upgradeDialog();
        assertEquals("Versi 3 sudah tersedia, silahkan upgrade aplikasi", shadowOf(dialog).getMessage().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        assertExits(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.dalrevia.toko.app", market.getDataString());
        assertTrue(splash.isFinishing());
        assertExits(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Drops the first dialog so upgradeDialog waits for the one from the next launch; a
        // minimum equal to the latest version still gives Exit.
        ShadowAlertDialog.reset();
        server.data.addProperty("minimalSupportedAppVersion", 3);
        launch();
        assertEquals("Exit", upgradeDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void olderThanLatestMayUpgradeLater() throws Exception {
        // With only the latest version raised, the negative button reads Later and continues to
        // MainActivity.
        server.data.addProperty("appLatestVersion", 2);
        launch();
        Button later = upgradeDialog().getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Later", later.getText().toString());
        later.performClick();
        nextActivity(MainActivity.class);
    }

    @Test
    public void reopenGoesStraightToMain() throws Exception {
        // When MainActivity reports itself started, the splash skips the config request, opens it
        // at once and finishes itself.
        MainActivity.isStarted = true;
        SplashActivity splash = launch();
        nextActivity(MainActivity.class);
        assertTrue(splash.isFinishing());
        assertEquals(Collections.emptyList(), server.requests);
    }

    /**
     * Waits for any dialog, then checks that it carries the app label as its title.
     */
    private static AlertDialog upgradeDialog() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Toko Nomor", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /** Clicks a button that must end the app; the JVM's exit is refused so the test goes on. */
    private static void assertExits(Button button) {
        // checkPermission does nothing, so every other permission is granted; the default
        // SecurityManager would check each one against the policy. Only checkExit refuses, putting
        // the status in the message.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(noExit);
        try {
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Reached only if the click and the looper's run end without an exit. fail's
            // AssertionError is not a SecurityException, so the catch below does not take it.
            fail("the app didn't exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Removing the manager in finally keeps later tests free of it whatever the outcome.
            System.setSecurityManager(null);
        }
    }
}
