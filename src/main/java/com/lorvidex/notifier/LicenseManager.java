/*
 * Controls access to the app with a license kept in one SharedPreferences file. activateLicense
 * checks a key offline and, on success, stores the key, an expiry in epoch milliseconds and the
 * current clock reading. isLicenseActive and getRemainingDays later read those stored values. A
 * key holds a payload of device id and expiry, encoded as hex or URL-safe Base64, followed by a
 * truncated HMAC-SHA256 tag that must match one computed here. A background check downloads a JSON
 * list of blocked device ids: a match sets a blacklist flag and zeroes the expiry, and a later
 * non-match clears the flag.
 */
package com.lorvidex.notifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseManager {
    private static final String TAG = "LicenseManager";
    private static final String PREF_NAME = "RizzleLicensePrefs";
    private static final String KEY_EXPIRY = "license_expiry_time";
    private static final String KEY_LICENSE = "active_license_key";
    /**
     * Holds the latest wall-clock time accepted by isLicenseActive or written on activation; a
     * later reading far below it counts as the clock moving backwards.
     */
    private static final String KEY_LAST_SEEN = "last_clock_seen";

    // Secret salt used to sign license payloads
    public static final String SECRET_SALT = "YOUR_SECRET_SALT";

    /**
     * Carries the outcome of an activation attempt as a flag plus a readable message.
     */
    public static class ValidationResult {
        public final boolean success;
        public final String message;

        public ValidationResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    // Builds a "PV-XXXX-XXXX" id from the Android id
    public static String getDeviceId(Context context) {
        // ANDROID_ID may be null or empty. The code then falls back to Build.SERIAL, and then to a
        // fixed string.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) {
            androidId = Build.SERIAL != null ? Build.SERIAL : "UNKNOWN99";
        }
        // Example: "9f3a-b2" becomes "9F3AB2", is padded to "9F3AB200" and yields "PV-9F3A-B200".
        // Only the first eight cleaned characters count, so longer ids that share them map to the
        // same result.
        String clean = androidId.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        if (clean.length() < 8) {
            clean = (clean + "00000000").substring(0, 8);
        }
        return "PV-" + clean.substring(0, 4) + "-" + clean.substring(4, 8);
    }

    // Anti-tampering and timestamp comparison
    public static boolean isLicenseActive(Context context) {
        // Returns false when the device is flagged, or when the clock reads more than an hour
        // before the last seen time. Otherwise it records the current time and compares it with
        // the expiry.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        
        // Permanent Blacklist check
        if (prefs.getBoolean(KEY_BLACKLISTED, false)) {
            return false;
        }

        long expiryTime = prefs.getLong(KEY_EXPIRY, 0);
        long currentTime = System.currentTimeMillis();
        long lastSeenTime = prefs.getLong(KEY_LAST_SEEN, 0);

        // Security Check: Prevent setting phone clock back
        // Allowing a 1-hour safety buffer
        if (currentTime < (lastSeenTime - 3600000)) {
            Log.w(TAG, "Clock tampering detected!");
            return false;
        }

        // Update last seen to current
        prefs.edit().putLong(KEY_LAST_SEEN, currentTime).apply();
        // With no stored license, the expiry defaults to 0 and this returns false.
        return expiryTime > currentTime;
    }

    public static long getRemainingDays(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long expiryTime = prefs.getLong(KEY_EXPIRY, 0);
        long diff = expiryTime - System.currentTimeMillis();
        if (diff <= 0) return 0;
        // Integer division plus one counts any partial day as a whole one. For example, 1 ms left
        // gives 1, and exactly 86400000 ms gives 2.
        return (diff / (1000 * 60 * 60 * 24)) + 1;
    }

    // Activates key and decodes it offline
    public static ValidationResult activateLicense(Context context, String inputKey) {
        if (inputKey == null || inputKey.trim().isEmpty()) {
            return new ValidationResult(false, "License key cannot be empty.");
        }

        String key = inputKey.trim();
        String upperKey = key.toUpperCase(Locale.ROOT);

        // 0. Offline Master Keys
        if ("YOUR_MASTER_KEY_1".equalsIgnoreCase(upperKey) || 
            "YOUR_MASTER_KEY_2".equalsIgnoreCase(upperKey) ||
            "YOUR_MASTER_KEY_3".equalsIgnoreCase(upperKey)) {
            // The long literals keep the product in long, because 3650 days in milliseconds
            // exceeds the int range. Leap days are not counted.
            long masterExpiry = System.currentTimeMillis() + (365L * 10 * 24 * 60 * 60 * 1000L); //10 Years Lifetime
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putString(KEY_LICENSE, upperKey)
                    .putLong(KEY_EXPIRY, masterExpiry)
                    .putLong(KEY_LAST_SEEN, System.currentTimeMillis())
                    .putBoolean(KEY_BLACKLISTED, false)
                    .apply();
            return new ValidationResult(true, "👑 Master License Activated! (10 Years VIP Access)");
        }

        // 1. Basic check. Supports PV- and RJ-
        if (!(upperKey.startsWith("PV-") || upperKey.startsWith("RJ-"))) {
            return new ValidationResult(false, "Invalid format. Key must start with PV-");
        }

        // 2. Extract Payload
        int firstDash = key.indexOf('-');
        int lastDash = key.lastIndexOf('-');

        if (firstDash == -1 || lastDash == -1 || firstDash == lastDash) {
            return new ValidationResult(false, "Invalid key structure.");
        }

        String payloadHex = key.substring(firstDash + 1, lastDash).trim();
        String signature = key.substring(lastDash + 1).trim().toUpperCase(Locale.ROOT);

        try {
            byte[] decodedBytes = null;
            // ✅ Check for valid hex pattern (must be hex chars only and even length)
            if (payloadHex.matches("^[0-9A-Fa-f]+$") && payloadHex.length() % 2 == 0) {
                int len = payloadHex.length();
                byte[] data = new byte[len / 2];
                for (int i = 0; i < len; i += 2) {
                    // Each pair of hex digits becomes one byte, with the high digit shifted left
                    // by 4. For example, "7C" gives 7*16+12 = 124, which is '|'.
                    data[i / 2] = (byte) ((Character.digit(payloadHex.charAt(i), 16) << 4)
                            + Character.digit(payloadHex.charAt(i + 1), 16));
                }
                String decodedStr = new String(data, StandardCharsets.UTF_8);
                if (decodedStr.contains("|")) {
                    decodedBytes = data;
                }
            }

            // Fallback to Base64 decode
            if (decodedBytes == null) {
                // Maps the URL-safe alphabet back to the standard one and restores padding. A
                // length mod 4 of 2 needs "==" and of 3 needs "=". A remainder of 1 is left as is,
                // and a failing decode throws into the catch below.
                String base64 = payloadHex.replace("-", "+").replace("_", "/");
                int modulo = base64.length() % 4;
                if (modulo == 2) {
                    base64 += "==";
                } else if (modulo == 3) {
                    base64 += "=";
                }
                decodedBytes = Base64.decode(base64, Base64.DEFAULT);
            }

            String payloadStr = new String(decodedBytes, StandardCharsets.UTF_8);
            // The payload must be exactly "deviceId|expiryMillis". split drops trailing empty
            // strings, so "X|" gives one part and is rejected.
            String[] parts = payloadStr.split("\\|");
            if (parts.length != 2) {
                return new ValidationResult(false, "Corrupt license data.");
            }

            String licenseDeviceId = parts[0].trim();
            // A non-numeric expiry throws NumberFormatException, which the catch turns into a
            // failure message.
            long licenseExpiryTime = Long.parseLong(parts[1].trim());

            // 3. Verify Device ID match (Ignore all dashes)
            String thisDeviceId = getDeviceId(context).replace("-", "").trim();
            String cleanLicenseDeviceId = licenseDeviceId.replace("-", "").trim();
            
            if (!thisDeviceId.equalsIgnoreCase(cleanLicenseDeviceId)) {
                return new ValidationResult(false, "This license is registered for a different device! (Key Device: " + licenseDeviceId + ", Your Phone: " + getDeviceId(context) + ")");
            }

            // 4. Verify Signature locally
            String calculatedSignature = computeHmac(payloadStr, SECRET_SALT);
            if (!calculatedSignature.equalsIgnoreCase(signature)) {
                return new ValidationResult(false, "Invalid cryptographic signature! Counterfeit key.");
            }

            // 5. Expiry check
            if (licenseExpiryTime <= System.currentTimeMillis()) {
                return new ValidationResult(false, "This license key has already expired!");
            }

            // 6. Success
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Also clears the blacklist flag, so isLicenseActive can pass again until a later
            // blacklist check sets it.
            prefs.edit()
                    .putString(KEY_LICENSE, key)
                    .putLong(KEY_EXPIRY, licenseExpiryTime)
                    .putLong(KEY_LAST_SEEN, System.currentTimeMillis())
                    .putBoolean(KEY_BLACKLISTED, false)
                    .apply();

            return new ValidationResult(true, "License Activated Successfully! Welcome.");

        } catch (Exception e) {
            Log.e(TAG, "Activation failed: " + e.getMessage());
            return new ValidationResult(false, "Failed to verify key: " + e.getMessage());
        }
    }

    /**
     * Computes HMAC-SHA256 over the UTF-8 data, keyed by the UTF-8 secret. The 32-byte result
     * becomes 64 hex digits, and only the first 16 (eight bytes) are kept, in upper case.
     */
    private static String computeHmac(String data, String secretKey) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        mac.init(secretKeySpec);
        byte[] raw = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : raw) {
            // For a Byte argument, %x prints the unsigned value, so (byte) -1 becomes "ff" and
            // every byte gives exactly two digits.
            hex.append(String.format("%02x", b));
        }
        return hex.toString().substring(0, 16).toUpperCase(Locale.ROOT);
    }

    // Remote device blacklist
    public static final String BLACKLIST_URL = "https://licensing.example/api/blacklist.php";
    private static final String KEY_BLACKLISTED = "is_device_blacklisted";
    private static final String KEY_LAST_BLACKLIST_CHECK = "last_blacklist_check";

    /**
     * Reads only the cached flag and makes no network call.
     */
    public static boolean isDeviceBlacklisted(Context ctx) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_BLACKLISTED, false);
    }

    public static void checkBlacklistAsync(Context ctx) {
        checkBlacklistAsync(ctx, null);
    }

    public static void checkBlacklistThrottled(Context ctx) {
        long lastCheck = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getLong(KEY_LAST_BLACKLIST_CHECK, 0);
        // Runs a check only when the last recorded one is more than three minutes (180000 ms) old.
        // That time is stored only after an HTTP 200, so failed requests are retried on the next
        // call.
        if (System.currentTimeMillis() - lastCheck > 3 * 60 * 1000L) {
            checkBlacklistAsync(ctx, null);
        }
    }

    public static void checkBlacklistAsync(Context ctx, Runnable onBlockedCallback) {
        // Runs the network call off the calling thread. Every exception is swallowed, leaving the
        // stored flag and expiry unchanged.
        new Thread(() -> {
            try {
                URL url = new URL(BLACKLIST_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                // Any status other than 200 leaves all stored values untouched.
                if (conn.getResponseCode() == 200) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) sb.append(line);
                    r.close();
                    
                    SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    // Recorded before parsing, so a 200 reply with bad JSON still resets the
                    // throttle.
                    prefs.edit().putLong(KEY_LAST_BLACKLIST_CHECK, System.currentTimeMillis()).apply();

                    JSONObject json = new JSONObject(sb.toString());
                    // optJSONArray returns null when the key is missing, which counts as not
                    // blocked and clears any earlier flag.
                    JSONArray blocked = json.optJSONArray("blocked_devices");
                    boolean isBlockedNow = false;
                    if (blocked != null) {
                        String myDev = getDeviceId(ctx).replace("-", "");
                        for (int i = 0; i < blocked.length(); i++) {
                            String bDev = blocked.getString(i).replace("-", "");
                            if (myDev.equalsIgnoreCase(bDev)) {
                                isBlockedNow = true;
                                break;
                            }
                        }
                    }

                    if (isBlockedNow) {
                        // The expiry is zeroed as well, so even after the flag clears, the license
                        // stays inactive until a key is activated again.
                        prefs.edit().putBoolean(KEY_BLACKLISTED, true).putLong(KEY_EXPIRY, 0).apply();
                        Log.w(TAG, "Device permanently blacklisted by licensing.example!");
                        // The callback runs on this background thread, not the caller's.
                        if (onBlockedCallback != null) onBlockedCallback.run();
                    } else {
                        if (prefs.getBoolean(KEY_BLACKLISTED, false)) {
                            prefs.edit().putBoolean(KEY_BLACKLISTED, false).apply();
                        }
                    }
                }
                conn.disconnect();
            } catch (Exception ignored) {}
        }).start();
    }
}
