/*
 * Checks the PIN typed into the Parent PIN dialog when OK is pressed by hashing it with the stored
 * pin_salt through ShieldClient.hash and comparing the result with pin_hash. A match runs the
 * wrapped MainMenuHandler's invoke(). A mismatch records a tamper event and shows Wrong PIN.
 */
package app.agent.util;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import com.minevel.agent.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ParentPinListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText pinInput;
    public final MainMenuHandler action;

    public ParentPinListener(MainActivity mainActivity, EditText editText, MainMenuHandler callback) {
        this.activity = mainActivity;
        this.pinInput = editText;
        this.action = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        ShieldClient client = activity.prefs;
        if (client != null) {
            String pin = this.pinInput.getText().toString();
            Intrinsics.checkNotNullParameter(pin, "pin");
            SharedPreferences prefs = (SharedPreferences) client.prefs;
            String salt = prefs.getString("pin_salt", null);
            boolean ok = false;
            // Without a stored salt no entry can match, so after a disconnect clears the
            // preferences every attempt counts as wrong and is logged as tamper.
            if (salt != null) {
                String pinHash = ShieldClient.hash(salt, pin);
                String stored = prefs.getString("pin_hash", null);
                if (Intrinsics.areEqual(pinHash, stored)) {
                    ok = true;
                }
            }
            if (ok) {
                // From the main menu this is the code 3 handler, which shows the parent options.
                this.action.invoke();
            } else {
                ShieldClient client1 = activity.prefs;
                if (client1 != null) {
                    client1.recordEvent("tamper", "Parent PIN", "Wrong parent PIN entered");
                    Toast.makeText(activity, "Wrong PIN", Toast.LENGTH_SHORT).show();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            throw null;
        }
    }
}
