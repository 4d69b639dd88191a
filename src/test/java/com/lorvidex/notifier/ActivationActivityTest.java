/*
 * Robolectric tests for the activation flow. With no license stored, MainActivity sends the user
 * to ActivationActivity. The activation screen shows the device id, copies it, and sends it by
 * WhatsApp or, failing that, through a chooser. Refused keys leave their message on screen. Every
 * layout inflates with the view types the code looks up. The hex helper builds key bodies here and
 * in LicenceAndPermissionsTest.
 */
package com.lorvidex.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {

    @Test
    public void launchWithoutLicenseOpensActivationAndFinishes() {
        // setup() takes the activity through create, start and resume, so the redirect decision
        // has already run when the next line reads the started intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        // Finishing MainActivity keeps the dashboard off the back stack behind the activation
        // screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void activationShowsCopiesAndSendsDeviceIdAndShowsRefusals() {
        Activity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        String deviceId = LicenseManager.getDeviceId(activity);
        // The screen must show the same id that LicenseManager derives for this context.
        assertEquals(deviceId, ((TextView) activity.findViewById(R.id.tvDeviceId)).getText().toString());

        activity.findViewById(R.id.btnCopyDeviceId).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(deviceId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.btnWhatsAppSupport).performClick();
        // Robolectric does not check activities by default, so starting the WhatsApp-bound intent
        // succeeds here and the try branch is the one traced.
        Intent whatsApp = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertTrue(whatsApp.getStringExtra(Intent.EXTRA_TEXT).contains(deviceId));
        // Without WhatsApp the chooser offers every app that takes the text.
        ComponentName chooserApp = new ComponentName("android", "android.ChooserActivity");
        // A chooser activity is registered so that the ACTION_CHOOSER intent started by the
        // fallback can resolve once activity checks are on.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chooserApp);
        IntentFilter chooserFilter = new IntentFilter(Intent.ACTION_CHOOSER);
        chooserFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chooserApp, chooserFilter);
        // With checks on, the intent bound to the WhatsApp package has no installed target, so
        // startActivity throws and the catch branch runs.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btnWhatsAppSupport).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The fallback clears the package before wrapping, so the intent inside the chooser is
        // open to any app that takes the text.
        assertEquals(null, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        // Checks go back to the default so the activate clicks below cannot throw.
        shadowOf(activity.getApplication()).checkActivities(false);

        EditText key = activity.findViewById(R.id.etLicenseKey);
        TextView status = activity.findViewById(R.id.tvStatusMessage);
        key.setText("");
        activity.findViewById(R.id.btnActivate).performClick();
        // An empty key is refused before any format check.
        assertEquals("License key cannot be empty.", status.getText().toString());

        key.setText("AB-1234-5678");
        activity.findViewById(R.id.btnActivate).performClick();
        // The prefix check rejects a key that does not begin with "PV-".
        assertEquals("Invalid format. Key must start with PV-", status.getText().toString());

        // The body is the hex of a device id other than this phone's, joined to a number by a bar,
        // then sixteen hex digits. The device check is expected to refuse it.
        key.setText("PV-" + hex("PV-0000-0000|4102444800000") + "-0123456789ABCDEF");
        activity.findViewById(R.id.btnActivate).performClick();
        assertTrue(status.getText().toString().startsWith("This license is registered for a different device!"));
        // A refused key leaves the screen open and the license inactive.
        assertTrue(!activity.isFinishing() && !LicenseManager.isLicenseActive(activity));
    }

    @Test
    public void everyLayoutHoldsTheViewsTheCodeLooksUp() {
        // Each row holds a layout id followed by pairs of view id and expected view class.
        Object[][] layouts = {
                {R.layout.activity_activation, R.id.tvDeviceId, TextView.class, R.id.btnCopyDeviceId, Button.class,
                        R.id.etLicenseKey, EditText.class, R.id.btnActivate, Button.class, R.id.tvStatusMessage, TextView.class,
                        R.id.btnWhatsAppSupport, Button.class, R.id.llActivationPermBanner, LinearLayout.class,
                        R.id.btnActivationAllowPerm, Button.class},
                {R.layout.activity_main, R.id.tvLicenseBadge, TextView.class, R.id.btnSoundToggle, Button.class,
                        R.id.llNotifBanner, LinearLayout.class, R.id.tvBannerTitle, TextView.class, R.id.tvBannerSubtitle, TextView.class,
                        R.id.btnEnableNotif, Button.class, R.id.tvPeriodTag, TextView.class, R.id.tvNetBalance, TextView.class,
                        R.id.tvTotalInflowSummary, TextView.class, R.id.tvTotalOutflowSummary, TextView.class,
                        R.id.btnShareSummary, Button.class, R.id.btnDownloadPdfHero, Button.class, R.id.btnDownloadPdf, Button.class,
                        R.id.tvJazzNetBalance, TextView.class, R.id.tvJazzInflow, TextView.class, R.id.tvJazzOutflow, TextView.class,
                        R.id.tvEasyNetBalance, TextView.class, R.id.tvEasyInflow, TextView.class, R.id.tvEasyOutflow, TextView.class,
                        R.id.btnFilterToday, Button.class, R.id.btnFilterYesterday, Button.class, R.id.btnFilterMonth, Button.class,
                        R.id.btnFilterCalendar, Button.class, R.id.tvDateRangeLabel, TextView.class, R.id.llEmptyState, LinearLayout.class,
                        R.id.llTransactionsList, LinearLayout.class, R.id.spinnerBankFilter, Spinner.class,
                        R.id.etSearchTransactions, EditText.class, R.id.btnClearSearch, TextView.class},
                {R.layout.item_transaction, R.id.ivTxBankIcon, ImageView.class, R.id.tvTxChannel, TextView.class,
                        R.id.tvTxAmount, TextView.class, R.id.tvTxParty, TextView.class, R.id.tvTxPurpose, TextView.class,
                        R.id.tvTxId, TextView.class, R.id.tvTxTime, TextView.class},
                {R.layout.item_bank_spinner_row, R.id.ivBankLogo, ImageView.class, R.id.tvBankName, TextView.class},
        };
        Context context = RuntimeEnvironment.getApplication();
        // Layouts are inflated under AppTheme so that theme attributes they use can resolve.
        context.setTheme(R.style.AppTheme);
        for (Object[] layout : layouts) {
            View root = LayoutInflater.from(context).inflate((Integer) layout[0], null);
            // i starts at 1 and steps by 2 over the pairs. A row of length 5 checks indexes 1 and
            // 3.
            for (int i = 1; i < layout.length; i += 2) {
                View view = root.findViewById((Integer) layout[i]);
                // The failure message is the id's entry name. isInstance is false for null, so a
                // missing view fails just as a wrong type does.
                assertTrue(context.getResources().getResourceEntryName((Integer) layout[i]),
                        ((Class<?>) layout[i + 1]).isInstance(view));
            }
        }
    }

    static String hex(String text) {
        StringBuilder sb = new StringBuilder();
        // Each UTF-8 byte becomes exactly two uppercase hex digits, so "PV" (bytes 0x50, 0x56)
        // gives "5056" and the output is twice the byte count long.
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
