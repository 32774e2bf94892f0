/*
 * Click handler for the PIN button on the block screen. It disables the button, reads the typed
 * PIN and sends an unblock request through BlockActivity with the package, message and kind it was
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

public final class PinConfirmAction implements Function1 {
    public final EditText input;
    public final BlockActivity activity;
    public final String pkg;
    public final String message;
    public final String kind;
    public final LinearLayout container;

    public PinConfirmAction(EditText input, BlockActivity activity,
                     String pkg, String message, String kind,
                     LinearLayout container) {
        this.input = input;
        this.activity = activity;
        this.pkg = pkg;
        this.message = message;
        this.kind = kind;
        this.container = container;
    }

    @Override
    public final Object invoke(Object obj) {
        Button btn = (Button) obj;
        Intrinsics.checkNotNullParameter(btn, "btn");
        // The button is disabled at once, before the request is sent, so repeated taps cannot send
        // duplicate requests.
        btn.setEnabled(false);
        EditText pinInput = this.input;
        String parentPin = StringsKt.trim((CharSequence) pinInput.getText().toString()).toString();
        // Input that is empty after StringsKt.trim is sent as a null PIN rather than as an empty string.
        Object pin = (parentPin.length() == 0 ? null : parentPin);
        this.activity.sendUnblockRequest(
                this.pkg,
                this.message,
                this.kind,
                (String) pin,
                new BlockScreenHider(btn, this.container, this.activity, pinInput),
                new ButtonAction(2, btn));
        // Function1 requires a return value, so Unit is returned.
        return Unit.INSTANCE;
    }
}
