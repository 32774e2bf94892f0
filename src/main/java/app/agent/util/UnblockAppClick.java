/*
 * Click handler on a BlockActivity that sends an unblock_app request. It passes the package name
 * and the app name as the last two arguments, where the site handler repeats one string.
 */
package app.agent.util;

import android.widget.Button;

import com.minevel.agent.BlockActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class UnblockAppClick implements Function1 {
    public final BlockActivity activity;
    public final String pkg;
    public final String appName;

    public UnblockAppClick(BlockActivity activity, String pkg, String appName) {
        this.activity = activity;
        this.pkg = pkg;
        this.appName = appName;
    }

    @Override
    public final Object invoke(Object view) {
        // The argument must be a Button, or the cast throws; it isn't used otherwise.
        Button button = (Button) view;
        Intrinsics.checkNotNullParameter(button, "it");
        BlockActivity.submitUnblockRequest(activity, "unblock_app", pkg, appName);
        return Unit.INSTANCE;
    }
}
