/*
 * Click handler on a BlockActivity that sends an unblock_site request for one site, passing the
 * site string as both of the last two arguments of submitUnblockRequest.
 */
package app.agent.util;

import android.widget.Button;

import com.minevel.agent.BlockActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class UnblockSiteClick implements Function1 {
    public final BlockActivity activity;
    public final String site;

    public UnblockSiteClick(BlockActivity activity, String site) {
        this.activity = activity;
        this.site = site;
    }

    @Override
    public final Object invoke(Object view) {
        // The argument must be the clicked Button, or the cast throws ClassCastException; the
        // button is not used otherwise.
        Button button = (Button) view;
        Intrinsics.checkNotNullParameter(button, "it");
        BlockActivity activity = this.activity;
        String site = this.site;
        BlockActivity.submitUnblockRequest(activity, "unblock_site", site, site);
        return Unit.INSTANCE;
    }
}
