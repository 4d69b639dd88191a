/*
 * Robolectric tests of PaymentProcessor's parsing rules: inflow or outflow type, which channel a
 * text belongs to, which amount is taken, and which counterparty name is stored. Further tests run
 * texts through processIncomingText and check that two TID-less payments are both kept, that
 * timestamps stay in ASCII digits under a locale with its own digits, and that an old version-1
 * database keeps its rows on upgrade.
 */
package com.lorvidex.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PaymentProcessorRulesTest {

    @Test
    public void transactionTypeResolvesInflowOutflowAndMixedTexts() {
        // "received" alone reads as inflow.
        assertEquals("inflow", PaymentProcessor.detectTransactionType("Rs 500 received from Ali"));
        assertEquals("outflow", PaymentProcessor.detectTransactionType("Your account is debited with Rs 500"));
        // Deposit and credit words read as inflow.
        assertEquals("inflow", PaymentProcessor.detectTransactionType("PKR 800 deposited. Cr. Rs 800"));
        // Both kinds of words: a debit or "you sent" wins, then a plain "sent ... to", then "received".
        assertEquals("outflow", PaymentProcessor.detectTransactionType("You sent Rs 300 to Ali. Ali has received it"));
        // Money credited to someone else is outflow.
        assertEquals("outflow", PaymentProcessor.detectTransactionType("Rs 300 will be credited to Ali"));
        assertEquals("outflow", PaymentProcessor.detectTransactionType("Rs 300 credited to your wallet, then transferred to Ali"));
        // "received from" outweighs a later "transfer to".
        assertEquals("inflow", PaymentProcessor.detectTransactionType("Rs 1000 received from Ali via transfer to your account"));
        // "sent to you" is inflow despite "sent".
        assertEquals("inflow", PaymentProcessor.detectTransactionType("Rs 50 sent to you by Ali"));
        assertEquals("inflow", PaymentProcessor.detectTransactionType("Rs 500 transferred to your account by Ali"));
        // A text with no payment words gets no type at all.
        assertNull(PaymentProcessor.detectTransactionType("Your bill is due on Monday"));
    }

    @Test
    public void channelComesFromSenderCodesOwnAccountMentionsAndNotFromTheCounterparty() {
        assertEquals("lorvidex", PaymentProcessor.detectChannel("8558", "Rs 100 received"));
        assertEquals("easypaisa", PaymentProcessor.detectChannel("3737", "Rs 100 received"));
        // An own-account mention in the text beats the channel the sender code alone gives.
        assertEquals("allied", PaymentProcessor.detectChannel("BAFL", "Rs 100 received in Allied Bank A/C"));
        assertEquals("alfalah", PaymentProcessor.detectChannel("BAFL", "Rs 100 received"));
        // A phone-number sender has no code, so an own-account mention decides the channel.
        assertEquals("meezan", PaymentProcessor.detectChannel("+923001234567", "Rs 100 received in your Meezan account"));
        assertEquals("lorvidex", PaymentProcessor.detectChannel("+923001234567", "Rs 100 received in your LorviDex account"));
        assertEquals("easypaisa", PaymentProcessor.detectChannel("+923001234567", "Easypaisa: Rs 100 received"));
        // A wallet named only as the other side of the payment is not this shop's wallet.
        assertEquals("bank", PaymentProcessor.detectChannel("+923001234567", "Rs 100 received from Easypaisa user Ali"));
        assertEquals("bank", PaymentProcessor.detectChannel("+923001234567", "Rs 100 received from LorviDex user Ali"));
        // With no sender and no known mention, the channel falls back to "bank".
        assertEquals("bank", PaymentProcessor.detectChannel(null, "Rs 100 received via Raast"));
    }

    @Test
    public void amountIsTakenPhaseByPhase() {
        // The thousands comma is dropped before parsing: 1,234.50 becomes 1234.5.
        assertEquals(1234.5, PaymentProcessor.extractAmount("Received Rs. 1,234.50 from Ali"), 0.001);
        assertEquals(750, PaymentProcessor.extractAmount("Rs 750 has been received"), 0.001);
        assertEquals(300, PaymentProcessor.extractAmount("Your account is credited PKR 300"), 0.001);
        assertEquals(90, PaymentProcessor.extractAmount("Transfer Rs 90 done"), 0.001);
        // Of the two amounts, 60 is expected rather than 0.50.
        assertEquals(60, PaymentProcessor.extractAmount("Fee Rs 0.50 and bill Rs 60 due"), 0.001);
        // No amount yields 0.
        assertEquals(0, PaymentProcessor.extractAmount("No money here"), 0.001);
        // A keyword followed by a comma captures no digits; the later phases still run.
        assertEquals(500, PaymentProcessor.extractAmount("QR Payment, Rs. 500 from Ali Khan received"), 0.001);
    }

    @Test
    public void counterpartyIsAPhoneARaastNameOrTheNameAfterFromOrTo() throws Exception {
        Singletons.reset();
        Application app = RuntimeEnvironment.getApplication();
        PaymentProcessor.processIncomingText(app, "HBL", "Rs 310 received from 03001234567 TID 70001");
        PaymentProcessor.processIncomingText(app, "HBL", "Rs 320 credited via Raast from Ahmed Raza to A/C 1234 TID 70002");
        PaymentProcessor.processIncomingText(app, "HBL", "Rs 330 received. TID 70003");
        PaymentProcessor.processIncomingText(app, "HBL", "Rs 340 paid to Zain Traders, TID 70004");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        List<DatabaseHelper.TransactionItem> rows = DatabaseHelper.getInstance(app)
                .getTransactions(today + " 00:00:00", today + " 23:59:59", "hbl");
        // Rows come back newest first, so index 0 is the last text processed. Its name loses the
        // trailing comma before the TID.
        assertEquals("Zain Traders", rows.get(0).recipient);
        // With no name in the text, the sender falls back to a name built from the channel.
        assertEquals("HBL Customer", rows.get(1).sender);
        // The name between "from" and "to" is taken, not the account after "to".
        assertEquals("Ahmed Raza", rows.get(2).sender);
        // A phone number after "from" is kept as the sender.
        assertEquals("03001234567", rows.get(3).sender);
    }

    @Test
    public void aTidKeywordInsideAWordIsNoTidSoTwoInstantPaymentsAreBothKept() throws Exception {
        Singletons.reset();
        Application app = RuntimeEnvironment.getApplication();
        PaymentProcessor.processIncomingText(app, "8558", "Instant payment of Rs 510 received from Ali");
        PaymentProcessor.processIncomingText(app, "8558", "Instant payment of Rs 520 received from Bilal");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Neither text has a standalone TID, and the two different payments must not be merged as
        // repeats.
        assertEquals(2, DatabaseHelper.getInstance(app).getStats(today + " 00:00:00", today + " 23:59:59", "lorvidex").inflowCount);
    }

    @Test
    public void timestampsStayInAsciiDigitsUnderALocaleWithItsOwnDigits() throws Exception {
        Singletons.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The date is formatted under Locale.US so the query range is in ASCII digits.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        Locale saved = Locale.getDefault();
        // Under this locale, SimpleDateFormat writes digits in the locale's own script. A
        // timestamp stored that way would fall outside an ASCII range query.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            PaymentProcessor.processIncomingText(app, "3737", "Rs 530 received from Ali TID 80001");
        } finally {
            // The default locale is restored even if processing throws, so later tests are not
            // affected.
            Locale.setDefault(saved);
        }
        assertEquals(530, DatabaseHelper.getInstance(app).getStats(today + " 00:00:00", today + " 23:59:59").totalInflow, 0.001);
    }

    @Test
    public void upgradeFromVersionOneKeepsTheLedger() throws Exception {
        Singletons.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The file is deleted so the old schema below is created from nothing.
        app.deleteDatabase("PayVoxShopKhata.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("PayVoxShopKhata.db"), null);
        // The version-1 table has no recipient or purpose column.
        old.execSQL("CREATE TABLE transactions (id INTEGER PRIMARY KEY AUTOINCREMENT, trx_id TEXT UNIQUE, amount REAL NOT NULL, "
                + "type TEXT, channel TEXT, sender TEXT, created_at DATETIME)");
        old.execSQL("INSERT INTO transactions (trx_id, amount, type, channel, sender, created_at) "
                + "VALUES ('hbl_inflow_1', 700, 'inflow', 'hbl', 'Ali', '2026-01-05 10:00:00')");
        // Marking the file as version 1 makes the helper run its upgrade path when it next opens
        // the database.
        old.setVersion(1);
        old.close();
        List<DatabaseHelper.TransactionItem> rows = DatabaseHelper.getInstance(app)
                .getTransactions("2026-01-05 00:00:00", "2026-01-05 23:59:59", "all");
        assertEquals(1, rows.size());
        // The upgraded table still returns the old row with its sender.
        assertEquals("Ali", rows.get(0).sender);
    }
}
