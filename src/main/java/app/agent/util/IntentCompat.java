/*
 * Reads the nested Intent from the EXTRA_INTENT extra through the class-typed getParcelableExtra
 * overload and returns it as Object.
 */
package app.agent.util;

import android.content.Intent;

public abstract class IntentCompat {
    public static Object getExtraIntent(Intent intent) {
        return intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
    }
}
