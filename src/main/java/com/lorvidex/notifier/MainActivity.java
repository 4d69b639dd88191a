/*
 * Runs the main dashboard screen: it totals and lists stored payment transactions for a chosen
 * date period and bank or wallet, and lets the user search, share or export them. Both onCreate
 * and onResume first check the license and send the user to activation if it is not active.
 * Whenever the period tab, date picker, spinner or a refresh broadcast changes, loadKhataData is
 * called; it rebuilds the date range with computeDateRange, reads totals from DatabaseHelper,
 * caches the transaction list and passes it to renderTransactionsList. Typing in the search box
 * only filters that cached list again and does not query the database. A permission banner shows
 * what is still missing, SMS permission first and then notification access.
 */
package com.lorvidex.notifier;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The activity keeps a single shared filter state in selectedFilterIndex, customSelectedDate,
 * selectedBankFilter and currentSearchQuery, and every load, share and export reads those fields,
 * so the three outputs always describe the same period and bank.
 */
public class MainActivity extends Activity {

    private TextView tvLicenseBadge;
    private Button btnSoundToggle;

    private LinearLayout llNotifBanner;
    private TextView tvBannerTitle;
    private TextView tvBannerSubtitle;
    private Button btnEnableNotif;
    private Button btnShareSummary;
    private Button btnDownloadPdf;
    private Button btnDownloadPdfHero;

    private static final int SMS_PERMISSION_REQ_CODE = 202;

    /**
     * A new receiver is created in every onResume and unregistered in onPause, so only one is
     * registered while the screen is in the foreground.
     */
    private BroadcastReceiver refreshReceiver;

    private Spinner spinnerBankFilter;
    /**
     * "all" is a sentinel meaning no bank filter; loadKhataData, shareReportViaWhatsApp and
     * handleDownloadPdf compare against it case-insensitively, and it is also passed straight to
     * DatabaseHelper as the channel argument.
     */
    private String selectedBankFilter = "all";
    private EditText etSearchTransactions;
    private TextView btnClearSearch;
    private String currentSearchQuery = "";
    /**
     * Holds the last result of getTransactions for the current period and bank, so
     * renderTransactionsList can filter by search text without another database read; it is
     * replaced, not appended to, on each load.
     */
    private List<DatabaseHelper.TransactionItem> loadedTransactions = new ArrayList<>();

    private TextView tvPeriodTag;
    private TextView tvNetBalance;
    private TextView tvTotalInflowSummary;
    private TextView tvTotalOutflowSummary;

    private TextView tvJazzNetBalance;
    private TextView tvJazzInflow;
    private TextView tvJazzOutflow;

    private TextView tvEasyNetBalance;
    private TextView tvEasyInflow;
    private TextView tvEasyOutflow;

    private Button btnFilterToday;
    private Button btnFilterYesterday;
    private Button btnFilterMonth;
    private Button btnFilterCalendar;
    private TextView tvDateRangeLabel;
    private LinearLayout llEmptyState;
    private LinearLayout llTransactionsList;

    /**
     * Index 3 is set only by the date picker callback, never by selectFilterTab from a tab tap;
     * the order must match the button array in updateTabButtonStyles.
     */
    private int selectedFilterIndex = 0; // 0=Today, 1=Yesterday, 2=This Month, 3=Calendar Date
    /**
     * Written only by the date picker and never cleared when another tab is chosen, so it keeps
     * the last picked day until a new one is picked.
     */
    private String customSelectedDate = null; // "yyyy-MM-dd"

    /**
     * Used for net balances and per-row amounts: 1234.5 becomes "1,234.50".
     */
    private final DecimalFormat currencyFmt = new DecimalFormat("#,##0.00");
    /**
     * Used for summary inflow and outflow: DecimalFormat rounds half-even by default, so 1234.5
     * shows as "1,234" while 1235.5 shows as "1,236".
     */
    private final DecimalFormat intCurrencyFmt = new DecimalFormat("#,##0");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The license gate runs before setContentView, so on an inactive license no views are
        // inflated. The early return stops initViews and the listeners from running on a finishing
        // activity, where findViewById would return null.
        super.onCreate(savedInstanceState);

        // 1. Gate check: If the license is expired or cleared, redirect to activation screen
        if (!LicenseManager.isLicenseActive(this)) {
            redirectToActivation();
            return;
        }

        // setupFilterTabs and setupClickListeners dereference the buttons bound here, so initViews
        // must run before them.
        setContentView(R.layout.activity_main);

        // 2. Initialize UI components
        initViews();

        // 3. Setup listeners
        setupFilterTabs();
        setupClickListeners();

        // 4. Initial Permissions check
        checkPermissions();

