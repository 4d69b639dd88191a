/*
 * Checks, requests and recovers the SMS runtime permissions. hasAllRequiredPermissions tests
 * RECEIVE_SMS and READ_SMS, and requestAppPermissions asks only for what is still missing, adding
 * POST_NOTIFICATIONS on API 33 and up. Before asking, requestAppPermissions records in
 * SharedPreferences that a request was made. handleSmartSmsPermission and onPermissionResult
 * combine that record with shouldShowRequestPermissionRationale to decide whether the system
 * dialog can still appear. When it cannot, they send the user to the app details screen through
 * showRestrictedSettingsGuide. Requests carry REQ_CODE_PERMISSIONS so an activity's result
 * callback can tell them apart and route them to onPermissionResult.
 */
package com.lorvidex.notifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    /**
     * Preferences file that, within this class, stores just the asked-once flag read by
     * handleSmartSmsPermission and written by requestAppPermissions.
     */
    private static final String PREF_PERMS = "PayVoxPerms";
    private static final String KEY_SMS_ASKED = "sms_asked_once";

    /**
     * Request code passed to requestPermissions; result handling has to compare against this same
     * value.
     */
    public static final int REQ_CODE_PERMISSIONS = 901;

    /**
     * POST_NOTIFICATIONS is not part of this check, so a denied notification permission still
     * yields true. Below API 23 permissions are granted at install time, so it returns true
     * without checking anything.
     */
    public static boolean hasAllRequiredPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(android.Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            if (context.checkSelfPermission(android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestAppPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only missing permissions are collected; if all are granted the list stays empty, and
            // no request is made and no flag is written.
            List<String> perms = new ArrayList<>();
            if (activity.checkSelfPermission(android.Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                perms.add(android.Manifest.permission.RECEIVE_SMS);
            }
            if (activity.checkSelfPermission(android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                perms.add(android.Manifest.permission.READ_SMS);
            }
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older versions it
            // is never added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    perms.add(android.Manifest.permission.POST_NOTIFICATIONS);
                }
            }
            if (!perms.isEmpty()) {
                SharedPreferences prefs = activity.getSharedPreferences(PREF_PERMS, Context.MODE_PRIVATE);
                // Written before the dialog appears so later calls can tell a first request from a
                // repeat; it is set even when the notification permission was the only one
                // missing.
                prefs.edit().putBoolean(KEY_SMS_ASKED, true).apply();
                activity.requestPermissions(perms.toArray(new String[0]), REQ_CODE_PERMISSIONS);
            }
        }
    }

    public static void handleSmartSmsPermission(Activity activity) {
        if (hasAllRequiredPermissions(activity)) {
            Toast.makeText(activity, "SMS Permission pehle se Allow hai!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SharedPreferences prefs = activity.getSharedPreferences(PREF_PERMS, Context.MODE_PRIVATE);
            boolean askedBefore = prefs.getBoolean(KEY_SMS_ASKED, false);
            // Rationale is checked for RECEIVE_SMS alone. It is false both before the first
            // request and after a permanent denial, which is why the asked-once flag is needed to
            // tell those two cases apart.
            boolean canShowRationale = activity.shouldShowRequestPermissionRationale(android.Manifest.permission.RECEIVE_SMS);

            // Asked before and the system no longer shows the dialog: guide the user to settings
            if (askedBefore && !canShowRationale) {
                showRestrictedSettingsGuide(activity);
                return;
            }
        }
        // Also reached below API 23, where requestAppPermissions does nothing.
        requestAppPermissions(activity);
    }

    /**
     * Once SMS access is still denied and rationale is false, the system will not show the dialog
     * again, so the settings guide is shown instead. When rationale is true nothing more happens
     * here, and a later request can still show the dialog.
     */
    public static void onPermissionResult(Activity activity) {
        if (hasAllRequiredPermissions(activity)) {
            Toast.makeText(activity, "SMS Permission Allow ho gayi! ✅", Toast.LENGTH_SHORT).show();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean canShowRationale = activity.shouldShowRequestPermissionRationale(android.Manifest.permission.RECEIVE_SMS);
                if (!canShowRationale) {
                    showRestrictedSettingsGuide(activity);
                }
            }
        }
    }

    public static void showRestrictedSettingsGuide(Activity activity) {
        String msg = "نئے موبائلز (Android 13+) میں سیکیورٹی کی وجہ سے SMS پرمیشن ایک بار سیٹنگ سے آن کرنی پڑتی ہے:\n\n" +
                "1️⃣ نیچے 'Open Settings' بٹن دبائیں۔\n" +
                "2️⃣ اوپر کونے میں 3 نقطے (⋮) دبا کر 'Allow restricted settings' پر کلک کریں۔\n" +
                "3️⃣ پھر Permissions → SMS → Allow کر دیں۔";

        // The dialog walks the user through three numbered steps. The negative button re-runs the
        // request, which shows a system dialog only if one is still allowed.
        new AlertDialog.Builder(activity)
                .setTitle("🔓 SMS پرمیشن آن کرنے کا آسان طریقہ")
                .setMessage(msg)
                .setPositiveButton("Open Settings (سیٹنگ کھولیں)", (d, w) -> openAppInfoSettings(activity))
                .setNegativeButton("Popup Dobara Try Karein", (d, w) -> requestAppPermissions(activity))
                .show();
    }

    public static void openAppInfoSettings(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI opens this app's own details page rather than the full settings
            // list.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
            Toast.makeText(activity, "Upar 3 dots (⋮) -> Allow restricted settings -> Permissions -> SMS Allow karein", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // If the details screen cannot be started, the general settings screen opens instead.
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }
}
