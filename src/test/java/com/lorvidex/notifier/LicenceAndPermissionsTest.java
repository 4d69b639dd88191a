/*
 * Robolectric tests of the license checks, the blacklist check, the SMS permission banner on the
 * activation screen, and the notification listener's rebind. Bad keys must each be refused with
 * their own message. The banner first requests permissions, then opens a settings guide on the
 * second ask, and hides once the SMS permissions are granted.
 */
package com.lorvidex.notifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.lorvidex.stubs.BlacklistServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LicenceAndPermissionsTest {

    @Test
    public void activationRefusesEachBadKeyWithItsMessage() {
        Application app = RuntimeEnvironment.getApplication();
        // A key with no second dash-separated part fails the structure check.
        assertEquals("Invalid key structure.", LicenseManager.activateLicense(app, "PV-ABCDEF").message);
        // The structure is right but the body is not hex digits, so decoding fails.
        assertEquals("Corrupt license data.", LicenseManager.activateLicense(app, "PV-QUJD-0123456789ABCDEF").message);
        // The body holds this phone's own id, so the device match passes and the fixed sixteen hex
        // digits are left to fail the signature check.
        String forThisDevice = ActivationActivityTest.hex(LicenseManager.getDeviceId(app) + "|4102444800000");
        assertEquals("Invalid cryptographic signature! Counterfeit key.",
                LicenseManager.activateLicense(app, "PV-" + forThisDevice + "-0123456789ABCDEF").message);
        assertFalse(LicenseManager.isLicenseActive(app));
        // After only refused keys, no remaining days are reported.
        assertEquals(0, LicenseManager.getRemainingDays(app));
    }

    @Test
    public void blacklistServerBlocksThisDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BlacklistServer.install(LicenseManager.getDeviceId(app));
        CountDownLatch blocked = new CountDownLatch(1);
        LicenseManager.checkBlacklistAsync(app, blocked::countDown);
        // await returns false after ten seconds without the callback, which fails the test instead
        // of hanging it.
        assertTrue(blocked.await(10, TimeUnit.SECONDS));
        assertTrue(LicenseManager.isDeviceBlacklisted(app));
        assertFalse(LicenseManager.isLicenseActive(app));
    }

    @Test
    public void permissionBannerRequestsThenGuidesToSettingsAndHidesOnceGranted() {
        Activity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        View banner = activity.findViewById(R.id.llActivationPermBanner);
        // No SMS permission is granted in a fresh run, so the banner shows.
        assertEquals(View.VISIBLE, banner.getVisibility());

        activity.findViewById(R.id.btnActivationAllowPerm).performClick();
        // The first click requests these three permissions, in this order.
        assertArrayEquals(new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Asked once already, and the system shows no rationale: the restricted-settings guide opens.
        activity.findViewById(R.id.btnActivationAllowPerm).performClick();
        AlertDialog guide = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        // Earlier starts are cleared so the next started intent read is the one from the dialog.
        shadowOf(activity).clearNextStartedActivities();
        guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens on this app's own details page.
        assertEquals("package:com.lorvidex.notifier", settings.getDataString());

        // Only the two SMS permissions are granted, not POST_NOTIFICATIONS, yet the banner must
        // hide.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        // The callback is called directly because Robolectric does not deliver a permission result
        // by itself.
        activity.onRequestPermissionsResult(PermissionHelper.REQ_CODE_PERMISSIONS, new String[0], new int[0]);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("SMS Permission Allow ho gayi! ✅", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disconnectedListenerAsksForARebind() {
        Robolectric.buildService(PaymentNotificationListener.class).create().get().onListenerDisconnected();
        // A disconnected listener must ask the system to rebind exactly once.
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount());
    }
}
