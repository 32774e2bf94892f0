/*
 * Pairs this device with a parent server in two stages. The click stage invoke(Object) reads the code, PIN and
 * server fields, checks their lengths, shows Connecting… and starts a thread (ThreadsKt.thread) built around a second
 * PairingHandler that carries plain strings. That second instance's invoke() calls ShieldClient.pair,
 * stores the server, token, child name and PIN, and then posts StartupTask step 1 to the UI
 * thread; an exception instead posts a DeferredAction. The two constructors reuse the same Object
 * fields for either views or strings, so each instance can serve only one of the two methods.
 */
package app.agent.util;

import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.minevel.agent.MainActivity;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PairingHandler implements Function0, Function1 {
    public final MainActivity activity;
    public final Object server;
    public final Object code;
    public final Object pin;
    public final TextView statusView;

    /**
     * UI constructor: server, code and pin hold the three input fields, which invoke(Object)
     * reads.
     */
    public PairingHandler(EditText code_input, EditText pin_input, TextView status, MainActivity activity, EditText server_input) {
        this.code = code_input;
        this.pin = pin_input;
        this.statusView = status;
        this.activity = activity;
        this.server = server_input;
    }

    /**
     * Worker constructor whose fields hold the strings that invoke(Object) has already checked, in host, code,
     * pin order.
     */
    public PairingHandler(MainActivity activity, String host, String code, String pin, TextView status) {
        this.activity = activity;
        this.server = host;
        this.code = code;
        this.pin = pin;
        this.statusView = status;
    }

    @Override
    public Object invoke(Object it) {
        MainActivity context = this.activity;
        Intrinsics.checkNotNullParameter((Button) it, "it");
        // The pairing code is read from its field and passed through StringsKt.trim. Fewer
        // than six characters stops here with a hint.
        String code = StringsKt.trim((CharSequence) ((EditText) this.code).getText().toString()).toString();
        String pin = ((EditText) this.pin).getText().toString();
        if (code.length() < 6) {
            this.statusView.setText("Enter the 6-character code from the dashboard.");
            return Unit.INSTANCE;
        }
        CharSequence charSequence = pin;
        // Only the length is checked: 3 or 9 characters are rejected, while 4 through 8 are
        // accepted.
        if (charSequence.length() < 4 || charSequence.length() >= 9) {
            this.statusView.setText("Choose a 4–8 digit PIN.");
            return Unit.INSTANCE;
        }
        TextView status = this.statusView;
        // The colour and text change only after both checks pass.
        status.setTextColor(this.activity.ui.mutedTextColor);
        status.setText("Connecting…");
        String server = ((EditText) this.server).getText().toString();
        // The server address goes through StringsKt.trim and then
        // StringsKt.trimEnd with '/' before it is used as the host.
        String host = StringsKt.trimEnd(StringsKt.trim((CharSequence) server).toString(), '/');
        PairingHandler pairingHandler = new PairingHandler(context, host, code, pin, status);
        ThreadsKt.thread(true, false, null, null, -1, pairingHandler);
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke() {
        // Every UI change from this method goes through runOnUiThread.
        MainActivity activity = this.activity;
        String host = (String) this.server;
        String code = (String) this.code;
        String pin = (String) this.pin;
        try {
            ShieldClient client = activity.prefs;
            if (client != null) {
                // pair is called on a new ShieldClient constructed from the activity's client, and
                // the device label is the manufacturer and model joined by a space.
                ShieldClient prefs2 = new ShieldClient(client);
                String model = Build.MANUFACTURER + " " + Build.MODEL;
                JSONObject obj = prefs2.pair(host, code, StringsKt.trim((CharSequence) model).toString());
                // The server is stored after a second StringsKt.trimEnd with '/'. The response must contain
                // token and a child object, or getString or getJSONObject throws and the catch
                // reports the error.
                ShieldClient client2 = activity.prefs;
                if (client2 != null) {
                    ((SharedPreferences) client2.prefs).edit().putString("server", StringsKt.trimEnd(host, '/')).apply();
                    ShieldClient client3 = activity.prefs;
                    if (client3 != null) {
                        SharedPreferences sharedPreferences = (SharedPreferences) client3.prefs;
                        String token = obj.getString("token");
                        sharedPreferences.edit().putString("token", token).apply();
                        ShieldClient client4 = activity.prefs;
                        if (client4 != null) {
                            JSONObject child = obj.getJSONObject("child");
                            // optString is used for the child's name, so a missing name does not
                            // fail pairing.
                            String name = child.optString("name");
                            ((SharedPreferences) client4.prefs).edit().putString("child_name", name).apply();
                            ShieldClient client5 = activity.prefs;
                            if (client5 != null) {
                                // The PIN is stored last. StartupTask step 1 then starts syncing
                                // and builds the home screen.
                                client5.setPin(pin);
                                activity.runOnUiThread(new StartupTask(activity, 1));
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("prefs");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
        } catch (Exception e) {
            TextView status = this.statusView;
            // DeferredAction receives the status view, the activity, the caught exception and code
            // 2.
            activity.runOnUiThread(new DeferredAction(status, activity, e, 2));
        }
        return Unit.INSTANCE;
    }
}
