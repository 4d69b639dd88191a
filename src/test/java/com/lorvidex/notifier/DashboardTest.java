/*
 * Robolectric tests of what the dashboard produces. Forty same-day ledger rows are turned into a
 * statement PDF whose page count and FileProvider hand-off are checked. Each bank key is then run
 * through MainActivity's static lookups for display name, badge colour and logo drawable,
 * including the null and unknown-name fallbacks.
 */
package com.lorvidex.notifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void statementPdfBreaksPagesAndOpensThroughTheFileProvider() throws Exception {
        Singletons.reset();
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // Forty distinct TIDs, so none is dropped as a repeat. Amounts run from 101 to 140. Every
        // third row (13 rows) is outflow and the other 27 are inflow. The channels alternate
        // between two keys, 20 rows each.
        for (int i = 1; i <= 40; i++) {
            db.insertTransaction("T" + i, 100 + i, i % 3 == 0 ? "outflow" : "inflow", i % 2 == 0 ? "hbl" : "easypaisa",
                    "Customer " + i, "Shop", "Payment " + i);
        }
        // The range spans the whole current day, so it holds the rows just inserted, which are
        // expected to be stamped with the current time.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String start = today + " 00:00:00", end = today + " 23:59:59";
        List<DatabaseHelper.TransactionItem> rows = db.getTransactions(start, end, "all");

        File pdf = PdfStatementGenerator.generateStatement(app, "TODAY", "Today (" + today + ")", "All Banks & Wallets",
                db.getStats(start, end, "all"), rows);
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        // ISO-8859-1 maps every byte to one char, so PDF keywords can be searched even with binary
        // streams in the file.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        // "/Count 2 " is the page count in the PDF page tree, so forty rows must spill onto a
        // second page and no further.
        assertTrue(text.contains("/Count 2 "));

        PdfStatementGenerator.openPdf(app, pdf);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // Without the read grant the viewer app could not open the provider's content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = view.getData();
        // The URI is built from the app's FileProvider authority and the "documents" path, keeping
        // the file name.
        assertEquals("content://com.lorvidex.notifier.fileprovider/documents/" + pdf.getName(), uri.toString());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // Reading back through the content resolver shows the provider serves exactly the
            // bytes written.
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void eachBankKeyGetsItsBadgeColourAndLogo() {
        Application app = RuntimeEnvironment.getApplication();
        // Each pair is a channel key and the display name its badge must show.
        String[][] banks = {
                {"lorvidex", "LORVIDEX"}, {"easypaisa", "EASYPAISA"}, {"meezan", "MEEZAN BANK"}, {"alfalah", "BANK ALFALAH"},
                {"hbl", "HBL BANK"}, {"ubl", "UBL"}, {"nbp", "NATIONAL BANK NBP"}, {"alhabib", "BANK AL HABIB"},
                {"mcb", "MCB BANK"}, {"allied", "ALLIED BANK"}, {"bop", "BANK OF PUNJAB"}, {"askari", "ASKARI BANK"},
                {"faysal", "FAYSAL BANK"}, {"jsbank", "JS BANK"}, {"soneri", "SONERI BANK"}, {"sadapay", "SADAPAY"},
                {"nayapay", "NAYAPAY"}, {"bankislami", "BANKISLAMI"}, {"albaraka", "AL BARAKA"}, {"dib", "DIB"},
                {"scb", "STANDARD CHARTERED"}};
        for (String[] bank : banks) {
            // The key is upper-cased and padded with spaces, so the lookup is expected to ignore
            // case and surrounding blanks.
            assertEquals(bank[1], MainActivity.getChannelMeta(" " + bank[0].toUpperCase() + " ").displayName);
            int logo = MainActivity.getBankLogoRes(bank[0]);
            // The logo resource must be named "ic_bank_" plus the key, and below it must load with
            // a real width.
            assertEquals("ic_bank_" + bank[0], app.getResources().getResourceEntryName(logo));
            Drawable drawable = ContextCompat.getDrawable(app, logo);
            assertTrue(bank[0], drawable.getIntrinsicWidth() > 0);
        }
        assertEquals(Color.parseColor("#ED1C24"), MainActivity.getChannelMeta("lorvidex").color);
        // Short keys match inside longer names, in the order of the checks.
        assertEquals("ALLIED BANK", MainActivity.getChannelMeta("ABL Digital").displayName);
        assertEquals(R.drawable.ic_bank_scb, MainActivity.getBankLogoRes("Standard Chartered"));

        // A null channel falls back to the plain "BANK" label with a dark slate colour.
        assertEquals("BANK", MainActivity.getChannelMeta(null).displayName);
        assertEquals(Color.parseColor("#1E293B"), MainActivity.getChannelMeta(null).color);
        MainActivity.ChannelMeta unknown = MainActivity.getChannelMeta("Raast");
        // An unknown name keeps its own text upper-cased, with a lighter grey than the null case.
        assertEquals("RAAST", unknown.displayName);
        assertEquals(Color.parseColor("#334155"), unknown.color);
        // Null and unknown names both get the generic logo.
        assertEquals(R.drawable.ic_bank_generic, MainActivity.getBankLogoRes(null));
        assertEquals(R.drawable.ic_bank_generic, MainActivity.getBankLogoRes("Raast"));
        assertTrue(ContextCompat.getDrawable(app, R.drawable.ic_bank_generic).getIntrinsicWidth() > 0);
        assertTrue(ContextCompat.getDrawable(app, R.drawable.ic_bank_all).getIntrinsicWidth() > 0);
        assertTrue(ContextCompat.getDrawable(app, R.drawable.tab_selected).getIntrinsicWidth() > 0);
    }
}
