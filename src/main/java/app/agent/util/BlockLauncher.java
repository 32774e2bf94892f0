/*
 * Opens the block screen, with the verdict and the blocked package and site as intent extras.
 */
package app.agent.util;

import android.content.Context;
import android.content.Intent;

import com.minevel.agent.BlockActivity;

public final class BlockLauncher {
    public static void launch(Context context, String packageName, Verdict verdict, String url, int index) {
        // Bits of index act as flags. With index 24, bit 8 drops the url and bit 16 makes tamper
        // false; with index 0, the url is kept and tamper is true.
        if ((index & 8) != 0) {
            url = null;
        }
        boolean tamper = (index & 16) == 0;
        context.startActivity(new Intent(context, BlockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS).putExtra("kind", verdict.kind.name()).putExtra("reason", verdict.reason).putExtra("pkg", packageName).putExtra("site", url).putExtra("tamper", tamper));
    }
}
