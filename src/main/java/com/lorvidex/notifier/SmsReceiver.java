/*
 * Filters incoming SMS broadcasts and passes the ones that look like payments to PaymentProcessor.
 * Each broadcast is first gated on LicenseManager. Its PDUs are then decoded and joined into one
 * body, tagged with the first sender address found. A message passes if its sender contains one of
 * a list of substrings, or if its body pairs a currency word with a transaction word. Passing
 * messages are processed on a new thread while goAsync keeps the broadcast alive, and VoiceEngine
 * is created beforehand so its TTS setup is already under way.
 */
package com.lorvidex.notifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

public class SmsReceiver extends BroadcastReceiver {
    private static final String TAG = "SmsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }

        LicenseManager.checkBlacklistThrottled(context);
        // Unlicensed devices stop here, before any PDU is decoded.
        if (!LicenseManager.isLicenseActive(context)) {
            Log.d(TAG, "License inactive or blacklisted, ignoring SMS.");
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) return;

        // A multipart message arrives as several PDUs in the "pdus" extra; each is decoded and its
        // body appended in order.
        Object[] pdus = (Object[]) bundle.get("pdus");
        if (pdus == null) return;

        String format = bundle.getString("format");
        StringBuilder fullMsg = new StringBuilder();
        String sender = "";

        for (Object pdu : pdus) {
            SmsMessage smsMsg;
            // The format-aware overload exists from API 23 and is used when the broadcast names a
            // format; otherwise the single-argument form decodes the PDU.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && format != null) {
                smsMsg = SmsMessage.createFromPdu((byte[]) pdu, format);
            } else {
                smsMsg = SmsMessage.createFromPdu((byte[]) pdu);
            }
            if (smsMsg != null) {
                // The sender comes from the first PDU that yields a non-empty address, and later
                // parts do not overwrite it.
                if (sender == null || sender.isEmpty()) {
                    sender = smsMsg.getDisplayOriginatingAddress();
                }
                String body = smsMsg.getMessageBody();
                if (body != null) {
                    fullMsg.append(body);
                }
            }
        }

        // sender starts as an empty string, so this returns only when the last address lookup gave
        // null. An empty sender continues and can then match only through the body keywords.
        if (sender == null) return;

        final String finalSender = sender.trim();
        final String finalMsg = fullMsg.toString().trim();

        // --- LAYER 1: WHITELIST OF FINANCIAL SENDERS ---
        String s = finalSender.toLowerCase();
        // Both strings are lower-cased so every substring test below ignores case.
        String m = finalMsg.toLowerCase();

        // These are plain substring tests, so any sender with a listed digit run or word anywhere
        // in it matches; for example, any sender containing "bank" passes.
        boolean isFinancialSender = s.contains("8558") || s.contains("3737") ||
                s.contains("8079") || s.contains("8078") || s.contains("9060") || s.contains("8222") ||
                s.contains("2252") || s.contains("4250") ||
                s.contains("8257") || s.contains("4722") || s.contains("2257") ||
                s.contains("9225") || s.contains("8122") || s.contains("8489") || s.contains("8899") ||
                s.contains("9922") ||
                s.contains("8080") ||
                s.contains("2242") || s.contains("9222") ||
                s.contains("8282") ||
                s.contains("7227") ||
                s.contains("jazz") || s.contains("easy") || s.contains("meezan") || s.contains("mbl") || 
                s.contains("alfalah") || s.contains("bafl") || s.contains("hbl") || s.contains("ubl") || 
                s.contains("mcb") || s.contains("allied") || s.contains("abl") || s.contains("faysal") || 
                s.contains("fbl") || s.contains("askari") || s.contains("bop") || s.contains("js") || 
                s.contains("soneri") || s.contains("sada") || s.contains("naya") || s.contains("bank") || 
                s.contains("nbp") || s.contains("alhabib") || s.contains("bahl") || s.contains("raast");

        // --- LAYER 2: MONETARY KEYWORDS ---
        boolean hasFinancialContent = (m.contains("rs") || m.contains("pkr") || m.contains("rupee")) &&
                (m.contains("received") || m.contains("recieved") || m.contains("credited") || m.contains("credit") ||
                 m.contains("sent") || m.contains("debited") || m.contains("debit") || m.contains("transferred") || m.contains("transfer") ||
                 m.contains("paid") || m.contains("payment") || m.contains("qr payment") || m.contains("deposited") || m.contains("deposit") ||
                 m.contains("withdrawn") || m.contains("withdrawal") || m.contains("raast") || m.contains("ibft"));

        // If it is neither from a financial sender nor matches the financial keywords, discard it.
        if (!isFinancialSender && !hasFinancialContent) {
            // Either layer alone is enough to keep a message. For example, a body "Rs 500
            // received" passes from any sender because "rs" and "received" both match.
            Log.d(TAG, "Ignoring non-financial SMS from: " + finalSender);
            return;
        }

        // Only the body length is logged, not its text.
        Log.d(TAG, "Financial SMS received from: " + finalSender + " | Body length: " + finalMsg.length());

        // The application context outlives the receiver's context, which is only valid during
        // onReceive, so it is the one handed to the background thread.
        final Context appContext = context.getApplicationContext();
        // Called for its side effect: it creates the singleton so TTS initialisation starts before
        // PaymentProcessor runs.
        VoiceEngine.getInstance(appContext);

        // goAsync lets onReceive return while the thread works; the broadcast stays pending until
        // finish is called.
        final PendingResult pendingResult = goAsync();

        new Thread(() -> {
            try {
                // Runs off the main thread on the trimmed sender and body captured above.
                PaymentProcessor.processIncomingText(appContext, finalSender, finalMsg, "sms");
                // Keeps the broadcast pending another 1.2 s after processing returns.
                Thread.sleep(1200);
            } catch (InterruptedException e) {
                // ignore
            } finally {
                // In finally so the broadcast is released even when processing throws.
                pendingResult.finish();
            }
        }).start();
    }
}
