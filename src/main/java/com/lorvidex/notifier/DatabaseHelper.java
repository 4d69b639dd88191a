/*
 * Keeps a local ledger of money transactions in one SQLite table and answers totals and listings
 * over a date range. Callers share one helper obtained from getInstance. insertTransaction
 * lower-cases channel and type and stores a prefixed trx_id. getStats and getTransactions
 * lower-case the channel filter in the same way, so stored and queried values match. Every public
 * instance method is synchronized on that single helper, so reads and writes through it run one at
 * a time. When the schema version changes, the table is rebuilt and its rows are carried over.
 */
package com.lorvidex.notifier;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "PayVoxShopKhata.db";
    private static final int DATABASE_VERSION = 2;
    /**
     * Built from the application context, so the helper that lives for the whole process holds no
     * Activity.
     */
    private static DatabaseHelper instance;

    public static final String TABLE_TX = "transactions";
    public static final String COL_ID = "id";
    public static final String COL_TRX_ID = "trx_id";
    public static final String COL_AMOUNT = "amount";
    public static final String COL_TYPE = "type"; // inflow / outflow
    public static final String COL_CHANNEL = "channel";
    public static final String COL_SENDER = "sender";
    public static final String COL_RECIPIENT = "recipient";
    public static final String COL_PURPOSE = "purpose";
    /**
     * Stored as text, so the BETWEEN filters below compare strings. Bounds must use the same
     * zero-padded layout, such as "yyyy-MM-dd 23:59:59", or the range will not order correctly.
     */
    public static final String COL_CREATED_AT = "created_at"; // YYYY-MM-DD HH:MM:SS

    /**
     * Synchronized so that two threads making the first call cannot each build a helper.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE trx_id supports both the duplicate lookup and the REPLACE conflict rule in
        // insertTransaction.
        String createTable = "CREATE TABLE " + TABLE_TX + " (" +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_TRX_ID + " TEXT UNIQUE, " +
                COL_AMOUNT + " REAL NOT NULL, " +
                COL_TYPE + " TEXT DEFAULT 'inflow', " +
                COL_CHANNEL + " TEXT DEFAULT 'lorvidex', " +
                COL_SENDER + " TEXT, " +
                COL_RECIPIENT + " TEXT, " +
                COL_PURPOSE + " TEXT, " +
                COL_CREATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP" +
                ");";
        db.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The ledger is kept: the old table's rows move into the new one by the columns both share
        db.execSQL("ALTER TABLE " + TABLE_TX + " RENAME TO " + TABLE_TX + "_old");
        // Must run after the rename, because the fresh table takes the original name.
        onCreate(db);
        // LIMIT 0 reads no rows; the query runs only to learn the old table's column names.
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_TX + "_old LIMIT 0", null);
        List<String> cols = new ArrayList<>(Arrays.asList(c.getColumnNames()));
        c.close();
        // Keeps only the old columns that the new schema also defines, in the old table's order.
        // The same list is used on both sides of the INSERT ... SELECT, so values line up by name.
        // A column missing from the old table gets the new table's DEFAULT.
        cols.retainAll(Arrays.asList(COL_ID, COL_TRX_ID, COL_AMOUNT, COL_TYPE, COL_CHANNEL, COL_SENDER, COL_RECIPIENT, COL_PURPOSE, COL_CREATED_AT));
        String shared = TextUtils.join(", ", cols);
        db.execSQL("INSERT INTO " + TABLE_TX + " (" + shared + ") SELECT " + shared + " FROM " + TABLE_TX + "_old");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TX + "_old");
    }

    /**
     * Returns false when a row with the derived trx_id already exists. Otherwise it returns true
     * when the insert yields a row id.
     */
    public synchronized boolean insertTransaction(String trxId, double amount, String type, String channel, String sender, String recipient, String purpose) {
        SQLiteDatabase db = getWritableDatabase();
        
        // 1. Normalize inputs
        String safeChannel = channel != null ? channel.toLowerCase() : "lorvidex";
        // getStats only counts the exact values 'inflow' and 'outflow', so any other type is
        // stored but falls into neither total.
        String safeType = type != null ? type.toLowerCase() : "inflow";
        
        // 2. Generate a metadata TX ID if real ID is missing or "N/A"
        String finalTrxId;
        // Any id starting with "TX-GEN-" is regenerated rather than kept. Such inserts skip the
        // duplicate lookup, so every call adds a new row.
        if (trxId == null || trxId.trim().isEmpty() || trxId.equalsIgnoreCase("N/A") || trxId.startsWith("TX-GEN-")) {
            // Math.random() * 9000 gives 0 up to just under 9000; the int cast and +1000 give a
            // suffix from 1000 to 9999.
            finalTrxId = "TX-GEN-" + System.currentTimeMillis() + "-" + ((int) (Math.random() * 9000) + 1000);
        } else {
            // For example, channel "Cash", type "Inflow" and trxId " AB12 " give
            // "cash_inflow_AB12". The same raw id under another channel or type is therefore a
            // separate row.
            finalTrxId = safeChannel + "_" + safeType + "_" + trxId.trim();

            // 3. Prevent duplicates by TRX ID if not N/A
            Cursor c = db.rawQuery("SELECT " + COL_ID + " FROM " + TABLE_TX + " WHERE " + COL_TRX_ID + " = ?", new String[]{finalTrxId});
            if (c.moveToFirst()) {
                c.close();
                return false;
            }
            c.close();
        }

        ContentValues cv = new ContentValues();
        cv.put(COL_TRX_ID, finalTrxId);
        cv.put(COL_AMOUNT, amount);
        cv.put(COL_TYPE, safeType);
        cv.put(COL_CHANNEL, safeChannel);
        cv.put(COL_SENDER, sender);
        cv.put(COL_RECIPIENT, recipient);
        cv.put(COL_PURPOSE, purpose);

        // Timestamp set to current time
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        cv.put(COL_CREATED_AT, timestamp);

        // After the lookup above, REPLACE only matters if a matching trx_id appears in between; it
        // deletes that row and inserts this one under a new id. -1 means the insert failed.
        long res = db.insertWithOnConflict(TABLE_TX, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        return res != -1;
    }

    /**
     * Immutable totals for one query. netBalance is fixed at construction; for example, 500 in and
     * 120 out give 380.
     */
    public static class KhataStats {
        public final double totalInflow;
        public final double totalOutflow;
        public final double netBalance;
        public final int inflowCount;
        public final int outflowCount;

        public KhataStats(double totalInflow, double totalOutflow, int inflowCount, int outflowCount) {
            this.totalInflow = totalInflow;
            this.totalOutflow = totalOutflow;
            this.netBalance = totalInflow - totalOutflow;
            this.inflowCount = inflowCount;
            this.outflowCount = outflowCount;
        }
    }

    public synchronized KhataStats getStats(String startDate, String endDate) {
        return getStats(startDate, endDate, "all");
    }

    /**
     * A null channelFilter or "all" in any letter case means no channel filter.
     */
    public synchronized KhataStats getStats(String startDate, String endDate, String channelFilter) {
        SQLiteDatabase db = getReadableDatabase();
        
        // SUM over no rows is NULL, so COALESCE turns it into 0. The COUNT(CASE ...) terms have no
        // ELSE, so non-matching rows yield NULL and are not counted.
        String sql = "SELECT " +
                "COALESCE(SUM(CASE WHEN " + COL_TYPE + " = 'inflow' THEN " + COL_AMOUNT + " ELSE 0 END), 0) AS total_inflow, " +
                "COALESCE(SUM(CASE WHEN " + COL_TYPE + " = 'outflow' THEN " + COL_AMOUNT + " ELSE 0 END), 0) AS total_outflow, " +
                "COUNT(CASE WHEN " + COL_TYPE + " = 'inflow' THEN 1 END) AS inflow_count, " +
                "COUNT(CASE WHEN " + COL_TYPE + " = 'outflow' THEN 1 END) AS outflow_count " +
                "FROM " + TABLE_TX + " " +
                "WHERE " + COL_CREATED_AT + " BETWEEN ? AND ?";
                
        List<String> args = new ArrayList<>();
        args.add(startDate);
        args.add(endDate);

        if (channelFilter != null && !"all".equalsIgnoreCase(channelFilter)) {
            sql += " AND " + COL_CHANNEL + " = ?";
            args.add(channelFilter.toLowerCase());
        }
        
        Cursor c = db.rawQuery(sql, args.toArray(new String[0]));
        
        double inf = 0, out = 0;
        int infCount = 0, outCount = 0;

        // An aggregate query without GROUP BY returns one row even when nothing matches. The zero
        // defaults above cover a cursor with no row.
        if (c.moveToFirst()) {
            inf = c.getDouble(0);
            out = c.getDouble(1);
            infCount = c.getInt(2);
            outCount = c.getInt(3);
        }
        c.close();

        return new KhataStats(inf, out, infCount, outCount);
    }

    public static class TransactionItem {
        public final long id;
        public final String trxId;
        public final double amount;
        public final String type;
        public final String channel;
        public final String sender;
        public final String recipient;
        public final String purpose;
        public final String createdAt;

        public TransactionItem(long id, String trxId, double amount, String type, String channel, String sender, String recipient, String purpose, String createdAt) {
            this.id = id;
            this.trxId = trxId;
            this.amount = amount;
            this.type = type;
            this.channel = channel;
            this.sender = sender;
            this.recipient = recipient;
            this.purpose = purpose;
            this.createdAt = createdAt;
        }
    }

    /**
     * Rows come newest-inserted first, ordered by id rather than by created_at.
     */
    public synchronized List<TransactionItem> getTransactions(String startDate, String endDate, String channelFilter) {
        List<TransactionItem> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        
        String sql = "SELECT * FROM " + TABLE_TX + " WHERE " + COL_CREATED_AT + " BETWEEN ? AND ?";
        List<String> args = new ArrayList<>();
        args.add(startDate);
        args.add(endDate);

        if (channelFilter != null && !"all".equalsIgnoreCase(channelFilter)) {
            sql += " AND " + COL_CHANNEL + " = ?";
            args.add(channelFilter.toLowerCase());
        }

        sql += " ORDER BY " + COL_ID + " DESC";

        Cursor c = db.rawQuery(sql, args.toArray(new String[0]));

        if (c.moveToFirst()) {
            do {
                // SELECT * is read by column name, so the position of columns in the table does
                // not matter here.
                TransactionItem item = new TransactionItem(
                        c.getLong(c.getColumnIndexOrThrow(COL_ID)),
                        c.getString(c.getColumnIndexOrThrow(COL_TRX_ID)),
                        c.getDouble(c.getColumnIndexOrThrow(COL_AMOUNT)),
                        c.getString(c.getColumnIndexOrThrow(COL_TYPE)),
                        c.getString(c.getColumnIndexOrThrow(COL_CHANNEL)),
                        c.getString(c.getColumnIndexOrThrow(COL_SENDER)),
                        c.getString(c.getColumnIndexOrThrow(COL_RECIPIENT)),
                        c.getString(c.getColumnIndexOrThrow(COL_PURPOSE)),
                        c.getString(c.getColumnIndexOrThrow(COL_CREATED_AT))
                );
                list.add(item);
            } while (c.moveToNext());
        }
        c.close();

        return list;
    }
}
