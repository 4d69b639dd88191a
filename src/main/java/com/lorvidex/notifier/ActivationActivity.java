/*
 * The activation screen that MainActivity sends the user to while the license is not active: it
 * shows this phone's device id for the seller, lets the user copy it or send it over WhatsApp, and
 * activates a typed license key through LicenseManager. A banner asks for SMS permission while it
 * is missing.
 */
package com.lorvidex.notifier;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ActivationActivity extends Activity {

    private EditText etLicenseKey;
    private TextView tvStatusMessage;
    private LinearLayout llActivationPermBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        TextView tvDeviceId = findViewById(R.id.tvDeviceId);
        etLicenseKey = findViewById(R.id.etLicenseKey);
        tvStatusMessage = findViewById(R.id.tvStatusMessage);
        llActivationPermBanner = findViewById(R.id.llActivationPermBanner);
        Button btnCopyDeviceId = findViewById(R.id.btnCopyDeviceId);
        Button btnActivate = findViewById(R.id.btnActivate);
        Button btnWhatsAppSupport = findViewById(R.id.btnWhatsAppSupport);
        Button btnActivationAllowPerm = findViewById(R.id.btnActivationAllowPerm);

        final String deviceId = LicenseManager.getDeviceId(this);
        tvDeviceId.setText(deviceId);

        btnCopyDeviceId.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("PayVox Device ID", deviceId));
            Toast.makeText(this, "Device ID copied: " + deviceId, Toast.LENGTH_SHORT).show();
        });

        btnActivate.setOnClickListener(v -> {
            LicenseManager.ValidationResult result =
                    LicenseManager.activateLicense(this, etLicenseKey.getText().toString());
            tvStatusMessage.setText(result.message);
            tvStatusMessage.setTextColor(Color.parseColor(result.success ? "#059669" : "#E11D48"));
            // On success the dashboard opens and this screen leaves the back stack.
            if (result.success) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        });

        btnWhatsAppSupport.setOnClickListener(v -> {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Assalam o Alaikum! PayVox license key chahiye. Device ID: " + deviceId);
            sendIntent.setType("text/plain");
            sendIntent.setPackage("com.whatsapp");
            try {
                startActivity(sendIntent);
            } catch (Exception e) {
                // fallback to standard share if WA is missing
                sendIntent.setPackage(null);
                startActivity(Intent.createChooser(sendIntent, "Send Device ID via"));
            }
        });

        btnActivationAllowPerm.setOnClickListener(v -> PermissionHelper.handleSmartSmsPermission(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        updatePermissionBanner();
    }

    // The banner stays visible while SMS permission is missing.
    private void updatePermissionBanner() {
        llActivationPermBanner.setVisibility(PermissionHelper.hasAllRequiredPermissions(this) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        updatePermissionBanner();
        PermissionHelper.onPermissionResult(this);
    }
}