        // 5. Perform background check for blacklisted status
        LicenseManager.checkBlacklistAsync(this);
    }

    /**
     * Binds every view once and then paints the sound toggle and license badge from their current
     * state. setupBankFilterSpinner is called here because it needs the spinner reference just
     * found.
     */
    private void initViews() {
        tvLicenseBadge = findViewById(R.id.tvLicenseBadge);
        btnSoundToggle = findViewById(R.id.btnSoundToggle);

        llNotifBanner = findViewById(R.id.llNotifBanner);
        tvBannerTitle = findViewById(R.id.tvBannerTitle);
        tvBannerSubtitle = findViewById(R.id.tvBannerSubtitle);
        btnEnableNotif = findViewById(R.id.btnEnableNotif);

        tvPeriodTag = findViewById(R.id.tvPeriodTag);
        tvNetBalance = findViewById(R.id.tvNetBalance);
        tvTotalInflowSummary = findViewById(R.id.tvTotalInflowSummary);
        tvTotalOutflowSummary = findViewById(R.id.tvTotalOutflowSummary);
        btnShareSummary = findViewById(R.id.btnShareSummary);
        btnDownloadPdfHero = findViewById(R.id.btnDownloadPdfHero);
        btnDownloadPdf = findViewById(R.id.btnDownloadPdf);

        tvJazzNetBalance = findViewById(R.id.tvJazzNetBalance);
        tvJazzInflow = findViewById(R.id.tvJazzInflow);
        tvJazzOutflow = findViewById(R.id.tvJazzOutflow);

        tvEasyNetBalance = findViewById(R.id.tvEasyNetBalance);
        tvEasyInflow = findViewById(R.id.tvEasyInflow);
        tvEasyOutflow = findViewById(R.id.tvEasyOutflow);

        btnFilterToday = findViewById(R.id.btnFilterToday);
        btnFilterYesterday = findViewById(R.id.btnFilterYesterday);
        btnFilterMonth = findViewById(R.id.btnFilterMonth);
        btnFilterCalendar = findViewById(R.id.btnFilterCalendar);
        tvDateRangeLabel = findViewById(R.id.tvDateRangeLabel);
        llEmptyState = findViewById(R.id.llEmptyState);
        llTransactionsList = findViewById(R.id.llTransactionsList);

        spinnerBankFilter = findViewById(R.id.spinnerBankFilter);
        setupBankFilterSpinner();

        etSearchTransactions = findViewById(R.id.etSearchTransactions);
        btnClearSearch = findViewById(R.id.btnClearSearch);

        updateSoundToggleUI();
        updateLicenseBadge();
    }

    /**
     * The day count comes from LicenseManager on each call, so it is current only as of the last
     * initViews, since onResume does not refresh the badge.
     */
    private void updateLicenseBadge() {
        long days = LicenseManager.getRemainingDays(this);
        tvLicenseBadge.setText("🟢 " + days + "d Active");
    }

    /**
     * The label and color are read from VoiceEngine rather than kept in a field, so the button
     * always shows the persisted setting after a toggle.
     */
    private void updateSoundToggleUI() {
        boolean soundOn = VoiceEngine.getInstance(this).isSoundEnabled();
        if (soundOn) {
            btnSoundToggle.setText("🔊 Voice ON");
            btnSoundToggle.setTextColor(Color.parseColor("#6D28D9"));
        } else {
            btnSoundToggle.setText("🔇 Voice OFF");
            btnSoundToggle.setTextColor(Color.parseColor("#94A3B8"));
        }
    }

    /**
     * Builds a fixed list of bank keys with labels and icons; each key is what selectedBankFilter
     * becomes and is passed as the channel argument to DatabaseHelper queries. The first entry,
     * "all", is position 0, so the spinner starts with no bank filter.
     */
    private void setupBankFilterSpinner() {
        if (spinnerBankFilter == null) return;
        final List<BankOption> options = new ArrayList<>();
        options.add(new BankOption("all", "All Banks & Wallets", R.drawable.ic_bank_all));
        options.add(new BankOption("lorvidex", "LorviDex", R.drawable.ic_bank_lorvidex));
        options.add(new BankOption("easypaisa", "Easypaisa", R.drawable.ic_bank_easypaisa));
        options.add(new BankOption("ubl", "UBL", R.drawable.ic_bank_ubl));
        options.add(new BankOption("hbl", "HBL Bank", R.drawable.ic_bank_hbl));
        options.add(new BankOption("nbp", "National Bank (NBP)", R.drawable.ic_bank_nbp));
        options.add(new BankOption("meezan", "Meezan Bank", R.drawable.ic_bank_meezan));
        options.add(new BankOption("alfalah", "Bank Alfalah", R.drawable.ic_bank_alfalah));
        options.add(new BankOption("allied", "Allied Bank", R.drawable.ic_bank_allied));
        options.add(new BankOption("alhabib", "Bank AL Habib", R.drawable.ic_bank_alhabib));
        options.add(new BankOption("mcb", "MCB Bank", R.drawable.ic_bank_mcb));
        options.add(new BankOption("bop", "Bank of Punjab", R.drawable.ic_bank_bop));
        options.add(new BankOption("askari", "Askari Bank", R.drawable.ic_bank_askari));
        options.add(new BankOption("faysal", "Faysal Bank", R.drawable.ic_bank_faysal));
        options.add(new BankOption("jsbank", "JS Bank", R.drawable.ic_bank_jsbank));
        options.add(new BankOption("soneri", "Soneri Bank", R.drawable.ic_bank_soneri));
        options.add(new BankOption("sadapay", "SadaPay", R.drawable.ic_bank_sadapay));
        options.add(new BankOption("nayapay", "NayaPay", R.drawable.ic_bank_nayapay));
        options.add(new BankOption("bankislami", "BankIslami", R.drawable.ic_bank_bankislami));
        options.add(new BankOption("albaraka", "Al Baraka Bank", R.drawable.ic_bank_albaraka));
        options.add(new BankOption("dib", "Dubai Islamic Bank", R.drawable.ic_bank_dib));
        options.add(new BankOption("scb", "Standard Chartered", R.drawable.ic_bank_scb));

        BankSpinnerAdapter adapter = new BankSpinnerAdapter(this, options);
        spinnerBankFilter.setAdapter(adapter);
        // Choosing any option reloads stats and transactions immediately; the list itself, not the
        // adapter, is used to map the position back to its key.
        spinnerBankFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                BankOption opt = options.get(position);
                selectedBankFilter = opt.key;
                loadKhataData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Wires the sound toggle, search box, clear button, permission button, share button and both
     * PDF buttons; both PDF buttons share one listener so they always export the same report.
     */
    private void setupClickListeners() {
        btnSoundToggle.setOnClickListener(v -> {
            // The new state is the opposite of the stored one; the toast reads the old value, so
            // !current is true exactly when voice has just been turned on.
            boolean current = VoiceEngine.getInstance(this).isSoundEnabled();
            VoiceEngine.getInstance(this).setSoundEnabled(!current);
            updateSoundToggleUI();

            String msg = !current ? "Soundbox Voice Enabled" : "Soundbox Voice Muted";
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        });

        if (etSearchTransactions != null) {
            etSearchTransactions.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The raw text is kept as typed; trimming and lowercasing happen in
                    // renderTransactionsList, so a query of only spaces matches everything.
                    currentSearchQuery = s.toString();
                    if (btnClearSearch != null) {
                        // The clear button appears whenever the text is not empty, even if it is
                        // only spaces.
                        btnClearSearch.setVisibility(currentSearchQuery.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    // Only the cached list is filtered again here, so typing never changes the
                    // totals at the top, which still reflect the period and bank alone.
                    renderTransactionsList();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        if (btnClearSearch != null) {
            btnClearSearch.setOnClickListener(v -> {
                if (etSearchTransactions != null) {
                    // Setting empty text fires onTextChanged above, which resets
                    // currentSearchQuery, hides this button and re-renders, so nothing more is
                    // needed here.
                    etSearchTransactions.setText("");
                }
            });
        }

        btnEnableNotif.setOnClickListener(v -> {
            handleAllowAllPermissions();
        });

        btnShareSummary.setOnClickListener(v -> {
            shareReportViaWhatsApp();
        });

        View.OnClickListener pdfListener = v -> {
            handleDownloadPdf();
        };

        if (btnDownloadPdf != null) {
            btnDownloadPdf.setOnClickListener(pdfListener);
        }
        if (btnDownloadPdfHero != null) {
            btnDownloadPdfHero.setOnClickListener(pdfListener);
        }
    }

    /**
     * Today, yesterday and this month select a tab directly; the calendar tab opens a picker and
     * only switches to index 3 once a date is confirmed.
     */
    private void setupFilterTabs() {
        btnFilterToday.setOnClickListener(v -> selectFilterTab(0));
        btnFilterYesterday.setOnClickListener(v -> selectFilterTab(1));
        btnFilterMonth.setOnClickListener(v -> selectFilterTab(2));
        btnFilterCalendar.setOnClickListener(v -> showDatePickerDialog());
        updateTabButtonStyles();
    }

    private void selectFilterTab(int index) {
        selectedFilterIndex = index;
        // Leaving the custom tab restores the button's generic label, but customSelectedDate keeps
        // its value.
        if (index != 3) {
            btnFilterCalendar.setText("📅 Custom");
        }
        updateTabButtonStyles();
        loadKhataData();
    }

    /**
     * The picker opens on today's date; on confirm it stores the day as a yyyy-MM-dd key, shows it
     * on the calendar button, switches to index 3 and reloads.
     */
    private void showDatePickerDialog() {
        Calendar cal = Calendar.getInstance();
        DatePickerDialog picker = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            cal.set(Calendar.YEAR, year);
            // DatePickerDialog reports a zero-based month, the same numbering Calendar.MONTH uses,
            // so it is stored without adjustment.
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            SimpleDateFormat keyFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat displayFmt = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            // This key is later joined with a time of day in computeDateRange, so its format must
            // match the stored timestamps the database compares against.
            customSelectedDate = keyFmt.format(cal.getTime());
            String displayStr = displayFmt.format(cal.getTime());

            btnFilterCalendar.setText("📅 " + displayStr);
            // The index is set only after customSelectedDate is filled, so computeDateRange never
            // sees index 3 with a date from a cancelled picker.
            selectedFilterIndex = 3;
            updateTabButtonStyles();
            loadKhataData();
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        picker.show();
    }

    /**
     * The array position equals the filter index, so the selected tab is the button at
     * selectedFilterIndex; the others are reset so that only one tab looks active.
     */
    private void updateTabButtonStyles() {
        Button[] tabs = {btnFilterToday, btnFilterYesterday, btnFilterMonth, btnFilterCalendar};
        for (int i = 0; i < tabs.length; i++) {
            if (i == selectedFilterIndex) {
                tabs[i].setBackground(ContextCompat.getDrawable(this, R.drawable.tab_selected));
                tabs[i].setTextColor(Color.WHITE);
                tabs[i].setTypeface(null, android.graphics.Typeface.BOLD);
            } else {
                tabs[i].setBackgroundColor(Color.TRANSPARENT);
                tabs[i].setTextColor(Color.parseColor("#64748B"));
                tabs[i].setTypeface(null, android.graphics.Typeface.NORMAL);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 1. Re-verify gate on resume
        if (!LicenseManager.isLicenseActive(this)) {
            // Checked again because the license can expire or be cleared while the screen is in
            // the background; returning skips the receiver registration, which onPause would
            // otherwise have to undo.
            redirectToActivation();
            return;
        }

        // 2. Refresh permissions and read counts from DB
        updatePermissionBanner();
        // Reloads on every return to the screen so rows added while it was paused appear, since
        // the refresh receiver is not registered then.
        loadKhataData();

        // 3. Background blacklist check; on block, notify and go back to activation
        LicenseManager.checkBlacklistAsync(this, () -> {
            // The block callback is moved onto the main thread because it shows a toast and starts
            // an activity.
            runOnUiThread(() -> {
                Toast.makeText(this, "🚫 Yeh device block kar di gayi hai (Phone Changed / Admin Block).", Toast.LENGTH_LONG).show();
                redirectToActivation();
            });
        });

        // 4. Request system rebind of the Notification Listener when access is granted
        boolean hasNotifAccess = NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName());
        // requestRebind exists only from API 24, and it is asked for only when the user has
        // already granted listener access; any failure is ignored because the dashboard still
        // works without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && hasNotifAccess) {
            try {
                ComponentName cn = new ComponentName(this, PaymentNotificationListener.class);
                PaymentNotificationListener.requestRebind(cn);
            } catch (Exception e) {
                // Ignore
            }
        }

        // 5. Register dynamic receiver for real-time updates
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each refresh broadcast rebuilds the whole dashboard with the current filters, on
                // the main thread because it touches views.
                runOnUiThread(() -> loadKhataData());
            }
        };
        // From API 33 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. Older versions take no
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(refreshReceiver, new IntentFilter("com.rizzleshop.ACTION_REFRESH_KHATA"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(refreshReceiver, new IntentFilter("com.rizzleshop.ACTION_REFRESH_KHATA"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering can throw if registration never happened, for example when onResume
        // returned early at the license check, so the exception is ignored.
        if (refreshReceiver != null) {
            try {
                unregisterReceiver(refreshReceiver);
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * The banner is hidden only when both the runtime permissions and notification listener access
     * are granted. When shown, the subtitle and button text describe the SMS permission if it is
     * missing, and the notification access otherwise, matching the order handleAllowAllPermissions
     * follows.
     */
    private void updatePermissionBanner() {
        boolean runtimePerms = PermissionHelper.hasAllRequiredPermissions(this);
        // Listener access is detected by whether this package appears among the enabled listener
        // packages, the same test used in onResume and handleAllowAllPermissions.
        boolean notifAccess = NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName());

        if (runtimePerms && notifAccess) {
            llNotifBanner.setVisibility(View.GONE);
        } else {
            llNotifBanner.setVisibility(View.VISIBLE);
            if (tvBannerTitle != null) {
                tvBannerTitle.setText("\u26a0\ufe0f \u062a\u0645\u0627\u0645 \u067e\u0631\u0645\u06cc\u0634\u0646\u0632 \u0622\u0646 \u06a9\u0631\u06cc\u06ba (Permissions Required)");
            }
            if (tvBannerSubtitle != null) {
                StringBuilder reason = new StringBuilder();
                if (!runtimePerms) {
                    reason.append("\u0627\u062f\u0627\u0626\u06cc\u06af\u06cc \u06a9\u06cc \u0622\u0648\u0627\u0632 \u0633\u0646\u0646\u06d2 \u06a9\u06d2 \u0644\u06cc\u06d2 SMS \u067e\u0631\u0645\u06cc\u0634\u0646 \u0627\u0644\u0627\u0624 \u06a9\u0631\u06cc\u06ba\u06d4 (Android 13+ \u0645\u06cc\u06ba 3 \u0646\u0642\u0637\u06d2 \u22ee \u2192 Allow restricted settings \u0622\u0646 \u06a9\u0631\u06cc\u06ba)");
                } else {
                    reason.append("\u0627\u06af\u0631 JazzCash \u06a9\u0627 SMS \u0646\u06c1 \u0622\u0626\u06d2 \u062a\u0648 \u0627\u06cc\u067e \u0646\u0648\u0679\u06cc\u0641\u06a9\u06cc\u0634\u0646 \u067e\u06a9\u0691\u0646\u06d2 \u06a9\u06d2 \u0644\u06cc\u06d2 Notification Access \u0622\u0646 \u06a9\u0631\u06cc\u06ba\u06d4");
                }
                tvBannerSubtitle.setText(reason.toString());
            }
            if (btnEnableNotif != null) {
                btnEnableNotif.setText(!runtimePerms ? "\u26a1 Allow SMS Permission (\u0627\u0644\u0627\u0624 \u06a9\u0631\u06cc\u06ba)" : "\ud83d\udd14 Enable Notification Access (\u0622\u0646 \u06a9\u0631\u06cc\u06ba)");
            }
        }
    }

    /**
     * Handles one missing grant per tap: if runtime permissions are missing it delegates to
     * PermissionHelper and stops; only when they are all granted does it open the notification
     * listener settings. Nothing happens once both are granted.
     */
    private void handleAllowAllPermissions() {
        // 1. Check SMS Runtime Permission first (if not granted)
        if (!PermissionHelper.hasAllRequiredPermissions(this)) {
            PermissionHelper.handleSmartSmsPermission(this);
            return;
        }

        // 2. Check Notification Listener Access; open the system settings screen if missing
        boolean hasNotifAccess = NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName());
        if (!hasNotifAccess) {
            try {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                startActivity(intent);
                Toast.makeText(this, "PayVox ko dhoondh kar Notification Access ON karein", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // Some devices have no screen for the listener settings action, so starting it
                // throws and the general settings screen is opened instead.
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        }
    }

    /**
     * Asks for missing runtime permissions at startup and paints the banner; the banner is
     * refreshed again from onRequestPermissionsResult once the user answers.
     */
    private void checkPermissions() {
        if (!PermissionHelper.hasAllRequiredPermissions(this)) {
            PermissionHelper.requestAppPermissions(this);
        }
        updatePermissionBanner();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The banner is refreshed before PermissionHelper handles the result, so it already
        // reflects the new grants whatever that helper does next.
        updatePermissionBanner();
        PermissionHelper.onPermissionResult(this);
    }

    // --- Adapter & Model for Icon Bank Selection ---
    public static class BankOption {
        /**
         * The key is the channel value stored in selectedBankFilter and passed to queries; the
         * label is what the row shows.
         */
        public final String key;
        public final String label;
        public final int iconResId;

        public BankOption(String key, String label, int iconResId) {
            this.key = key;
            this.label = label;
            this.iconResId = iconResId;
        }

        /**
         * ArrayAdapter and the spinner's accessibility text fall back to toString, so it returns
         * the readable label.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * A spinner adapter that shows each bank with its logo and label, using the same custom row
     * for the closed spinner and its drop-down.
     */
    public static class BankSpinnerAdapter extends ArrayAdapter<BankOption> {
        private final LayoutInflater inflater;

        public BankSpinnerAdapter(Context context, List<BankOption> items) {
            // A resource id of 0 is passed because ArrayAdapter's own text view is never used;
            // createItemView inflates and fills every row.
            super(context, 0, items);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        /**
         * Reuses convertView when given and always overwrites both the image and the text, so a
         * recycled row never keeps the previous bank. Missing child views are skipped instead of
         * failing.
         */
        private View createItemView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_bank_spinner_row, parent, false);
            }
            BankOption item = getItem(position);
            if (item != null) {
                ImageView iv = convertView.findViewById(R.id.ivBankLogo);
                TextView tv = convertView.findViewById(R.id.tvBankName);
                if (iv != null) {
                    iv.setImageResource(item.iconResId);
                }
                if (tv != null) {
                    tv.setText(item.label);
                }
            }
            return convertView;
        }
    }

    public static class ChannelMeta {
        public final String displayName;
        public final int color;

        /**
         * The hex string is parsed once here; Color.parseColor throws IllegalArgumentException on
         * a malformed value, so each literal passed in must be a valid color string.
         */
        public ChannelMeta(String displayName, String hexColor) {
            this.displayName = displayName;
            this.color = Color.parseColor(hexColor);
        }
    }

    /**
     * Maps a free-form channel string to a badge label and color by case-insensitive substring
     * checks in a fixed order, and the first check that matches wins. Some keys are short, such as
     * "js" or "abl", so any channel containing those letters and not matched earlier takes that
     * bank. Null gives a generic "BANK" badge; an unmatched value is shown in upper case with a
     * neutral color.
     */
    public static ChannelMeta getChannelMeta(String rawChannel) {
        if (rawChannel == null) return new ChannelMeta("BANK", "#1E293B");
        String ch = rawChannel.toLowerCase().trim();

        if (ch.contains("lorvidex")) {
            return new ChannelMeta("LORVIDEX", "#ED1C24");
        } else if (ch.contains("easypaisa")) {
            return new ChannelMeta("EASYPAISA", "#00A651");
        } else if (ch.contains("meezan")) {
            return new ChannelMeta("MEEZAN BANK", "#1A365D");
        } else if (ch.contains("alfalah")) {
            return new ChannelMeta("BANK ALFALAH", "#002D62");
        } else if (ch.contains("hbl")) {
            return new ChannelMeta("HBL BANK", "#00593B");
        } else if (ch.contains("ubl")) {
            return new ChannelMeta("UBL", "#0072CE");
        } else if (ch.contains("nbp") || ch.contains("national bank")) {
            return new ChannelMeta("NATIONAL BANK NBP", "#005A36");
        } else if (ch.contains("alhabib") || ch.contains("bahl")) {
            return new ChannelMeta("BANK AL HABIB", "#004B23");
        } else if (ch.contains("mcb")) {
            return new ChannelMeta("MCB BANK", "#EA580C");
        } else if (ch.contains("allied") || ch.contains("abl")) {
            return new ChannelMeta("ALLIED BANK", "#0284C7");
        } else if (ch.contains("bop") || ch.contains("punjab")) {
            return new ChannelMeta("BANK OF PUNJAB", "#EA580C");
        } else if (ch.contains("askari")) {
            return new ChannelMeta("ASKARI BANK", "#15803D");
        } else if (ch.contains("faysal")) {
            return new ChannelMeta("FAYSAL BANK", "#7E22CE");
        } else if (ch.contains("jsbank") || ch.contains("js")) {
            return new ChannelMeta("JS BANK", "#2563EB");
        } else if (ch.contains("soneri")) {
            return new ChannelMeta("SONERI BANK", "#0284C7");
        } else if (ch.contains("sadapay")) {
            return new ChannelMeta("SADAPAY", "#0D9488");
        } else if (ch.contains("nayapay")) {
            return new ChannelMeta("NAYAPAY", "#F97316");
        } else if (ch.contains("bankislami")) {
            return new ChannelMeta("BANKISLAMI", "#16A34A");
        } else if (ch.contains("albaraka")) {
            return new ChannelMeta("AL BARAKA", "#1E3A8A");
        } else if (ch.contains("dib")) {
            return new ChannelMeta("DIB", "#059669");
        } else if (ch.contains("scb")) {
            return new ChannelMeta("STANDARD CHARTERED", "#0369A1");
        }

        // The untrimmed original is upper-cased here, so surrounding spaces in the stored channel
        // stay in the badge text.
        return new ChannelMeta(rawChannel.toUpperCase(), "#334155");
    }

    /**
     * Follows the same ordered substring checks as getChannelMeta, so a badge and its logo agree;
     * both must be changed together. Only this method also matches the full "standard chartered"
     * text, and anything unmatched or null gets the generic logo.
     */
    public static int getBankLogoRes(String rawChannel) {
        if (rawChannel == null) return R.drawable.ic_bank_generic;
        String ch = rawChannel.toLowerCase().trim();

        if (ch.contains("lorvidex")) {
            return R.drawable.ic_bank_lorvidex;
        } else if (ch.contains("easypaisa")) {
            return R.drawable.ic_bank_easypaisa;
        } else if (ch.contains("meezan")) {
            return R.drawable.ic_bank_meezan;
        } else if (ch.contains("alfalah")) {
            return R.drawable.ic_bank_alfalah;
        } else if (ch.contains("hbl")) {
            return R.drawable.ic_bank_hbl;
        } else if (ch.contains("ubl")) {
            return R.drawable.ic_bank_ubl;
        } else if (ch.contains("nbp") || ch.contains("national bank")) {
            return R.drawable.ic_bank_nbp;
        } else if (ch.contains("alhabib") || ch.contains("bahl")) {
            return R.drawable.ic_bank_alhabib;
        } else if (ch.contains("mcb")) {
            return R.drawable.ic_bank_mcb;
        } else if (ch.contains("allied") || ch.contains("abl")) {
            return R.drawable.ic_bank_allied;
        } else if (ch.contains("bop") || ch.contains("punjab")) {
            return R.drawable.ic_bank_bop;
        } else if (ch.contains("askari")) {
            return R.drawable.ic_bank_askari;
        } else if (ch.contains("faysal")) {
            return R.drawable.ic_bank_faysal;
        } else if (ch.contains("jsbank") || ch.contains("js")) {
            return R.drawable.ic_bank_jsbank;
        } else if (ch.contains("soneri")) {
            return R.drawable.ic_bank_soneri;
        } else if (ch.contains("sadapay")) {
            return R.drawable.ic_bank_sadapay;
        } else if (ch.contains("nayapay")) {
            return R.drawable.ic_bank_nayapay;
        } else if (ch.contains("bankislami")) {
            return R.drawable.ic_bank_bankislami;
        } else if (ch.contains("albaraka")) {
            return R.drawable.ic_bank_albaraka;
        } else if (ch.contains("dib")) {
            return R.drawable.ic_bank_dib;
        } else if (ch.contains("scb") || ch.contains("standard chartered")) {
            return R.drawable.ic_bank_scb;
        }

        return R.drawable.ic_bank_generic;
    }

    // --- Loads stats and transactions for the selected period and bank ---
    private void loadKhataData() {
        // The array is {start, end, label}, with start and end as inclusive "yyyy-MM-dd HH:mm:ss"
        // bounds.
        String[] dateRange = computeDateRange(selectedFilterIndex);
        String startDate = dateRange[0];
        String endDate = dateRange[1];
        String label = dateRange[2];

        // The badge text follows the filter index; for a custom date it shows the stored key, or
        // "CUSTOM DATE" if none was picked.
        String periodBadge = "TODAY";
        if (selectedFilterIndex == 1) periodBadge = "YESTERDAY";
        else if (selectedFilterIndex == 2) periodBadge = "THIS MONTH";
        else if (selectedFilterIndex == 3) periodBadge = customSelectedDate != null ? customSelectedDate : "CUSTOM DATE";

        // When a single bank is chosen, its spoken name from VoiceEngine is added to the badge
        // after a bullet.
        if (!"all".equalsIgnoreCase(selectedBankFilter)) {
            periodBadge += " • " + VoiceEngine.getChannelVoiceName(selectedBankFilter).toUpperCase();
        }
        tvPeriodTag.setText(periodBadge);
        tvDateRangeLabel.setText(label);

        // Three separate stats queries run: one for the selected bank, which fills the main card,
        // and two for fixed wallet channels, whose cards always show those channels whatever the
        // spinner says.
        DatabaseHelper db = DatabaseHelper.getInstance(this);

        // Dynamic filtered stats
        DatabaseHelper.KhataStats totalStats = db.getStats(startDate, endDate, selectedBankFilter);
        // Net balance uses two decimals while the inflow and outflow lines below round to whole
        // rupees and add the transaction count in brackets.
        tvNetBalance.setText("Rs. " + currencyFmt.format(totalStats.netBalance));
        tvTotalInflowSummary.setText("↓ In: Rs. " + intCurrencyFmt.format(totalStats.totalInflow) + " (" + totalStats.inflowCount + ")");
        tvTotalOutflowSummary.setText("↑ Out: Rs. " + intCurrencyFmt.format(totalStats.totalOutflow) + " (" + totalStats.outflowCount + ")");

        // Keep LorviDex & Easypaisa cards
        DatabaseHelper.KhataStats jazzStats = db.getStats(startDate, endDate, "lorvidex");
        tvJazzNetBalance.setText("Rs. " + currencyFmt.format(jazzStats.netBalance));
        tvJazzInflow.setText("↓ In: Rs. " + intCurrencyFmt.format(jazzStats.totalInflow));
        tvJazzOutflow.setText("↑ Out: Rs. " + intCurrencyFmt.format(jazzStats.totalOutflow));

        DatabaseHelper.KhataStats easyStats = db.getStats(startDate, endDate, "easypaisa");
        tvEasyNetBalance.setText("Rs. " + currencyFmt.format(easyStats.netBalance));
        tvEasyInflow.setText("↓ In: Rs. " + intCurrencyFmt.format(easyStats.totalInflow));
        tvEasyOutflow.setText("↑ Out: Rs. " + intCurrencyFmt.format(easyStats.totalOutflow));

        // Replaces the cached list before rendering so that any search text still in the box is
        // applied to the new period's rows.
        loadedTransactions = db.getTransactions(startDate, endDate, selectedBankFilter);
        renderTransactionsList();
    }

    /**
     * Clears the list view and rebuilds it from loadedTransactions, keeping only rows whose
     * amount, channel, transaction id, sender, recipient or purpose contains the trimmed,
     * lowercased query. An empty query keeps every row, and an empty result shows the empty-state
     * view instead of rows.
     */
    private void renderTransactionsList() {
        if (llTransactionsList == null) return;
        llTransactionsList.removeAllViews();

        List<DatabaseHelper.TransactionItem> filtered = new ArrayList<>();
        String query = currentSearchQuery.trim().toLowerCase();

        for (DatabaseHelper.TransactionItem tx : loadedTransactions) {
            if (query.isEmpty()) {
                filtered.add(tx);
            } else {
                // The amount is matched two ways: 1500.75 gives "1500" by truncation and
                // "1,500.75" formatted, so both "1500" and "1,500" find it.
                String amtStr = String.valueOf((long) tx.amount);
                String amtFmt = currencyFmt.format(tx.amount).toLowerCase();
                // Null text fields become empty strings, so they never match a non-empty query and
                // never throw.
                String channel = (tx.channel != null) ? tx.channel.toLowerCase() : "";
                String tid = (tx.trxId != null) ? tx.trxId.toLowerCase() : "";
                String sender = (tx.sender != null) ? tx.sender.toLowerCase() : "";
                String recipient = (tx.recipient != null) ? tx.recipient.toLowerCase() : "";
                String purpose = (tx.purpose != null) ? tx.purpose.toLowerCase() : "";

                if (amtStr.contains(query) || amtFmt.contains(query) ||
                        channel.contains(query) || tid.contains(query) ||
                        sender.contains(query) || recipient.contains(query) || purpose.contains(query)) {
                    filtered.add(tx);
                }
            }
        }

        // The early return leaves the list container empty, since removeAllViews already ran
        // above.
        if (filtered.isEmpty()) {
            llEmptyState.setVisibility(View.VISIBLE);
            return;
        }

        llEmptyState.setVisibility(View.GONE);

        LayoutInflater inflater = LayoutInflater.from(this);
        for (DatabaseHelper.TransactionItem tx : filtered) {
            // Each row is inflated with the list as parent but not attached, so the row keeps its
            // layout parameters and is added explicitly at the end of the loop.
            View itemView = inflater.inflate(R.layout.item_transaction, llTransactionsList, false);

            ImageView ivTxBankIcon = itemView.findViewById(R.id.ivTxBankIcon);
            TextView tvTxChannel = itemView.findViewById(R.id.tvTxChannel);
            TextView tvTxAmount = itemView.findViewById(R.id.tvTxAmount);
            TextView tvTxParty = itemView.findViewById(R.id.tvTxParty);
            TextView tvTxPurpose = itemView.findViewById(R.id.tvTxPurpose);
            TextView tvTxId = itemView.findViewById(R.id.tvTxId);
            TextView tvTxTime = itemView.findViewById(R.id.tvTxTime);

            String effectiveChannel = tx.channel;
            // A missing channel or the plain value "bank" is refined by looking for a bank name in
            // the purpose, recipient and sender text; if none is found the original value is kept
            // and falls back to the generic badge and logo.
            if (effectiveChannel == null || "bank".equalsIgnoreCase(effectiveChannel)) {
                // Auto-detect actual bank name from Account titles or purpose text!
                String searchStr = (tx.purpose + " " + tx.recipient + " " + tx.sender);
                String found = PaymentProcessor.detectMentionedBank(searchStr);
                if (found != null) {
                    effectiveChannel = found;
                }
            }

            ChannelMeta meta = getChannelMeta(effectiveChannel);
            tvTxChannel.setText(meta.displayName);
            tvTxChannel.setBackgroundColor(meta.color);

            // Set bank/wallet logo
            if (ivTxBankIcon != null) {
                ivTxBankIcon.setImageResource(getBankLogoRes(effectiveChannel));
            }

            // Any type other than "inflow", including null, is drawn as an outflow, with a minus
            // sign and the recipient instead of the sender.
            boolean isInflow = "inflow".equalsIgnoreCase(tx.type);
            if (isInflow) {
                tvTxAmount.setText("+ Rs. " + currencyFmt.format(tx.amount));
                tvTxAmount.setTextColor(Color.parseColor("#059669"));
                // An empty or null sender shows a fixed placeholder rather than an empty "From:"
                // line; the recipient branch below does the same.
                tvTxParty.setText("From: " + (tx.sender != null && !tx.sender.isEmpty() ? tx.sender : "Customer"));
            } else {
                tvTxAmount.setText("- Rs. " + currencyFmt.format(tx.amount));
                tvTxAmount.setTextColor(Color.parseColor("#E11D48"));
                tvTxParty.setText("Sent To: " + (tx.recipient != null && !tx.recipient.isEmpty() ? tx.recipient : "Recipient"));
            }

            tvTxPurpose.setText(tx.purpose != null && !tx.purpose.isEmpty() ? tx.purpose : "Payment");
            
            String displayTid = (tx.trxId != null) ? tx.trxId : "N/A";
            // Only the text after the last underscore is shown, so an id stored as "X_Y_789"
            // displays as "789"; ids without underscores are shown whole.
            if (displayTid.contains("_")) {
                String[] parts = displayTid.split("_");
                displayTid = parts[parts.length - 1];
            }
            tvTxId.setText("TID: " + displayTid);
            tvTxTime.setText(tx.createdAt != null ? tx.createdAt : "");

            llTransactionsList.addView(itemView);
        }
    }

    /**
     * Builds the same {start, end, label} triple used by the load, share and PDF paths. Each range
     * runs from 00:00:00 on its first day to 23:59:59 on its last, as strings compared against
     * stored timestamps. If today is the 17th, "this month" runs from the 1st to the 17th, not to
     * the month's end.
     */
    private String[] computeDateRange(int filterIndex) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();

        String start, end, label;

        switch (filterIndex) {
            case 1: // Yesterday
                // Stepping DAY_OF_YEAR back by one crosses month and year boundaries correctly, so
                // yesterday from the 1st is the last day of the previous month.
                cal.add(Calendar.DAY_OF_YEAR, -1);
                String yest = sdf.format(cal.getTime());
                start = yest + " 00:00:00";
                end = yest + " 23:59:59";
                label = "Yesterday (" + yest + ")";
                break;
            case 2: // This Month
                cal.set(Calendar.DAY_OF_MONTH, 1);
                String monthStart = sdf.format(cal.getTime());
                // A fresh Calendar is taken for the end because cal has just been moved to the
                // 1st.
                Calendar calEnd = Calendar.getInstance(); // Today
                String todayEnd = sdf.format(calEnd.getTime());
                start = monthStart + " 00:00:00";
                end = todayEnd + " 23:59:59";
                label = "This Month (" + new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(new Date()) + ")";
                break;
            case 3: // Custom Calendar Date
                // Index 3 with no stored date falls back to today's range and label, so the screen
                // still loads.
                if (customSelectedDate != null) {
                    start = customSelectedDate + " 00:00:00";
                    end = customSelectedDate + " 23:59:59";
                    label = "Date: " + customSelectedDate;
                } else {
                    String today = sdf.format(cal.getTime());
                    start = today + " 00:00:00";
                    end = today + " 23:59:59";
                    label = "Today (" + today + ")";
                }
                break;
            default:
                // Today
                String today = sdf.format(cal.getTime());
                start = today + " 00:00:00";
                end = today + " 23:59:59";
                label = "Today (" + today + ")";
                break;
        }
        // Every branch assigns all three values, so the array never holds null.
        return new String[]{start, end, label};
    }

    /**
     * Builds a plain-text summary for the current period and bank, with the selected bank's net
     * balance, inflow and outflow plus the two fixed wallet balances, and sends it to WhatsApp. If
     * the send cannot be started, it offers the system share chooser instead.
     */
    private void shareReportViaWhatsApp() {
        // The period is recomputed from the current filters rather than taken from the screen, so
        // the report matches what loadKhataData would show now.
        String[] dateRange = computeDateRange(selectedFilterIndex);

        String startDate = dateRange[0];
        String endDate = dateRange[1];

        DatabaseHelper db = DatabaseHelper.getInstance(this);
        
        // Fetch currently filtered bank stats
        DatabaseHelper.KhataStats currentStats = db.getStats(startDate, endDate, selectedBankFilter);
        
        // Format bank label name
        String channelTitle = VoiceEngine.getChannelVoiceName(selectedBankFilter);
        // For "all" the readable title is replaced, so VoiceEngine's value is used only for a
        // single bank.
        if ("all".equalsIgnoreCase(selectedBankFilter)) {
            channelTitle = "All Banks & Wallets";
        }

        DatabaseHelper.KhataStats jazzStats = db.getStats(startDate, endDate, "lorvidex");
        DatabaseHelper.KhataStats easyStats = db.getStats(startDate, endDate, "easypaisa");

        StringBuilder report = new StringBuilder();
        report.append("📊 *PayVox - Khata Summary Report*\n");
        report.append("📅 *Period:* ").append(dateRange[2]).append("\n");
        report.append("🏦 *Account/Bank:* ").append(channelTitle).append("\n");
        report.append("------------------------------------\n");
        report.append("⭐ *SELECTED NET BALANCE: Rs. ").append(currencyFmt.format(currentStats.netBalance)).append("*\n");
        report.append("   ↓ Total Inflow: Rs. ").append(currencyFmt.format(currentStats.totalInflow))
                .append(" (").append(currentStats.inflowCount).append(" txns)\n");
        report.append("   ↑ Total Outflow: Rs. ").append(currencyFmt.format(currentStats.totalOutflow))
                .append(" (").append(currentStats.outflowCount).append(" txns)\n");
        report.append("------------------------------------\n");
        report.append("🔴 *LorviDex:* Rs. ").append(currencyFmt.format(jazzStats.netBalance)).append("\n");
        report.append("🟢 *Easypaisa:* Rs. ").append(currencyFmt.format(easyStats.netBalance)).append("\n");
        report.append("------------------------------------\n");
        report.append("⚡ Generated by PayVox Smart Soundbox & Multi-Bank Khata");

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, report.toString());
        sendIntent.setType("text/plain");
        // Naming the package limits the send to WhatsApp; startActivity throws when it is not
        // installed, which leads to the catch below.
        sendIntent.setPackage("com.whatsapp");

        try {
            startActivity(sendIntent);
        } catch (Exception e) {
            // fallback to standard share if WA is missing
            sendIntent.setPackage(null);
            Intent chooser = Intent.createChooser(sendIntent, "Share Khata Report via");
            startActivity(chooser);
        }
    }

    /**
     * Exports the selected period and bank to a PDF and opens it. The badge logic repeats
     * loadKhataData's so the document heading matches the screen. Nothing is generated when the
     * period has no transactions.
     */
    private void handleDownloadPdf() {
        String[] dateRange = computeDateRange(selectedFilterIndex);
        String startDate = dateRange[0];
        String endDate = dateRange[1];
        String label = dateRange[2];
        
        String periodBadge = "TODAY";
        if (selectedFilterIndex == 1) periodBadge = "YESTERDAY";
        else if (selectedFilterIndex == 2) periodBadge = "THIS MONTH";
        else if (selectedFilterIndex == 3) periodBadge = customSelectedDate != null ? customSelectedDate : "CUSTOM DATE";

        DatabaseHelper db = DatabaseHelper.getInstance(this);
        DatabaseHelper.KhataStats stats = db.getStats(startDate, endDate, selectedBankFilter);
        // The list is read again from the database rather than taken from loadedTransactions, so
        // the search text has no effect on the export.
        List<DatabaseHelper.TransactionItem> txList = db.getTransactions(startDate, endDate, selectedBankFilter);

        // An empty period ends here with a short message instead of producing an empty statement.
        if (txList.isEmpty()) {
            Toast.makeText(this, "No transactions found to export for this period.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Get translated friendly name if a specific bank is selected
        String bankName = "All Banks & Wallets";
        if (!"all".equalsIgnoreCase(selectedBankFilter)) {
            bankName = VoiceEngine.getChannelVoiceName(selectedBankFilter);
        }

        try {
            // Any failure in generating or opening the file is caught and shown with the
            // exception's message, so the activity stays open.
            File pdf = PdfStatementGenerator.generateStatement(
                    this, periodBadge, label, bankName, stats, txList);
            Toast.makeText(this, "PDF Statement generated!", Toast.LENGTH_SHORT).show();
            PdfStatementGenerator.openPdf(this, pdf);
        } catch (Exception e) {
            Toast.makeText(this, "Failed to create PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * finish removes the dashboard from the back stack, so pressing back on the activation screen
     * cannot return here without a valid license.
     */
    private void redirectToActivation() {
        Intent intent = new Intent(this, ActivationActivity.class);
        startActivity(intent);
        finish();
    }
}
