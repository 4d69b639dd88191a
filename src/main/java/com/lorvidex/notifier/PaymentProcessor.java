/*
 * Turns the text of an incoming payment alert, from an SMS or an app notification, into one
 * recorded transaction that is also spoken aloud. processIncomingText drops security and fee
 * notices. It then works out the channel, the direction, the amount and a transaction ID with the
 * public detect and extract helpers. It runs three duplicate checks against two shared static LRU
 * caches before it speaks the payment through VoiceEngine, stores it through DatabaseHelper and
 * broadcasts a refresh intent. Both caches are read and written only inside the class-level lock
 * of the synchronized overload, so a check and its matching put cannot interleave across callers.
 */
package com.lorvidex.notifier;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.LruCache;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentProcessor {
    private static final String TAG = "PaymentProcessor";
    
    // LRU Cache remembering the last 150 parsed alerts in memory to prevent duplicates
    // (e.g. when both Notification Listener and SMS Receiver capture the same message)
    private static final LruCache<String, Long> processedAlertsCache = new LruCache<>(150);

    // Cross-source cache keyed by Bank Channel, Transaction Type, and exact Amount.
    // Suppresses duplicate alerts for the same event across different sources (e.g. SMS followed by App Notification),
    // while permitting sequential SMS payments with different explicit TIDs.
    private static final LruCache<String, AlertFingerprint> recentAmountCache = new LruCache<>(150);

    /**
     * Snapshot of the last alert stored under an amount key, compared with a newer alert of the
     * same amount to decide whether both are real separate payments.
     */
    private static class AlertFingerprint {
        final String source;
        final String trxId;
        /**
         * True only when the ID was read from the message text, not built by the TX- content-hash
         * fallback.
         */
        final boolean hasExplicitTid;
        final boolean isMerchantOrQr;
        /**
         * Wall-clock milliseconds at record time, compared against DEDUP_WINDOW_MS by the next
         * alert with the same amount key.
         */
        final long timestamp;

        AlertFingerprint(String source, String trxId, boolean hasExplicitTid, boolean isMerchantOrQr, long timestamp) {
            this.source = source;
            this.trxId = trxId;
            this.hasExplicitTid = hasExplicitTid;
            this.isMerchantOrQr = isMerchantOrQr;
            this.timestamp = timestamp;
        }
    }

    // Window to suppress duplicate alerts from multiple alert types (SMS, App Notification) for the same event
    private static final long DEDUP_WINDOW_MS = 45000; // 45 seconds
    // Window to allow multiple sequential transactions of identical amount to the same shop if they have different TIDs
    private static final long MULTI_ALERT_WINDOW_MS = 45000; // 45 seconds

    /**
     * Convenience entry point that tags the alert with the source "sms".
     */
    public static void processIncomingText(Context context, String sender, String message) {
        processIncomingText(context, sender, message, "sms");
    }

    /**
     * The class lock makes each run through the three cache checks and their puts atomic, which
     * matters when an SMS and an app notification for the same payment arrive together on
     * different threads. The order of steps is filter, classify, extract, deduplicate, then speak,
     * store and broadcast.
     */
    public static synchronized void processIncomingText(Context context, String sender, String message, String source) {
        // A blank source becomes "sms", so such alerts can take part in the SMS-only bypass of the
        // amount check.
        if (source == null || source.trim().isEmpty()) source = "sms";
        if (message == null || message.trim().isEmpty()) return;
        
        String lowerMsg = message.toLowerCase();
        
        // 1. Security & OTP Filter
        if (lowerMsg.contains("otp") || lowerMsg.contains("verification code") || lowerMsg.contains("login to your") || 
            lowerMsg.contains("mpin will be locked") || lowerMsg.contains("reset mpin") || lowerMsg.contains("password")) {
            // The filter matches substrings of the lowercased text, so any alert whose text
            // contains "password" is dropped even if it also reports money.
            Log.d(TAG, "Ignored system/security non-financial alert.");
            return;
        }
        
        // A fee notice is dropped when it mentions "mdr cashback", or when it is a merchant
        // "received" notice with a cashback of Rs 0.x that does not come via Raast.
        if (lowerMsg.contains("mdr cashback") || 
            (lowerMsg.startsWith("dear merchant, you have received") && lowerMsg.contains("cashback of rs 0.") && !lowerMsg.contains("via raast"))) {
            Log.d(TAG, "Ignored MDR cashback fee notice: " + message);
            return;
        }
        
        // detectChannel never returns null in its shown paths, so the fallback to "bank" here is
        // only a guard.
        String channel = detectChannel(sender, message);
        if (channel == null) channel = "bank";
        
        // A null type means no inflow or outflow wording was found, and only such messages stop
        // here.
        String type = detectTransactionType(message);
        if (type == null) {
            Log.d(TAG, "Message neither explicit inflow nor outflow. Ignoring: " + message);
            return;
        }

        // Cross-bank routing: use the mentioned bank if an inflow was detected as generic "bank"
        boolean isOutflow = "outflow".equalsIgnoreCase(type);
        String targetBank = detectMentionedBank(message);
        // Only inflows move from the generic "bank" channel to a bank named in the text. An
        // outflow keeps its channel and uses targetBank later only to name the receiver.
        if (!isOutflow && "bank".equalsIgnoreCase(channel) && targetBank != null) {
            channel = targetBank; // Resolve specific inflow bank channel for grouping
        }

        // Amounts of zero or less, which is extractAmount's "not found" value, end processing
        // before any cache is touched.
        double amount = extractAmount(message);
        if (amount <= 0) {
            Log.w(TAG, "Could not extract valid amount from: " + message);
            return;
        }

        String trxId = extractTrxId(message, channel, amount);

        // Detect whether the alert carries a real TID and whether it is a Merchant / QR payment
        boolean hasExplicitTid = trxId != null && !trxId.isEmpty() && !trxId.startsWith("TX-");
        // Merchant or QR alerts are never allowed through the same-amount bypass below, because
        // these phrases set this flag.
        boolean isMerchantOrQr = lowerMsg.contains("dear merchant") || lowerMsg.contains("merchant payment") || 
                lowerMsg.contains("till id") || lowerMsg.contains("qr payment") || lowerMsg.contains("business account");
        
        // Collapsing whitespace and lowercasing makes two copies that differ only in spacing or
        // case hash the same.
        String normMessage = message.replaceAll("\\s+", " ").trim().toLowerCase();
        String contentHash = Integer.toHexString(normMessage.hashCode());
        long now = System.currentTimeMillis();
        // Locale.US keeps the decimal point fixed in the key. 1250.5 becomes "1250.50", so 1250.5
        // and 1250.50 share a key.
        String amountKey = String.format(Locale.US, "%.2f", amount);

        // 1. Transaction ID (TID) Dedup check: drops repeated TIDs within the window,
        // even if sent by different sources (SMS and App Notification).
        if (hasExplicitTid) {
            // The type is part of the key, so an inflow and an outflow that carry the same TID are
            // tracked apart.
            String tidKey = channel + "_" + type + "_tid_" + trxId;
            Long lastSeenTid = processedAlertsCache.get(tidKey);
            // An entry older than 45 seconds is treated as a new payment, and the put below then
            // refreshes its time.
            if (lastSeenTid != null && (now - lastSeenTid < DEDUP_WINDOW_MS)) { // 45 second deduplication window for identical TIDs
                Log.d(TAG, "Duplicate TID detected (" + tidKey + "). Dropping duplicate alert.");
                return;
            }
            // The TID is recorded before the amount and content checks, so it is marked as seen
            // even when a later check drops this alert.
            processedAlertsCache.put(tidKey, now);
        }

        // 2. Alert Flood Dedup check (keyed by amount only regardless of source):
        String dedupAmountKey = channel + "_" + type + "_" + amountKey;
        // Unlike the TID check, this check works for alerts without a real ID, because any two
        // alerts with the same channel, type and amount collide.
        AlertFingerprint lastAlert = recentAmountCache.get(dedupAmountKey);
        
        // For example, two SMS alerts of 500, not from merchants, with TIDs "A1" and "B2" within
        // 45 seconds are both kept. If the second came as a notification, or either lacked a real
        // TID, it would be suppressed.
        if (lastAlert != null && (now - lastAlert.timestamp < DEDUP_WINDOW_MS)) {
            // Suppress repeated alerts of the same amount.
            // Bypass suppression only if both are non-merchant SMS and contain different, explicit TIDs.
            boolean bothHaveDifferentRealTids = "sms".equals(source) && "sms".equals(lastAlert.source) 
                    && !isMerchantOrQr && !lastAlert.isMerchantOrQr
                    && hasExplicitTid && lastAlert.hasExplicitTid && !trxId.equalsIgnoreCase(lastAlert.trxId);
            
            // trxId cannot be null in the bypass expression, because hasExplicitTid is only true
            // for a non-null ID.
            if (!bothHaveDifferentRealTids) {
                Log.d(TAG, "Duplicate/Merchant/Cross-source alert suppressed (" + source + " after " + lastAlert.source + " for " + dedupAmountKey + ").");
                return;
            }
        }
        
        // Log this alert for amount deduplications
        recentAmountCache.put(dedupAmountKey, new AlertFingerprint(source, trxId, hasExplicitTid, isMerchantOrQr, now));

        // 3. Last fallback: Dedup identical content hash (handles completely identical multi-alerts sent over the same source or arriving in rapid bulk)
        String contentDedupKey = channel + "_" + type + "_" + contentHash;
        // The amount fingerprint was already replaced above, so an alert dropped here still
        // restarts the 45-second amount window.
        Long lastSeenContent = processedAlertsCache.get(contentDedupKey);
        // This check uses a shorter fixed 10-second window, meant for identical texts in a burst,
        // not for cross-source echoes.
        if (lastSeenContent != null && (now - lastSeenContent < 10000)) { // 10s window
            Log.d(TAG, "Duplicate content hash detected (" + contentDedupKey + "). Dropping duplicate.");
            return;
        }
        processedAlertsCache.put(contentDedupKey, now);

        // An empty result, meaning no phone number or name was parsed, leads to the generic labels
        // below.
        String counterparty = extractCounterparty(message, isOutflow);
        if (counterparty.isEmpty()) {
            // An unnamed inflow payer becomes the channel's voice name followed by " Customer".
            counterparty = isOutflow ? "Recipient" : VoiceEngine.getChannelVoiceName(channel) + " Customer";
        }

        String channelVoice = VoiceEngine.getChannelVoiceName(channel);
        String purpose = "";

        // The shop is always one side of the pair: the sender of an outflow and the receiver of an
        // inflow.
        String whoSent = isOutflow ? "Shop" : counterparty;
        String whoReceived = isOutflow ? counterparty : "Shop";

        if (isOutflow) {
            // Include the specific target account info if detected
            if (targetBank != null && !"bank".equalsIgnoreCase(targetBank)) {
                String targetBankName = VoiceEngine.getChannelVoiceName(targetBank);
                // With a parsed counterparty the receiver reads "<bank voice name> -
                // <counterparty>". When only the "Recipient" fallback exists, just the bank's
                // voice name is used.
                whoReceived = targetBankName + (!counterparty.equalsIgnoreCase("Recipient") ? " - " + counterparty : "");
                purpose = "Sent to " + targetBankName;
            } else {
                purpose = channelVoice + " Outflow / Sent";
            }
        } else {
            purpose = channelVoice + " Payment Received";
        }

        // --- 4. SPEAK AUDIO ---
        if ("inflow".equalsIgnoreCase(type)) {
            // By this point type can only be "inflow" or "outflow", so exactly one of these
            // branches speaks. Speech happens before the database write and does not depend on its
            // result.
            VoiceEngine.getInstance(context).speakPayment(channel, amount);
        } else if ("outflow".equalsIgnoreCase(type)) {
            VoiceEngine.getInstance(context).speakOutflow(channel, amount);
        }

        // --- 5. INSERT INTO DATABASE & NOTIFY SHOP ---
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // The insert result only controls the log line. The refresh broadcast below is sent
        // whether or not a row was written.
        boolean success = db.insertTransaction(trxId, amount, type, channel, whoSent, whoReceived, purpose);
        if (success) {
            Log.d(TAG, "Recorded " + type + " of Rs. " + amount + " on " + channel + " (TID: " + trxId + ")");
        }

        // Broadcast khata refresh
        Intent refreshIntent = new Intent("com.rizzleshop.ACTION_REFRESH_KHATA");
        context.sendBroadcast(refreshIntent);
    }

    /**
     * Classifies text as "inflow", "outflow" or null by collecting keyword evidence for each side
     * and breaking ties in a fixed priority order. Matching is on the lowercased text.
     */
    public static String detectTransactionType(String message) {
        if (message == null) return null;
        String lower = message.toLowerCase().trim();

        // The "cr" pattern needs a word boundary and a following "rs" or "pkr", so "Cr. Rs 500"
        // counts but a word that merely contains "cr" does not. "will be credited" is kept out of
        // the inflow side and counted as an outflow instead.
        boolean hasInflowKeyword = lower.contains("received") || lower.contains("recieved") 
                || lower.contains("incoming payment") || lower.contains("has sent you") || lower.contains("sent you") || lower.contains("sent to you")
                || lower.contains("transferred to your account") || lower.contains("transferred to your") || lower.contains("transferred to you")
                || lower.contains("deposited") || lower.contains("deposit of") || lower.contains("credit alert")
                || Pattern.compile("\\bcr\\.?\\s*(?:rs|pkr)", Pattern.CASE_INSENSITIVE).matcher(lower).find()
                || (lower.contains("qr payment") && !lower.contains("paid to"))
                || (lower.contains("credited") && !lower.contains("will be credited"));

        // "transferred to" counts as outflow only when "transferred to you" is absent, which keeps
        // incoming "transferred to you/your" phrasing on the inflow side.
        boolean hasOutflowKeyword = lower.contains("debited") || lower.contains("debit of") || lower.contains("debit alert")
                || Pattern.compile("\\bdr\\.?\\s*(?:rs|pkr)", Pattern.CASE_INSENSITIVE).matcher(lower).find()
                || lower.contains("cash withdrawal") || lower.contains("withdrawn") || lower.contains("will be credited")
                || lower.contains("paid to") || lower.contains("paid bill") || lower.contains("bill payment")
                || lower.contains("mobile load") || lower.contains("purchase at") || lower.contains("payment to")
                || lower.contains("you have sent") || lower.contains("you sent") || lower.contains("has been sent")
                || lower.contains("is sent") || lower.contains("sent successfully") || lower.contains("transferred from your")
                || (lower.contains("transferred to") && !lower.contains("transferred to you")) || lower.contains("fund transfer to") || lower.contains("transfer to");

        // Matches a send, transfer or pay verb followed anywhere later by the word "to". It is
        // ignored when the text says "sent to you" or "transferred to you" / "to your".
        boolean sentToPattern = Pattern.compile("\\b(?:sent|send|transferred|transfer|paid)\\b.*\\bto\\b", Pattern.CASE_INSENSITIVE).matcher(lower).find();
        if (sentToPattern && !lower.contains("sent to you") && !lower.contains("transferred to you") && !lower.contains("transferred to your")) {
            hasOutflowKeyword = true;
        }

        // For "Rs 500 received from a friend, paid to the store", both sides match. None of the
        // first phrases is present, sentToPattern is true but "received" blocks the second rule,
        // and the third rule returns "inflow".
        if (hasOutflowKeyword && hasInflowKeyword) {
            // Priority resolution
            if (lower.contains("will be credited") || lower.contains("debited") || lower.contains("you have sent") || lower.contains("you sent")) {
                return "outflow";
            }
            // A conflicting message with no received wording that contains none of the first
            // rule's phrases is treated as outflow when it has a verb-then-"to" shape.
            if (sentToPattern && !lower.contains("received") && !lower.contains("recieved")) {
                return "outflow";
            }
            // When both sides match and no rule above settles it, the text has no "received"
            // wording and falls through to outflow.
            if (lower.contains("received") || lower.contains("recieved")) {
                return "inflow";
            }
        }
        // Outflow is tested first, so any message with outflow evidence alone, or an unresolved
        // conflict, is an outflow.
        if (hasOutflowKeyword) return "outflow";
        if (hasInflowKeyword) return "inflow";
        return null;
    }

    /**
     * Picks a channel key by first checking the sender against fixed codes and names in a fixed
     * order, then phrases for the user's own account in the message, then wallet names that are
     * not merely the counterparty. It falls back to "bank". The first match wins, so the order of
     * the checks decides overlaps.
     */
    public static String detectChannel(String sender, String message) {
        String s = sender != null ? sender.toLowerCase().trim() : "";
        String m = message != null ? message.toLowerCase().trim() : "";

        // 1. MFS Service Codes (AD Codes) / sender names
        if (s.contains("8558") || s.contains("lorvidex") || s.contains("mobilink") || s.startsWith("jc")) return "lorvidex";
        if (s.contains("3737") || s.contains("easypaisa") || s.contains("telenor") || s.startsWith("ep")) return "easypaisa";

        // 2. Bank AD Code / Sender String Matches
        if (s.contains("8079") || s.contains("8078") || s.contains("9060") || s.contains("8222") || s.contains("meezan") || s.contains("mbl")) return "meezan";
        // For this sender, a whole-word "abl" or "allied bank" in the message overrides the sender
        // match. The word boundary stops text such as "payable" from counting.
        if (s.contains("2252") || s.contains("alfalah") || s.contains("bafl")) {
            // An Alfalah-matched sender that mentions Allied Bank in the message is routed to Allied
            if (Pattern.compile("\\babl\\b|allied\\s*bank", Pattern.CASE_INSENSITIVE).matcher(m).find()) return "allied";
            return "alfalah";
        }
        if (s.contains("bahl") || s.contains("alhabib") || s.contains("al habib")) return "alhabib";
        if (s.contains("4250") || s.contains("hbl") || s.contains("habib")) return "hbl";
        if (s.contains("8257") || s.contains("ubl")) return "ubl";
        if (s.contains("4722") || s.contains("mcb")) return "mcb";
        if (s.contains("nbp") || s.contains("national bank")) return "nbp";
        // A word boundary is used for "abl" here, while most other sender checks accept the string
        // anywhere.
        if (s.contains("allied") || Pattern.compile("\\babl\\b", Pattern.CASE_INSENSITIVE).matcher(s).find()) return "allied";
        if (s.contains("2257") || s.contains("faysal") || s.contains("fbl")) return "faysal";
        if (s.contains("9225") || s.contains("askari") || s.contains("akbl")) return "askari";
        if (s.contains("8122") || s.contains("bop") || s.contains("punjab")) return "bop";
        if (s.contains("8489") || s.contains("jsbank") || s.contains("js bank")) return "jsbank";
        if (s.contains("8899") || s.contains("soneri")) return "soneri";
        if (s.contains("9922") || s.contains("sadapay")) return "sadapay";
        if (s.contains("8080") || s.contains("nayapay")) return "nayapay";
        if (s.contains("2242") || s.contains("bankislami")) return "bankislami";
        if (s.contains("9222") || s.contains("albaraka")) return "albaraka";
        if (s.contains("8282") || s.contains("dib")) return "dib";
        if (s.contains("7227") || s.contains("scb") || s.contains("standard chartered")) return "scb";

        // 3. Own-account mentions inside the message
        if (m.contains("meezan account") || m.contains("meezan a/c") || m.contains("in your meezan") || m.contains("from your meezan")) return "meezan";
        if (m.contains("alfalah account") || m.contains("alfalah a/c") || m.contains("in your alfalah") || m.contains("from your alfalah")) return "alfalah";
        if (m.contains("hbl account") || m.contains("hbl a/c") || m.contains("hbl alert")) return "hbl";
        if (m.contains("ubl digital") || m.contains("ubl account") || m.contains("ubl a/c") || m.contains("ubl alert")) return "ubl";
        if (m.contains("mcb account") || m.contains("mcb a/c")) return "mcb";
        if (m.contains("nbp account") || m.contains("nbp a/c")) return "nbp";
        if (m.contains("al habib account") || m.contains("bahl a/c")) return "alhabib";
        if (m.contains("allied account") || m.contains("abl a/c")) return "allied";
        if (m.contains("faysal account") || m.contains("faysal a/c")) return "faysal";
        if (m.contains("askari account") || m.contains("askari a/c")) return "askari";
        if (m.contains("bop account") || m.contains("bop a/c")) return "bop";
        if (m.contains("js bank account") || m.contains("jsbank a/c")) return "jsbank";
        if (m.contains("soneri account") || m.contains("soneri a/c")) return "soneri";
        if (m.contains("in your sadapay") || m.contains("from your sadapay") || m.contains("sadapay account")) return "sadapay";
        if (m.contains("in your nayapay") || m.contains("from your nayapay") || m.contains("nayapay account")) return "nayapay";
        if (m.contains("bankislami account") || m.contains("bankislami a/c")) return "bankislami";
        if (m.contains("al baraka account") || m.contains("albaraka a/c")) return "albaraka";
        if (m.contains("dib alert") || m.contains("dib a/c")) return "dib";
        if (m.contains("scb account") || m.contains("scb a/c")) return "scb";

        // 4. Search inside the message for MFS mentions that are not just the counterparty
        boolean isLorviDexCounterparty = Pattern.compile("\\b(?:from|to|via\\s*raast)\\b.*?\\blorvidex\\b", Pattern.CASE_INSENSITIVE).matcher(m).find();
        boolean isEasypaisaCounterparty = Pattern.compile("\\b(?:from|to|via\\s*raast)\\b.*?\\beasypaisa\\b", Pattern.CASE_INSENSITIVE).matcher(m).find();

        // A "till id" mention, or text starting with "txid:" that mentions a QR payment, is also
        // routed to this wallet channel even without its name.
        if (m.contains("thank you for using lorvidex") || m.contains("lorvidex mobile account") || m.contains("lorvidex business account") || m.contains("in your lorvidex") || m.contains("from your lorvidex") || m.contains("till id") || (m.startsWith("txid:") && m.contains("qr payment")) || (m.contains("lorvidex") && !isLorviDexCounterparty)) {
            return "lorvidex";
        }
        if (m.contains("in your easypaisa") || m.contains("from your easypaisa") || m.contains("easypaisa mobile account") || (m.contains("easypaisa") && !isEasypaisaCounterparty)) {
            return "easypaisa";
        }
        // Raast transfers and generic account mentions get the same "bank" result as the final
        // fallback. They are kept as separate checks, and the caller may still refine an inflow
        // with detectMentionedBank.
        if (m.contains("raast")) {
            return "bank";
        }
        if (m.contains("a/c") || m.contains("account")) {
            return "bank";
        }

        return "bank";
    }

    /**
     * Returns the first bank key whose name or code appears anywhere in the lowercased text, in
     * this fixed order, or null when none appears. A text naming two banks resolves to the one
     * listed first.
     */
    public static String detectMentionedBank(String text) {
        if (text == null) return null;
        String t = text.toLowerCase();
        if (t.contains("meezan")) return "meezan";
        // "ubl" is tested before "hbl", "al habib" and the rest, so its substring wins over any
        // later entry.
        if (t.contains("ubl")) return "ubl";
        if (t.contains("hbl") || t.contains("habib bank limited")) return "hbl";
        if (t.contains("alfalah") || t.contains("bafl")) return "alfalah";
        if (t.contains("national bank") || Pattern.compile("\\bnbp\\b", Pattern.CASE_INSENSITIVE).matcher(t).find()) return "nbp";
        if (t.contains("bank al habib") || t.contains("al habib") || Pattern.compile("\\bbahl\\b", Pattern.CASE_INSENSITIVE).matcher(t).find()) return "alhabib";
        if (t.contains("mcb")) return "mcb";
        if (t.contains("allied") || Pattern.compile("\\babl\\b", Pattern.CASE_INSENSITIVE).matcher(t).find()) return "allied";
        if (t.contains("askari") || t.contains("akbl")) return "askari";
        if (t.contains("bop") || t.contains("punjab")) return "bop";
        if (t.contains("faysal") || t.contains("fbl")) return "faysal";
        if (t.contains("jsbank") || t.contains("js bank")) return "jsbank";
        if (t.contains("soneri")) return "soneri";
        if (t.contains("sadapay")) return "sadapay";
        if (t.contains("nayapay")) return "nayapay";
        if (t.contains("bankislami")) return "bankislami";
        if (t.contains("albaraka")) return "albaraka";
        if (t.contains("dib") || t.contains("dubai islamic")) return "dib";
        if (t.contains("standard chartered") || t.contains("scb")) return "scb";
        return null;
    }

    /**
     * Tries five patterns from the most to the least specific and returns the first plausible
     * number. It returns 0 when nothing fits, and the caller treats 0 as "no amount".
     */
    public static double extractAmount(String msg) {
        if (msg == null) return 0;
        try {
            // Multi-phase regex extractor

            // Phase 1: Match explicitly after inflow/outflow keywords and optional Rs prefix
            Pattern p1 = Pattern.compile("(?:Received|recieved|sent|Transferred|Payment of|credited with|credited by|credited for|withdrawal of|debited with|debited by|debited for|debited from|deposited)\\s*(?:Rs\\.?|PKR)?\\s*([0-9,]+(?:\\.[0-9]{1,2})?)", Pattern.CASE_INSENSITIVE);
            Matcher m1 = p1.matcher(msg);
            if (m1.find()) {
                double val = parseCleanDouble(m1.group(1));
                // Values of 0.4 or less are skipped so the next phase can look for a better match,
                // for example a small fee figure that appears right after a keyword.
                if (val > 0.4) return val;
            }

            // Phase 2: Match Rs prefix followed by keywords
            Pattern p2 = Pattern.compile("(?:Rs\\.?|PKR)\\s*([0-9,]+(?:\\.[0-9]{1,2})?)\\s*(?:received|recieved|transferred|sent|has been received|paid|credited|debited)", Pattern.CASE_INSENSITIVE);
            Matcher m2 = p2.matcher(msg);
            if (m2.find()) {
                double val = parseCleanDouble(m2.group(1));
                if (val > 0.4) return val;
            }

            // Phase 3: Match "credited/debited" followed by optional 'by', 'with', 'for' or 'from' and amount
            Pattern p3 = Pattern.compile("(?:credited|debited)\\s+(?:by|with|for|from)?\\s*(?:Rs\\.?|PKR)?\\s*([0-9,]+(?:\\.[0-9]{1,2})?)", Pattern.CASE_INSENSITIVE);
            Matcher m3 = p3.matcher(msg);
            if (m3.find()) {
                double val = parseCleanDouble(m3.group(1));
                if (val > 0.4) return val;
            }

            // Phase 4: Match Payments / QR codes
            Pattern p4 = Pattern.compile("(?:QR\\s*Payment|Payment|Transfer)\\s*(?:of)?\\s*(?:Rs\\.?|PKR)?\\s*([0-9,]+(?:\\.[0-9]{1,2})?)", Pattern.CASE_INSENSITIVE);
            Matcher m4 = p4.matcher(msg);
            if (m4.find()) {
                double val = parseCleanDouble(m4.group(1));
                if (val > 0.4) return val;
            }

            // Phase 5: Standalone Rs amounts (fallback)
            Pattern p5 = Pattern.compile("(?:Rs\\.?|PKR)\\s*([0-9,]+(?:\\.[0-9]{1,2})?)", Pattern.CASE_INSENSITIVE);
            Matcher m5 = p5.matcher(msg);
            // This phase scans every Rs/PKR figure and takes the first that is at least 1. For
            // "Fee Rs 0.75, Balance Rs 300" it skips 0.75 and returns 300.
            while (m5.find()) {
                double val = parseCleanDouble(m5.group(1));
                if (val >= 1.0) return val; 
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing amount: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Removes thousands separators before parsing, so "1,250" gives 1250. A group of only commas
     * becomes empty and gives 0 instead of throwing.
     */
    private static double parseCleanDouble(String val) {
        if (val == null) return 0;
        String clean = val.replace(",", "").trim();
        return clean.isEmpty() ? 0 : Double.parseDouble(clean);
    }

    /**
     * Returns true when the lowercased counterparty contains any of four fixed substrings, one of
     * them "self". A null counterparty gives false.
     */
    public static boolean isOwnerTransfer(String counterparty) {
        if (counterparty == null) return false;
        String cp = counterparty.toLowerCase();
        return cp.contains("faraz") || cp.contains("qadir") || cp.contains("saleem") || cp.contains("self");
    }

    /**
     * Returns the first labelled ID in the text. Without one it returns a TX- fingerprint built
     * from the channel, the whole amount and the text hash, so identical copies from two sources
     * get the same ID.
     */
    private static String extractTrxId(String msg, String channel, double amount) {
        try {
            // The negative lookahead stops a label from matching the start of a longer word:
            // "Refund" does not count as "Ref" because a letter follows. The capture is the first
            // run of letters and digits after any colons or spaces, so "TID: 12345ABC" gives
            // "12345ABC".
            Pattern p = Pattern.compile("\\b(?:Trx\\s*ID|TID|TxID|Txn\\s*ID|Transaction\\s*ID|TXN|Trans\\s*ID|Ref(?:erence)?\\s*(?:No|ID|#)?|STAN)(?![A-Za-z])[:\\s]*([A-Za-z0-9]+)", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(msg);
            if (m.find()) {
                return m.group(1).trim();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing TID: " + e.getMessage());
        }
        // Generate an amount + content-based fingerprint so identical notifier & sms alerts generate the same ID
        String norm = msg.replaceAll("\\s+", " ").trim().toLowerCase();
        String hash = Integer.toHexString(norm.hashCode());
        // The cast truncates the amount. Channel "bank" with amount 1500.75 gives
        // "TX-BANK-1500-<hash>". A null channel becomes "GEN".
        return "TX-" + (channel != null ? channel.toUpperCase() : "GEN") + "-" + (long)amount + "-" + hash;
    }

    /**
     * Tries a phone number, then a Raast-style "received from" name, then any name after "from" or
     * "to". Any exception is swallowed, and the result is the empty string when nothing usable is
     * found.
     */
    private static String extractCounterparty(String msg, boolean isOutflow) {
        // Try various regex matches for sender/receiver
        try {
            // Match phone numbers
            Pattern pPhone = Pattern.compile("(?:from|to|by)\\s*(\\+?92[0-9]{10}|03[0-9]{9})", Pattern.CASE_INSENSITIVE);
            Matcher mPhone = pPhone.matcher(msg);
            if (mPhone.find()) {
                return mPhone.group(1).trim();
            }

            // Match Raast format: "received from <name> to A/C" or "credited via Raast from <name>"
            Pattern pRaast = Pattern.compile("(?:received|recieved|credited)\\s+(?:from|via Raast from)\\s+([A-Za-z0-9\\-\\s]{2,40}?)(?:\\s+to\\s+A/C|\\s+to\\s+account|\\s+AC|\\s+A/C|\\s+via|\\(|\\.|in your|TID|,|$)", Pattern.CASE_INSENSITIVE);
            Matcher mRaast = pRaast.matcher(msg);
            if (mRaast.find()) {
                String name = mRaast.group(1).trim();
                // The words "your" and "account", and names of two characters or fewer, are
                // rejected so that phrases like "from your account" are not taken for a
                // counterparty.
                if (!name.equalsIgnoreCase("your") && !name.equalsIgnoreCase("account") && name.length() > 2) {
                    return name;
                }
            }

            // Match names after from/to
            Pattern pName = Pattern.compile("(?:from|to)\\s+([A-Za-z0-9\\-\\s]{2,35}?)(?:\\s+AC|\\s+A/C|,|\\(|\\.|TID|Balance|$)", Pattern.CASE_INSENSITIVE);
            Matcher mName = pName.matcher(msg);
            if (mName.find()) {
                String name = mName.group(1).trim();
                if (!name.equalsIgnoreCase("your") && !name.equalsIgnoreCase("account") && name.length() > 2) {
                    return name;
                }
            }
        } catch (Exception e) {}

        // An empty string, not null, signals no match. The caller tests isEmpty and substitutes a
        // generic label.
        return "";
    }
}
