/*
 * Robolectric tests of capturing payments. Without a license, the SMS receiver and the
 * notification listener drop payment texts. Texts passed straight to PaymentProcessor are parsed
 * into ledger rows, spoken and followed by a refresh broadcast, while OTP, cashback and repeated
 * alerts are dropped. The tests also cover the voice engine's mute switch and the ledger's
 * duplicate, range and channel rules. setUp resets shared singletons and fixes today's date, which
 * the todays helper uses to query the whole current day.
 */
package com.lorvidex.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PaymentCaptureTest {
    private Application app;
    private DatabaseHelper db;
    private String today;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(app);
        today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    private List<DatabaseHelper.TransactionItem> todays(String channel) {
        return db.getTransactions(today + " 00:00:00", today + " 23:59:59", channel);
    }

    /**
     * Robolectric never finishes engine start-up by itself, so the init listener is called with
     * SUCCESS here. This must run after an engine has been created, or there is no instance to
     * take.
     */
    private ShadowTextToSpeech readyVoice() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void smsWithoutLicenseIsIgnored() {
        // A standard SMS_RECEIVED broadcast carrying one 3GPP PDU, as the telephony stack delivers
        // it.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu("8558", "Rs 1,500.00 received from Ali Khan TID 12345678")})
                .putExtra("format", "3gpp");
        // Confirms the manifest registers SmsReceiver for this action, so the broadcast below
        // really reaches it.
        assertTrue(shadowOf(app).getReceiversForIntent(sms).stream().anyMatch(r -> r instanceof SmsReceiver));

        app.sendBroadcast(sms);
        // Idling the main looper lets the receiver run before the ledger is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(todays("all").isEmpty());
        // Not even a speech engine is created for an ignored SMS.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void bankAppNotificationWithoutLicenseIsIgnored() {
        PaymentNotificationListener listener = Robolectric.buildService(PaymentNotificationListener.class).create().get();
        Notification n = new Notification.Builder(app, "payments")
                .setContentTitle("HBL").setContentText("Rs 900 received from Sana TID 4455").build();
        // A notification posted by a bank app's package, with user id 1000, pid 1 and no tag,
        // posted now.
        listener.onNotificationPosted(new StatusBarNotification("com.hbl.android.mobile", "com.hbl.android.mobile", 1, null,
                1000, 1, n, Process.myUserHandle(), null, System.currentTimeMillis()));
        assertTrue(todays("all").isEmpty());
    }

    @Test
    public void inflowAndOutflowAreRecordedSpokenAndBroadcast() {
        // These calls skip the receiver and listener and run with no license activated, and the
        // rows are still recorded.
        PaymentProcessor.processIncomingText(app, "HBL", "Rs 1,500.00 received from Ali Khan TID 12345678");
        PaymentProcessor.processIncomingText(app, "UBL", "Rs 2,000 sent to Bilal Ahmed TID 99887766.");

        DatabaseHelper.TransactionItem in = todays("hbl").get(0);
        // The id is channel, type and TID joined by underscores. The channel is the lower-cased
        // sender.
        assertEquals("hbl_inflow_12345678", in.trxId);
        assertEquals(1500.0, in.amount, 0.001);
        assertEquals("inflow", in.type);
        assertEquals("Ali Khan", in.sender);
        // The shop is always the side of its own account: recipient for inflow, sender for outflow
        // below.
        assertEquals("Shop", in.recipient);
        assertEquals("HBL Payment Received", in.purpose);

        DatabaseHelper.TransactionItem out = todays("ubl").get(0);
        assertEquals("ubl_outflow_99887766", out.trxId);
        assertEquals(2000.0, out.amount, 0.001);
        assertEquals("outflow", out.type);
        assertEquals("Shop", out.sender);
        assertEquals("Bilal Ahmed", out.recipient);
        assertEquals("UBL Outflow / Sent", out.purpose);

        // The first line was queued while the engine started and is spoken once it is ready.
        ShadowTextToSpeech tts = readyVoice();
        // Amounts are spoken as whole rupees, so 1,500.00 becomes 1500. Both lines are kept in
        // call order.
        assertEquals(List.of("HBL par 1500 rupay receive ho gaye hain", "UBL se 2000 rupay send ho gaye hain"), tts.getSpokenTextList());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.rizzleshop.ACTION_REFRESH_KHATA".equals(i.getAction())));
    }

    @Test
    public void otpCashbackAndRepeatedAlertsAreDropped() {
        PaymentProcessor.processIncomingText(app, "8558", "Your OTP is 4411. Rs 500 received will need it");
        PaymentProcessor.processIncomingText(app, "8558", "Dear Merchant, you have received MDR cashback of Rs 12.00");
        // The OTP text is dropped even though it holds an amount and "received".
        assertTrue(todays("all").isEmpty());

        PaymentProcessor.processIncomingText(app, "4250", "Rs 700 received from Sana TID 55501", "sms");
        PaymentProcessor.processIncomingText(app, "4250", "Rs 700 received from Sana TID 55501", "notif");
        PaymentProcessor.processIncomingText(app, "4250", "You have received Rs 700 from Sana", "notif");
        // The same TID from SMS and then from a notification counts once. A later alert of the
        // same amount without a TID is also treated as a repeat.
        assertEquals(1, todays("hbl").size());

        // Two SMS of the same amount with their own real TIDs are two payments.
        PaymentProcessor.processIncomingText(app, "4250", "Rs 700 received from Umar TID 55502", "sms");
        assertEquals(2, todays("hbl").size());
    }

    @Test
    public void voiceAnnouncesUnlessSoundIsOff() {
        VoiceEngine voice = VoiceEngine.getInstance(app);
        ShadowTextToSpeech tts = readyVoice();
        // 250.75 is spoken as 250: the fraction is cut, not rounded up to 251.
        voice.speakOutflow("easypaisa", 250.75);
        assertEquals("Easypaisa se 250 rupay send ho gaye hain", tts.getLastSpokenText());

        voice.setSoundEnabled(false);
        // The mute state must be seen through a fresh getInstance call.
        assertFalse(VoiceEngine.getInstance(app).isSoundEnabled());
        voice.speakPayment("meezan", 100);
        // With sound off, the list stays at the one earlier line.
        assertEquals(1, tts.getSpokenTextList().size());
    }

    @Test
    public void ledgerHonoursDateRangeChannelAndRepeatedTid() {
        // The first insert stores the channel as "HBL" in upper case.
        assertTrue(db.insertTransaction("T1", 100, "inflow", "HBL", "Ali", "Shop", "p"));
        assertTrue(db.insertTransaction("T2", 40, "outflow", "ubl", "Shop", "Bilal", "p"));
        // Refused as a repeat although the channel case differs, so channel matching ignores case.
        assertFalse(db.insertTransaction("T1", 100, "inflow", "hbl", "Ali", "Shop", "p"));
        // The same TID with the other type is accepted, so type is part of the uniqueness.
        assertTrue(db.insertTransaction("T1", 100, "outflow", "hbl", "Shop", "Ali", "p"));

        DatabaseHelper.KhataStats all = db.getStats(today + " 00:00:00", today + " 23:59:59", "all");
        assertEquals(100, all.totalInflow, 0.001);
        assertEquals(140, all.totalOutflow, 0.001);
        // Net is inflow minus outflow: 100 - 140 = -40.
        assertEquals(-40, all.netBalance, 0.001);
        assertEquals(1, all.inflowCount);
        assertEquals(2, all.outflowCount);
        DatabaseHelper.KhataStats hbl = db.getStats(today + " 00:00:00", today + " 23:59:59", "hbl");
        assertEquals(100, hbl.totalInflow, 0.001);
        // The "hbl" filter also finds the row stored as "HBL".
        assertEquals(1, hbl.outflowCount);
        assertEquals(1, todays("ubl").size());
        assertEquals(0, db.getStats("2000-01-01 00:00:00", "2000-01-01 23:59:59", "all").inflowCount);
        // A day with no rows gives zero counts and an empty list.
        assertTrue(db.getTransactions("2000-01-01 00:00:00", "2000-01-01 23:59:59", "all").isEmpty());
    }

    /** A GSM SMS-DELIVER PDU from a numeric sender, its text in the 7-bit default alphabet. */
    static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // A zero SMSC length octet means no service-centre address follows.
        pdu.write(0x00); // no SMSC
        // First octet with message-type bits 00 for SMS-DELIVER.
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not octets.
        pdu.write(sender.length());
        // 0x81 is the type-of-address octet for an unknown number type in the ISDN plan.
        pdu.write(0x81);
        // An odd number of digits is padded with F to fill the last octet.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is swapped into one octet, so "8558" gives 0x58 then 0x85.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x00); // 7-bit default alphabet
        // Seven octets of service-centre timestamp.
        pdu.writeBytes(new byte[]{0x62, 0x21, (byte) 0x81, 0, 0, 0, 0});
        // For the 7-bit alphabet, the length counts characters (septets), not octets.
        pdu.write(text.length());
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            // Characters are packed by their ASCII code, which matches the default alphabet for
            // letters, digits, space and the punctuation used here. Each septet is appended above
            // the bits still held.
            acc |= (c & 0x7F) << bits;
            bits += 7;
            // Whole octets leave from the low end. For "hi", 0x68 then 0x69<<7 gives 0x34E8, which
            // writes 0xE8 and keeps 0x34 with 6 bits.
            while (bits >= 8) {
                pdu.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        // Leftover bits go out as a final partial octet, so "hi" ends with 0x34.
        if (bits > 0) pdu.write(acc);
        return pdu.toByteArray();
    }
}
