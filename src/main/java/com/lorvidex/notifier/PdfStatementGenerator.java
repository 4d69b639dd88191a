/*
 * Renders a khata statement as an A4 PDF with Android's PdfDocument, saves it to app storage, and
 * can hand it to a viewer. generateStatement drives the layout with a running y coordinate: each
 * draw helper paints at the y it is given and returns the y just below what it drew, so the calls
 * must run in order. Page 1 gets the banner, summary cards and table header, and rows follow. When
 * a row would cross the footer zone, the page is finished and a new one starts with a smaller
 * header and a repeated table header. One Paint is shared by all helpers, so each sets the style,
 * colour, typeface and size it needs before drawing.
 */
package com.lorvidex.notifier;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PdfStatementGenerator {

    /**
     * Page sizes are in PostScript points (1/72 inch), so 595 x 842 is A4 and 36 is half an inch.
     */
    private static final int PAGE_WIDTH = 595; // A4 Portrait Width
    private static final int PAGE_HEIGHT = 842; // A4 Portrait Height
    private static final int MARGIN = 36; // 0.5 inch margins
    /**
     * Usable width between the margins: 595 - 72 = 523 points.
     */
    private static final int CONTENT_WIDTH = PAGE_WIDTH - 2 * MARGIN;

    /**
     * CURRENCY_FMT keeps two decimals for row amounts and the net balance, while INT_FMT drops
     * them for the inflow and outflow totals; e.g. 12345.6 prints as 12,345.60 and 12,346
     * respectively.
     */
    private static final DecimalFormat CURRENCY_FMT = new DecimalFormat("#,##0.00");
    private static final DecimalFormat INT_FMT = new DecimalFormat("#,##0");

    /**
     * Builds the whole document in memory, writes it to a timestamped file and returns that file;
     * transactions are drawn in list order and numbered from 1. An empty list still yields one
     * page with the banner, cards, table header and footer. An IOException from writing
     * propagates, and the document is closed either way.
     */
    public static File generateStatement(Context context, String periodTitle, String dateRangeLabel,
                                    String bankFilterName, DatabaseHelper.KhataStats stats,
                                    List<DatabaseHelper.TransactionItem> transactions) throws IOException {

        PdfDocument document = new PdfDocument();
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        int pageNumber = 1;
        SimpleDateFormat genFmt = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
        // The generation time is formatted once, so the banner shows a single fixed moment.
        String genTimestamp = genFmt.format(new Date());

        // -----------------------------------------------------------------------------------------
        // PAGE 1 INITIALIZATION
        // -----------------------------------------------------------------------------------------
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();

        // currentY is the top of the next element to draw on the current page.
        int currentY = MARGIN;

        // 1. Draw Elegant Header Banner (Page 1 Only)
        currentY = drawHeaderBanner(canvas, paint, currentY, periodTitle, dateRangeLabel, bankFilterName, genTimestamp);

        // 2. Draw Executive Summary Cards
        currentY = drawSummaryKpis(canvas, paint, currentY, stats);

        // 3. Draw Statement Table Header Row
        currentY = drawTableHeader(canvas, paint, currentY);

        // 4. Draw Transaction Rows
        int rowHeight = 24;

        // The loop advances by rowHeight while drawTransactionRow paints its own rowH, so the two
        // values must stay equal.
        int index = 0;
        // A row fits only if its bottom stays at or above 842 - 36 - 40 = 766. On page 1 the
        // banner ends at 120, the cards at 182 and the table header at 206, so 23 rows fit: 206 +
        // 23*24 = 758, and the next row would end at 782.
        for (DatabaseHelper.TransactionItem tx : transactions) {
            // index is incremented before drawing, so numbering starts at 1 and continues across
            // pages, which also keeps the row stripes alternating.
            index++;

            // Check if row fits on current page (reserving bottom margin and 40px footer)
            if (currentY + rowHeight > PAGE_HEIGHT - MARGIN - 40) {
                // PAGE BREAK
                drawPageFooter(canvas, paint, pageNumber);
                // The footer has to be drawn before finishPage, because the page's canvas can no
                // longer be drawn on once the page is finished.
                document.finishPage(page);

                // Start New Page
                pageNumber++;
                pageInfo = new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create();
                page = document.startPage(pageInfo);
                canvas = page.getCanvas();
                currentY = MARGIN;

                // Draw Smaller Continuation Header & Table Header
                currentY = drawContinuationHeader(canvas, paint, currentY, periodTitle, bankFilterName);
                // On later pages the small header ends at 82 and the table header at 106, so (742
                // - 106) / 24 + 1 = 27 rows fit per page.
                currentY = drawTableHeader(canvas, paint, currentY);
            }

            // Draw individual row
            drawTransactionRow(canvas, paint, currentY, index, tx);
            currentY += rowHeight;
        }

        // Draw Footer on Final Page
        drawPageFooter(canvas, paint, pageNumber);
        // The last page, which may be page 1, is still open after the loop and gets its footer
        // here.
        document.finishPage(page);

        // -----------------------------------------------------------------------------------------
        // WRITE FILE TO DOCUMENTS STORAGE
        // -----------------------------------------------------------------------------------------
        File docsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // getExternalFilesDir returns null when shared storage is unavailable, so the app's
        // private files directory is used instead.
        if (docsDir == null) {
            docsDir = context.getFilesDir();
        }
        if (!docsDir.exists()) {
            docsDir.mkdirs();
        }

        SimpleDateFormat fileTimeFmt = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        // Every character outside ASCII letters and digits becomes an underscore, so "JS Bank"
        // gives "JS_Bank" and a null filter gives "All". The second-resolution timestamp keeps
        // successive exports from overwriting each other unless two are made within the same
        // second.
        String safeBank = bankFilterName != null ? bankFilterName.replaceAll("[^a-zA-Z0-9]", "_") : "All";
        String filename = "PayVox_Statement_" + safeBank + "_" + fileTimeFmt.format(new Date()) + ".pdf";

        File pdfFile = new File(docsDir, filename);
        // try-with-resources closes the stream, and the finally block closes the PdfDocument even
        // if writing fails.
        try (FileOutputStream fos = new FileOutputStream(pdfFile)) {
            document.writeTo(fos);
            fos.flush();
        } finally {
            document.close();
        }

        return pdfFile;
    }

    /**
     * Draws the page-1 banner and returns its bottom plus a 12-point gap (y + 84). Text y values
     * are baselines, so the title at y + 28 sits inside the 72-point box. Left text starts 14
     * points in, and the timestamp and badge are right-aligned by measuring their width first.
     */
    private static int drawHeaderBanner(Canvas canvas, Paint paint, int y, String periodTitle, 
                                        String dateRangeLabel, String bankFilterName, String genTimestamp) {
        int bannerH = 72;
        RectF bgRect = new RectF(MARGIN, y, PAGE_WIDTH - MARGIN, y + bannerH);

        // Banner Background (Solid Indigo)
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#4338CA")); // Indigo-700
        canvas.drawRoundRect(bgRect, 10, 10, paint);

        // Title Text
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(17);
        canvas.drawText("PAYVOX  •  SMART KHATA STATEMENT", MARGIN + 14, y + 28, paint);

        // Subtitle Text (Period & Filter)
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        paint.setTextSize(10);
        paint.setColor(Color.parseColor("#E0E7FF"));
        // A null filter or period shows as ALL; a null date range leaves empty parentheses.
        String sub = "Filter: " + (bankFilterName != null ? bankFilterName.toUpperCase() : "ALL") +
                     "  |  Period: " + (periodTitle != null ? periodTitle.toUpperCase() : "ALL") + " (" + 
                     (dateRangeLabel != null ? dateRangeLabel : "") + ")";
        canvas.drawText(sub, MARGIN + 14, y + 48, paint);

        // Date generation
        paint.setTextSize(8.5f);
        paint.setColor(Color.parseColor("#C7D2FE"));
        String genText = "Generated: " + genTimestamp;
        float genW = paint.measureText(genText);
        canvas.drawText(genText, PAGE_WIDTH - MARGIN - 14 - genW, y + 26, paint);

        // Elegant authenticity badge
        String officialBadge = "Verified Business Khata Ledger";
        // The badge is measured at the same 8.5 size as the timestamp, since the size is not
        // changed between the two.
        float badgeW = paint.measureText(officialBadge);
        paint.setColor(Color.parseColor("#A5B4FC"));
        canvas.drawText(officialBadge, PAGE_WIDTH - MARGIN - 14 - badgeW, y + 46, paint);

        return y + bannerH + 12;
    }

    /**
     * Draws a slimmer 36-point banner for later pages and returns y + 46; periodTitle is used here
     * as given, without upper-casing.
     */
    private static int drawContinuationHeader(Canvas canvas, Paint paint, int y, String periodTitle, String bankFilterName) {
        int headerH = 36;
        RectF bgRect = new RectF(MARGIN, y, PAGE_WIDTH - MARGIN, y + headerH);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#4338CA")); // Indigo-700
        canvas.drawRoundRect(bgRect, 6, 6, paint);

        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(12);
        canvas.drawText("PAYVOX STATEMENT (CONTINUATION)", MARGIN + 12, y + 23, paint);

        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        paint.setTextSize(9);
        paint.setColor(Color.parseColor("#E0E7FF"));
        String rightLabel = (bankFilterName != null ? bankFilterName.toUpperCase() : "ALL") + " • " + periodTitle;
        float labelW = paint.measureText(rightLabel);
        canvas.drawText(rightLabel, PAGE_WIDTH - MARGIN - 12 - labelW, y + 23, paint);

        return y + headerH + 10;
    }

    private static int drawSummaryKpis(Canvas canvas, Paint paint, int y, DatabaseHelper.KhataStats stats) {
        int cardH = 48;
        int margin = 8;
        // Three equal cards span the content width with 8-point gaps: (523 - 16) / 3 = 169 by
        // integer division, and 3*169 + 16 = 523.
        int cardW = (CONTENT_WIDTH - 2 * margin) / 3;

        // Draw Received (IN) Card
        int kpi1X = MARGIN;
        RectF rect1 = new RectF(kpi1X, y, kpi1X + cardW, y + cardH);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#F0FDF4")); // Light Green Background
        canvas.drawRoundRect(rect1, 6, 6, paint);
        // Each card is filled and then stroked with the same rect; the stroke width of 1 set here
        // stays on the shared Paint for the later cards.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#BBF7D0")); // Light Green Border
        paint.setStrokeWidth(1);
        canvas.drawRoundRect(rect1, 6, 6, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(8.5f);
        paint.setColor(Color.parseColor("#166534")); // Dark Green
        canvas.drawText("TOTAL RECEIVED (IN)", kpi1X + 10, y + 16, paint);

        paint.setTextSize(12);
        paint.setColor(Color.parseColor("#15803D")); // Sleek Green
        String inFlowStr = "+ Rs. " + INT_FMT.format(stats.totalInflow);
        canvas.drawText(inFlowStr, kpi1X + 10, y + 34, paint);

        paint.setTextSize(8);
        paint.setColor(Color.parseColor("#166534"));
        // The count sits a fixed 45 points left of the card's right edge, on the same baseline as
        // the amount.
        canvas.drawText("(" + stats.inflowCount + " txns)", kpi1X + cardW - 45, y + 34, paint);

        // Draw Sent (OUT) Card
        int kpi2X = kpi1X + cardW + margin;
        // The style is still FILL from the text drawn above, so this call paints the background.
        RectF rect2 = new RectF(kpi2X, y, kpi2X + cardW, y + cardH);
        paint.setColor(Color.parseColor("#FEF2F2")); // Light Red Background
        canvas.drawRoundRect(rect2, 6, 6, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#FECACA")); // Light Red Border
        canvas.drawRoundRect(rect2, 6, 6, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(8.5f);
        paint.setColor(Color.parseColor("#991B1B")); // Dark Red
        canvas.drawText("TOTAL SENT (OUT)", kpi2X + 10, y + 16, paint);

        paint.setTextSize(12);
        paint.setColor(Color.parseColor("#DC2626")); // Premium Red
        String outFlowStr = "- Rs. " + INT_FMT.format(stats.totalOutflow);
        canvas.drawText(outFlowStr, kpi2X + 10, y + 34, paint);

        paint.setTextSize(8);
        paint.setColor(Color.parseColor("#991B1B"));
        canvas.drawText("(" + stats.outflowCount + " txns)", kpi2X + cardW - 45, y + 34, paint);

        // Draw Net Balance Card
        int kpi3X = kpi2X + cardW + margin;
        RectF rect3 = new RectF(kpi3X, y, kpi3X + cardW, y + cardH);
        paint.setColor(Color.parseColor("#F5F3FF")); // Light Indigo Background
        canvas.drawRoundRect(rect3, 6, 6, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#DDD6FE")); // Light Indigo Border
        canvas.drawRoundRect(rect3, 6, 6, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(8.5f);
        paint.setColor(Color.parseColor("#5B21B6")); // Dark Violet
        canvas.drawText("NET KHATA BALANCE", kpi3X + 10, y + 16, paint);

        paint.setTextSize(12);
        // The sign and colour come from netBalance, and its absolute value is formatted so the
        // minus is not doubled; zero counts as positive.
        String netSign = stats.netBalance >= 0 ? "+ " : "- ";
        paint.setColor(stats.netBalance >= 0 ? Color.parseColor("#4338CA") : Color.parseColor("#DC2626"));
        String netBalStr = netSign + "Rs. " + CURRENCY_FMT.format(Math.abs(stats.netBalance));
        canvas.drawText(netBalStr, kpi3X + 10, y + 34, paint);

        // Returns the bottom of the cards plus a 14-point gap, y + 62.
        return y + cardH + 14;
    }

    /**
     * Draws the dark column header and returns y + 24. The column x offsets here must match those
     * in drawTransactionRow, and the amount heading is right-aligned 8 points inside the margin,
     * like the row amounts.
     */
    private static int drawTableHeader(Canvas canvas, Paint paint, int y) {
        int headerH = 22;
        RectF bgRect = new RectF(MARGIN, y, PAGE_WIDTH - MARGIN, y + headerH);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#1E293B")); // Slate-800 Header Background
        canvas.drawRoundRect(bgRect, 4, 4, paint);

        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(8);

        int textBaselineY = y + 15;
        // Columns: #, Date, Channel, Type, Counterparty, TrxID, Amount
        canvas.drawText("#", MARGIN + 6, textBaselineY, paint);
        canvas.drawText("DATE & TIME", MARGIN + 26, textBaselineY, paint);
        canvas.drawText("BANK / WALLET", MARGIN + 115, textBaselineY, paint);
        canvas.drawText("TYPE", MARGIN + 195, textBaselineY, paint);
        canvas.drawText("COUNTERPARTY / PURPOSE", MARGIN + 235, textBaselineY, paint);
        canvas.drawText("TID", MARGIN + 380, textBaselineY, paint);

        // Right aligned "AMOUNT"
        String headerAmt = "AMOUNT (PKR)";
        float headerAmtW = paint.measureText(headerAmt);
        canvas.drawText(headerAmt, PAGE_WIDTH - MARGIN - 8 - headerAmtW, textBaselineY, paint);

        return y + headerH + 2;
    }

    /**
     * Paints one 24-point row whose top is y and does not advance y. Even indexes get a light fill
     * and odd ones white, which gives alternating stripes, and a bottom border is drawn at y + 24.
     */
    private static void drawTransactionRow(Canvas canvas, Paint paint, int y, int index, DatabaseHelper.TransactionItem tx) {
        int rowH = 24;
        // Alternating Row Background
        RectF bgRect = new RectF(MARGIN, y, PAGE_WIDTH - MARGIN, y + rowH);
        paint.setStyle(Paint.Style.FILL);
        if (index % 2 == 0) {
            paint.setColor(Color.parseColor("#F8FAFC")); // Slate-50
            canvas.drawRect(bgRect, paint);
        } else {
            paint.setColor(Color.WHITE);
            canvas.drawRect(bgRect, paint);
        }

        // Draw subtle bottom border for rows
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#E2E8F0")); // Slate-200 Border
        paint.setStrokeWidth(0.5f);
        canvas.drawLine(MARGIN, y + rowH, PAGE_WIDTH - MARGIN, y + rowH, paint);

        paint.setStyle(Paint.Style.FILL);
        int textBaselineY = y + 16;

        // 1. Row Number
        paint.setColor(Color.parseColor("#64748B"));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        paint.setTextSize(7.5f);
        canvas.drawText(String.valueOf(index), MARGIN + 6, textBaselineY, paint);

        // 2. Date & Time (Trimmed)
        paint.setColor(Color.parseColor("#334155"));
        String dateStr = tx.createdAt != null ? tx.createdAt : "";
        // Text longer than 16 characters keeps only characters 5 to 15; for text laid out as
        // yyyy-MM-dd HH:mm:ss that leaves MM-dd HH:mm. Shorter strings are drawn whole.
        if (dateStr.length() > 16) dateStr = dateStr.substring(5, 16);
        canvas.drawText(dateStr, MARGIN + 26, textBaselineY, paint);

        // 3. Channel (UPPERCASE friendly name)
        String chName = VoiceEngine.getChannelVoiceName(tx.channel).toUpperCase();
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setColor(Color.parseColor("#0F172A"));
        // The channel name is cut to 72 points so that it stays inside its column.
        canvas.drawText(truncateText(paint, chName, 72), MARGIN + 115, textBaselineY, paint);

        // 4. Transaction Type (IN / OUT)
        boolean isInflow = "inflow".equalsIgnoreCase(tx.type);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        if (isInflow) {
            paint.setColor(Color.parseColor("#15803D")); // Sleek Green
            canvas.drawText("↓ IN", MARGIN + 195, textBaselineY, paint);
        } else {
            paint.setColor(Color.parseColor("#DC2626")); // Premium Red
            canvas.drawText("↑ OUT", MARGIN + 195, textBaselineY, paint);
        }

        // 5. Counterparty / Purpose
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        paint.setColor(Color.parseColor("#1E293B"));
        String counterparty = isInflow ? "From: " + (tx.sender != null ? tx.sender : "Customer") 
                                        : "To: " + (tx.recipient != null ? tx.recipient : "Beneficiary");
        
        // Append purpose if specified
        if (tx.purpose != null && !tx.purpose.isEmpty() && !"Payment".equalsIgnoreCase(tx.purpose)) {
            counterparty += " (" + tx.purpose + ")";
        }
        canvas.drawText(truncateText(paint, counterparty, 140), MARGIN + 235, textBaselineY, paint);

        // 6. Transaction ID (Trimmed prefix)
        paint.setColor(Color.parseColor("#64748B"));
        String cleanTrx = tx.trxId != null ? tx.trxId : "N/A";
        // Only the part after the last underscore is shown, e.g. "SMS_ABC123" becomes "ABC123".
        if (cleanTrx.contains("_")) cleanTrx = cleanTrx.substring(cleanTrx.lastIndexOf('_') + 1);
        canvas.drawText(truncateText(paint, cleanTrx, 65), MARGIN + 380, textBaselineY, paint);

        // 7. Amount (Right-aligned professional money format)
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(8.5f);
        // The sign comes from the type, and the amount is right-aligned by subtracting its
        // measured width from the right edge at the bold 8.5 size.
        if (isInflow) {
            paint.setColor(Color.parseColor("#15803D"));
            String amtStr = "+ " + CURRENCY_FMT.format(tx.amount);
            float amtW = paint.measureText(amtStr);
            canvas.drawText(amtStr, PAGE_WIDTH - MARGIN - 8 - amtW, textBaselineY, paint);
        } else {
            paint.setColor(Color.parseColor("#DC2626"));
            String amtStr = "- " + CURRENCY_FMT.format(tx.amount);
            float amtW = paint.measureText(amtStr);
            canvas.drawText(amtStr, PAGE_WIDTH - MARGIN - 8 - amtW, textBaselineY, paint);
        }
    }

    private static void drawPageFooter(Canvas canvas, Paint paint, int pageNum) {
        // The footer baseline is fixed at 842 - 42 = 800, with a divider at 788 that lies inside
        // the 40-point zone the row loop keeps clear above the bottom margin.
        int footerY = PAGE_HEIGHT - 42;

        // Divider Line
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#CBD5E1")); // Slate-300
        paint.setStrokeWidth(0.5f);
        canvas.drawLine(MARGIN, footerY - 12, PAGE_WIDTH - MARGIN, footerY - 12, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#64748B")); // Slate-500
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        paint.setTextSize(7.5f);
        canvas.drawText("PayVox Intelligent Business Audio Soundbox  •  Automated Khata Ledger", MARGIN, footerY, paint);

        String pageNumStr = "Page " + pageNum;
        float pageNumW = paint.measureText(pageNumStr);
        canvas.drawText(pageNumStr, PAGE_WIDTH - MARGIN - pageNumW, footerY, paint);
    }

    /**
     * Returns the text unchanged if it fits maxWidth. Otherwise it drops one trailing character at
     * a time until the text plus "..." fits, but never below 3 characters, so a very narrow limit
     * can still be exceeded. Widths use the paint's current size and typeface, so callers set
     * those first.
     */
    private static String truncateText(Paint paint, String text, float maxWidth) {
        if (text == null) return "";
        float width = paint.measureText(text);
        if (width <= maxWidth) return text;

        String ellipsis = "...";
        String result = text;
        while (result.length() > 3 && paint.measureText(result + ellipsis) > maxWidth) {
            result = result.substring(0, result.length() - 1);
        }
        return result + ellipsis;
    }

    public static void openPdf(Context context, File pdfFile) {
        try {
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider" whose paths cover the file; otherwise getUriForFile throws and the
            // toast is shown.
            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", pdfFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, "application/pdf");
            // The read grant lets the chosen viewer open the content URI; NEW_TASK is set on both
            // intents so the chooser can start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent chooser = Intent.createChooser(intent, "Open PDF Statement with");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception e) {
            Toast.makeText(context, "Could not open PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
