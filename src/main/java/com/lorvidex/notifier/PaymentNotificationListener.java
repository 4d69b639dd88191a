/*
 * Listens for posted status-bar notifications and turns those from recognised bank and wallet apps
 * into payment events. Each notification runs through a chain of early returns: the licence check,
 * a package-name exclusion list, the package-to-sender mapping in detectBankAppPackage, a keyword
 * skip list, and PaymentProcessor.detectTransactionType. Only a notification that passes every
 * check reaches PaymentProcessor.processIncomingText, together with the mapped sender key, the
 * body text and the source tag "notif". The connection callbacks only log, and on disconnect they
 * ask the system to rebind.
 */
package com.lorvidex.notifier;

import android.app.Notification;
import android.content.ComponentName;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class PaymentNotificationListener extends NotificationListenerService {
    private static final String TAG = "PaymentNotification";

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.d(TAG, "PayVox PaymentNotificationListener CONNECTED successfully!");
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Log.w(TAG, "PayVox PaymentNotificationListener DISCONNECTED! Attempting rebind...");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // requestRebind exists only from API 24, hence the version guard; any exception it
                // throws is swallowed so that the disconnect callback itself cannot fail.
                requestRebind(new ComponentName(this, PaymentNotificationListener.class));
            } catch (Exception e) {}
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Every later step reads the Notification, so a missing one ends handling.
        if (sbn == null || sbn.getNotification() == null) return;

        // 🔹 DIGITAL LICENSE THROTTLE CHECK
        LicenseManager.checkBlacklistThrottled(this);
        // The throttled blacklist check runs before the licence test; when the licence is not
        // active the notification is dropped before any of its text is read.
        if (!LicenseManager.isLicenseActive(this)) return;

        // Lower-casing makes the substring tests case-insensitive; a null package becomes "",
        // which the exclusion check rejects along with any package whose name contains one of the
        // messaging, dialer or system UI substrings.
        String pkgName = sbn.getPackageName() != null ? sbn.getPackageName().toLowerCase() : "";

        // 🔹 EXCLUDE SMS & SYSTEM APPS
        if (pkgName.isEmpty() ||
            pkgName.contains("messaging") ||
            pkgName.contains("mms") ||
            pkgName.contains("sms") ||
            pkgName.contains("whatsapp") ||
            pkgName.contains("telegram") ||
            pkgName.contains("dialer") ||
            pkgName.contains("systemui")) {
            return;
        }

        // 🔹 MAPPING REGISTRY OF REGISTERED BANK / WALLET APPS
        String senderContext = detectBankAppPackage(pkgName);
        // A null key means the package matched no registered app, so only mapped bank and wallet
        // apps go further.
        if (senderContext == null) return;

        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;
        // extras holds the title and text fields; without it there is nothing to parse.
        if (extras == null) return;

        CharSequence titleSeq = extras.getCharSequence(Notification.EXTRA_TITLE);
        String title = titleSeq != null ? titleSeq.toString() : "";
        CharSequence textSeq = extras.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence bigTextSeq = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);

        String longText = "";
        // The big text wins when it is non-empty; plain text is the fallback, and longText stays
        // "" if both are absent.
        if (bigTextSeq != null && bigTextSeq.length() > 0) longText = bigTextSeq.toString();
        else if (textSeq != null) longText = textSeq.toString();

        // body is what gets processed: the trimmed longText, or the trimmed title when longText is
        // blank. Example: a title of "Payment received" with no text fields gives body "Payment
        // received".
        String body = (longText != null && !longText.trim().isEmpty()) ? longText.trim()
                : (title != null ? title.trim() : "");

        // Combine title and body for maximum parsing coverage
        String fullText = (title != null ? title : "") + " " + (longText != null ? longText : "");
        // fullText is used only for the keyword and type checks; trimming removes the joining
        // space when either part is empty, so a notification with neither title nor text yields ""
        // and returns below.
        fullText = fullText.trim();

        if (fullText.isEmpty()) return;

        // Skip common non-financial notifications like OTPs or status checks inside banking apps
        String lowerText = fullText.toLowerCase();
        // Matching is by substring on the lower-cased text, so any occurrence, even inside a
        // longer word, drops the notification.
        if (lowerText.contains("otp") || lowerText.contains("login") || 
            lowerText.contains("verification code") || lowerText.contains("balance inquiry") ||
            lowerText.contains("password") || lowerText.contains("downloading")) {
            return;
        }

        // 🔹 FILTER: Only pass notifications recognised as financial transactions
        String txType = PaymentProcessor.detectTransactionType(fullText);
        // A null type means the text was not recognised as a transaction; such notifications are
        // logged and dropped.
        if (txType == null) {
            Log.d(TAG, "Ignoring non-financial app notification from " + pkgName + ": " + fullText);
            return;
        }

        Log.d(TAG, "Valid bank/wallet app (" + txType + ") notification from " + senderContext + " (" + pkgName + "): " + body);
        // body, not fullText, is handed on, so when text fields exist the title serves only for
        // filtering.
        PaymentProcessor.processIncomingText(this, senderContext, body, "notif");
    }

    /**
     * Maps a lower-cased package name to a sender key using substring tests in a fixed order. The
     * first match wins, so a package containing two registered substrings gets the key of
     * whichever test comes first. Keys are short numeric strings or lowercase words, and null
     * means the app is unregistered.
     */
    private static String detectBankAppPackage(String pkg) {
        // Wallets
        if (pkg.contains("mobilink") || pkg.contains("lorvidex")) return "8558";
        if (pkg.contains("telenor") || pkg.contains("easypaisa")) return "3737";
        
        // Mainstream Banks
        if (pkg.contains("meezan")) return "8079";
        if (pkg.contains("alfalah")) return "2252";
        if (pkg.contains("alhabib") || pkg.contains("bahl")) return "alhabib";
        if (pkg.contains("hbl")) return "4250";
        if (pkg.contains("ubl")) return "8257";
        if (pkg.contains("mcb")) return "4722";
        if (pkg.contains("nbp")) return "nbp";
        if (pkg.contains("allied") || pkg.contains("abl")) return "allied";
        if (pkg.contains("faysal") || pkg.contains("fbl")) return "faysal";
        if (pkg.contains("askari") || pkg.contains("akbl")) return "askari";
        if (pkg.contains("bop")) return "bop";
        if (pkg.contains("jsbank") || pkg.contains("zindigi")) return "jsbank";
        if (pkg.contains("soneri")) return "soneri";

        // Digital / New Gen
        if (pkg.contains("sadapay")) return "sadapay";
        if (pkg.contains("nayapay")) return "nayapay";
        if (pkg.contains("bankislami")) return "bankislami";
        if (pkg.contains("albaraka")) return "albaraka";
        if (pkg.contains("dib") || pkg.contains("dubaiislamic")) return "dib";
        if (pkg.contains("scb") || pkg.contains("standardchartered")) return "scb";

        return null; // Unregistered app notification, ignored
    }
}
