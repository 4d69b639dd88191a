/*
 * Stand-in for androidx.core's ContextCompat, which no registry here serves: only the member the
 * app calls.
 */
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ContextCompat {
    private ContextCompat() {}

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
