/*
 * Click handler for the ask-for-time button on the block screen. It disables the button, reads the
 * typed reason and sends a request through BlockActivity with the type, app key and label it was
 * built with. It hands over a BlockScreenHider and a ButtonAction for the button as callbacks.
 */
package app.agent.util;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.minevel.agent.BlockActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TimeRequestClick implements Function1 {
    public final EditText input;
    public final BlockActivity activity;
    public final String type;
    public final String appKey;
    public final String label;
    public final LinearLayout container;

    public TimeRequestClick(EditText input, BlockActivity activity,
                     String type, String appKey, String label,
                     LinearLayout container) {
        this.input = input;
        this.activity = activity;
        this.type = type;
        this.appKey = appKey;
        this.label = label;
        this.container = container;
    }

    @Override
    public final Object invoke(Object obj) {
        Button btn = (Button) obj;
        Intrinsics.checkNotNullParameter(btn, "btn");
        // The button is disabled at once, before the request is sent, so repeated taps cannot send
        // duplicate requests.
        btn.setEnabled(false);
        EditText reasonInput = this.input;
        String typedReason = StringsKt.trim((CharSequence) reasonInput.getText().toString()).toString();
        // Input that is empty after StringsKt.trim is sent as a null reason rather than as an empty string.
        String reason = (typedReason.length() == 0 ? null : typedReason);
        this.activity.sendUnblockRequest(
                this.type,
                this.appKey,
                this.label,
                reason,
                new BlockScreenHider(btn, this.container, this.activity, reasonInput),
                new ButtonAction(2, btn));
        // Function1 requires a return value, so Unit is returned.
        return Unit.INSTANCE;
    }
}
