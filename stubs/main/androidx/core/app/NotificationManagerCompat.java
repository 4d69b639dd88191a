/*
 * Stand-in for androidx.core's NotificationManagerCompat, which no registry here serves: only the
 * member the app calls, reading the same secure setting that the system keeps.
 */
package androidx.core.app;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

public final class NotificationManagerCompat {
    private NotificationManagerCompat() {}

    // Packages of the notification listeners that the user has enabled
    public static Set<String> getEnabledListenerPackages(Context context) {
        Set<String> packages = new HashSet<>();
        String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (enabled == null) return packages;
        for (String flat : enabled.split(":")) {
            ComponentName cn = ComponentName.unflattenFromString(flat);
            if (cn != null) packages.add(cn.getPackageName());
        }
        return packages;
    }
}
