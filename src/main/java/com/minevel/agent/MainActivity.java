/*
 * Runs the agent's main screen. onCreate creates the shared ViewFactory and ShieldClient and loads
 * the usage policy. Each onResume then picks a screen by whether a token is stored in preferences:
 * the pairing form if there is none, the protection dashboard if there is. Both screen builders
 * fill a vertical column through ViewFactory and set it, wrapped in a scroll container, as the
 * whole content view, so each call replaces the screen shown before. The dashboard reads
 * permission and service state only while it is built, so it is rebuilt on resume and after
 * permission or activity results.
 */
package com.minevel.agent;

import kotlin.jvm.functions.Function0;
import kotlin.collections.CollectionsKt;
import app.settings.Triple;
import kotlin.jvm.internal.Intrinsics;
import app.agent.util.AgentUtilsKt;
import app.agent.util.ButtonAction;
import app.agent.util.MainMenuHandler;
import app.agent.util.PairingHandler;
import app.agent.util.ShieldClient;
import app.agent.util.StartupTask;
import app.agent.util.UsageGuard;
import app.agent.util.ViewFactory;

import android.app.ActionBar;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ui and prefs are assigned only in onCreate. Every read goes through a null check that throws an
 * uninitialized-property exception, so calling a screen builder before onCreate fails at once.
 */
public final class MainActivity extends Activity {
    /**
     * Holds the preferences read here (server, token, child_name, last_sync); its preferences
     * field is cast to SharedPreferences at each read.
     */
    public ShieldClient prefs;
    /**
     * Builds every view on both screens; created with this activity in onCreate.
     */
    public ViewFactory ui;

    /**
     * Builds the first-run form: intro text, three inputs in one card, an empty error line and a
     * Connect button. Nothing is checked here; the inputs, the error view and this activity all go
     * to PairingHandler, so validation, error text and any move to the dashboard happen when that
     * handler runs.
     */
    public final void showSetupScreen() {
        ViewFactory ui = this.ui;
        if (ui == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        LinearLayout column = ui.createColumn(24);
        ViewFactory ui2 = this.ui;
        if (ui2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        // The app name comes from resources, so the title and intro follow the app_name string
        // rather than a fixed name.
        column.addView(ui2.createBoldText("Set up " + getString(R.string.app_name), 24.0f));
        ViewFactory ui3 = this.ui;
        if (ui3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        String str = "A parent should do this step.\n\nThis app helps your family manage screen time. It uses:\n• Usage access – to count how long each app is used\n• Accessibility – to see which app or website is open and block it when needed\n• A local VPN – to filter websites. Your browsing is checked on this phone and never sent anywhere\n• Device admin – so it can't be uninstalled without the parent PIN\n\nUsage totals and blocked attempts are shared with the parent's " + getString(R.string.app_name) + " account.";
        ViewFactory ui4 = this.ui;
        if (ui4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        TextView introText = ui3.createText(str, ui4.mutedTextColor, 15.0f);
        ViewFactory ui5 = this.ui;
        if (ui5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        column.addView(introText, ViewFactory.rowParams(ui5, 8, 1));
        ViewFactory ui6 = this.ui;
        if (ui6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        EditText serverInput = ui6.createEditText(16, "Server address");
        ShieldClient prefs = this.prefs;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            throw null;
        }
        // A missing key falls back to the built-in address, so the field always starts with some
        // server; whatever the user edits is read later by PairingHandler.
        String server = ((SharedPreferences) prefs.prefs).getString("server", "https://parent-portal.example");
        Intrinsics.checkNotNull(server);
        serverInput.setText(server);
        ViewFactory ui7 = this.ui;
        if (ui7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        EditText pairingCodeInput = ui7.createEditText(4097, "Pairing code from the parent dashboard");
        ViewFactory ui8 = this.ui;
        if (ui8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        // Numeric password input for the PIN
        EditText pinInput = ui8.createEditText(18, "Choose a parent PIN (4–8 digits)");
        ViewFactory ui9 = this.ui;
        if (ui9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        // Starts empty and is given to PairingHandler below, which is the only code here that can
        // fill it.
        TextView errorText = ui9.createText("", ui9.errorColor, 15.0f);
        ViewFactory ui10 = this.ui;
        if (ui10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        // The card shows the inputs in this order: server, pairing code, PIN.
        LinearLayout inputCard = ui10.createCard(serverInput, pairingCodeInput, pinInput);
        ViewFactory ui11 = this.ui;
        if (ui11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        column.addView(inputCard, ViewFactory.rowParams(ui11, 20, 1));
        ViewFactory ui12 = this.ui;
        if (ui12 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        column.addView(errorText, ViewFactory.rowParams(ui12, 8, 1));
        ViewFactory ui13 = this.ui;
        if (ui13 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        // The handler's arguments run code, PIN, error view, activity, server, which is not the
        // on-screen order; keep this order when changing its constructor.
        Button connectButton = ui13.createButton("Connect this device", true, new PairingHandler(pairingCodeInput, pinInput, errorText, this, serverInput));
        ViewFactory ui14 = this.ui;
        if (ui14 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        column.addView(connectButton, ViewFactory.rowParams(ui14, 8, 1));
        ViewFactory ui15 = this.ui;
        if (ui15 != null) {
            // Replaces the current content. Because onResume calls this on every resume while
            // unpaired, the inputs are new views each time: the server field is refilled from
            // preferences and the other fields start empty.
            setContentView(ui15.createScrollContainer(column));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
    }

    /**
     * Builds the paired-device screen from state read now: a title with the child's name, a
     * time-left line, a checklist of protection settings with a Turn on button for each missing
     * one, a web-filter tip, the more-time and parent-options buttons, and the last sync time if
     * one is stored.
     */
    public final void showDashboard() {
        ViewFactory ui = this.ui;
        if (ui == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        LinearLayout column = ui.createColumn(24);
        ViewFactory ui2 = this.ui;
        if (ui2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        ShieldClient prefs = this.prefs;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            throw null;
        }
        String childName = ((SharedPreferences) prefs.prefs).getString("child_name", null);
        // With no stored child_name the title reads "Protecting this device".
        column.addView(ui2.createBoldText("Protecting ".concat(childName == null ? "this device" : childName), 24.0f));
        // A null result is shown as no limit today, so null and zero mean different things here.
        Integer remainingMinutes = UsageGuard.INSTANCE.remainingMinutes(this);
        ViewFactory ui3 = this.ui;
        if (ui3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        ViewFactory ui4 = this.ui;
        if (ui4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        // The checks run in order. A missing policy wins, so the line reads "Downloading
        // settings…" whatever the minutes. Then null gives no limit, and zero or less gives time
        // up. Otherwise a count is shown with a plural only when it is not 1: 1 gives "1 minute of
        // screen time left today.", 5 gives "5 minutes…".
        TextView statusText = ViewFactory.createTextDefault(ui3, UsageGuard.policy == null ? "Downloading settings…" : remainingMinutes == null ? "No daily time limit today." : remainingMinutes.intValue() <= 0 ? "Screen time is up for today." : remainingMinutes + " minute" + (remainingMinutes.intValue() != 1 ? "s" : "") + " of screen time left today.", ui4.mutedTextColor, 4);
        ViewFactory ui5 = this.ui;
        if (ui5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        column.addView(statusText, ViewFactory.rowParams(ui5, 4, 1));
        ViewFactory ui6 = this.ui;
        if (ui6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        TextView checklistTitle = ui6.createBoldText("Protection checklist", 18.0f);
        ViewFactory ui7 = this.ui;
        if (ui7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        column.addView(checklistTitle, ViewFactory.rowParams(ui7, 24, 1));
        // Each item pairs a label, whether that setting is on at this moment, and a
        // MainMenuHandler with its own number; the handler becomes the action of that row's Turn
        // on button.
        List items = CollectionsKt.listOf(new Triple("Usage access", Boolean.valueOf(AgentUtilsKt.isAppOpAllowed(this)), new MainMenuHandler(this, 4)), new Triple("Accessibility (app & site blocking)", Boolean.valueOf(AgentUtilsKt.isAccessibilityServiceEnabled(this)), new MainMenuHandler(this, 7)), new Triple("Lock screen when time is up (display over other apps)", Boolean.valueOf(Settings.canDrawOverlays(this)), new MainMenuHandler(this, 8)), new Triple("Find this phone (location: Allow all the time)", Boolean.valueOf(AgentUtilsKt.hasLocationPermission(this)), new MainMenuHandler(this, 9)), new Triple("Install updates automatically", Boolean.valueOf(getPackageManager().canRequestPackageInstalls()), new MainMenuHandler(this, 10)), new Triple("Web filter", Boolean.valueOf(FilterVpnService.running), new MainMenuHandler(this, 11)), new Triple("Uninstall protection", Boolean.valueOf(getSystemService(DevicePolicyManager.class).isAdminActive(new ComponentName(this, (Class<?>) AdminReceiver.class))), new MainMenuHandler(this, 0)), new Triple("Keep running in background", Boolean.valueOf(getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName())), new MainMenuHandler(this, 1)));
        // Copied into an ArrayList so the notification item can be added to the end.
        ArrayList checklist = new ArrayList(items);
        // The notification item exists only on API 33 and above; checkSelfPermission returning 0
        // is PERMISSION_GRANTED.
        if (Build.VERSION.SDK_INT >= 33) {
            checklist.add(new Triple("Time-left notifications", Boolean.valueOf(checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0), new MainMenuHandler(this, 2)));
        }
        ViewFactory ui8 = this.ui;
        if (ui8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        ViewGroup checklistCard = ui8.createCard();
        // One row per item goes into the card. Once the iterator is used up, the finished card is
        // added to the column once and the loop ends, so the card always follows the checklist
        // title.
        Iterator it = checklist.iterator();
        while (true) {
            if (!it.hasNext()) {
                ViewFactory ui9 = this.ui;
                if (ui9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                column.addView(checklistCard, ViewFactory.rowParams(ui9, 8, 1));
                break;
            }
            Triple item = (Triple) it.next();
            String label = item.label;
            boolean enabled = item.flag;
            Function0 callback = item.value;
            ViewFactory ui10 = this.ui;
            if (ui10 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            LinearLayout row = new LinearLayout(ui10.activity);
            // Horizontal row, children centered vertically.
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            ViewFactory ui11 = this.ui;
            if (ui11 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            int verticalPadding = ui11.dp(6);
            ViewFactory ui12 = this.ui;
            if (ui12 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            row.setPadding(0, verticalPadding, 0, ui12.dp(6));
            TextView textView = new TextView(this);
            // The icon reflects the flag read when the item was built; nothing here updates it
            // later.
            textView.setText(enabled ? (char) 9989 + "" : "⚠️");
            textView.setTextSize(18.0f);
            ViewFactory ui13 = this.ui;
            if (ui13 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            // The icon gets a fixed 36dp width, so labels line up across rows.
            row.addView(textView, new LinearLayout.LayoutParams(ui13.dp(36), -2));
            ViewFactory ui14 = this.ui;
            if (ui14 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            // Zero width with weight 1 makes the label fill the space between the icon and the
            // optional button.
            row.addView(ViewFactory.createTextDefault(ui14, label, 0, 6), new LinearLayout.LayoutParams(0, -2, 1.0f));
            // Only settings that are off get a Turn on button; ButtonAction wraps the item's
            // callback, and enabled rows have no action.
            if (!enabled) {
                ViewFactory ui15 = this.ui;
                if (ui15 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                row.addView(ui15.createButton("Turn on", true, new ButtonAction(3, callback)));
            }
            checklistCard.addView(row);
        }
        // The tip is shown only while the static running flag was true at build time; it is not
        // added or removed later.
        if (FilterVpnService.running) {
            ViewFactory ui16 = this.ui;
            if (ui16 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            String tip = "Tip for parents: in Settings › Network › VPN › " + getString(R.string.app_name) + ", turn on “Always-on VPN” and “Block connections without VPN” so the web filter can't be switched off.";
            ViewFactory ui17 = this.ui;
            if (ui17 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            TextView tipText = ui16.createText(tip, ui17.mutedTextColor, 14.0f);
            ViewFactory ui18 = this.ui;
            if (ui18 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            column.addView(tipText, ViewFactory.rowParams(ui18, 10, 1));
        }
        ViewFactory ui19 = this.ui;
        if (ui19 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        // Shown on every dashboard, whatever the remaining time.
        Button moreTimeButton = ui19.createButton("Ask for more time", true, new MainMenuHandler(this, 5));
        ViewFactory ui20 = this.ui;
        if (ui20 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        column.addView(moreTimeButton, ViewFactory.rowParams(ui20, 24, 1));
        ViewFactory ui21 = this.ui;
        if (ui21 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        // Passing false here, unlike the other buttons, styles it differently from the more-time
        // button.
        Button parentOptionsButton = ui21.createButton("Parent options", false, new MainMenuHandler(this, 6));
        ViewFactory ui22 = this.ui;
        if (ui22 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        column.addView(parentOptionsButton, ViewFactory.rowParams(ui22, 10, 1));
        ShieldClient prefs2 = this.prefs;
        if (prefs2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            throw null;
        }
        // last_sync defaults to 0, so a device that never synced shows no sync line.
        if (((SharedPreferences) prefs2.prefs).getLong("last_sync", 0L) > 0L) {
            ViewFactory ui23 = this.ui;
            if (ui23 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            ShieldClient prefs3 = this.prefs;
            if (prefs3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
            // The stored millisecond time is turned into text relative to now, such as "5 minutes
            // ago".
            CharSequence relativeTimeSpanString = DateUtils.getRelativeTimeSpanString(((SharedPreferences) prefs3.prefs).getLong("last_sync", 0L));
            String lastSynced = "Last synced " + relativeTimeSpanString;
            ViewFactory ui24 = this.ui;
            if (ui24 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            TextView lastSyncedText = ui23.createText(lastSynced, ui24.mutedTextColor, 13.0f);
            lastSyncedText.setGravity(Gravity.CENTER);
            ViewFactory ui25 = this.ui;
            if (ui25 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            column.addView(lastSyncedText, ViewFactory.rowParams(ui25, 16, 1));
        }
        ViewFactory ui26 = this.ui;
        if (ui26 != null) {
            setContentView(ui26.createScrollContainer(column));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
    }

    /**
     * Only request code 1 with RESULT_OK starts the VPN; any other code or result is ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            AgentUtilsKt.startVpnIfPrepared(this);
        }
    }

    /**
     * ui and prefs must be set here, before onResume reads them. No content view is set, because
     * onResume always sets one.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        this.ui = new ViewFactory(this);
        this.prefs = new ShieldClient(this);
        UsageGuard.loadPolicy(this);
    }

    /**
     * Only request code 3 matters: recreate reruns onCreate and onResume, so the dashboard is
     * rebuilt with the new grant state.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3) {
            recreate();
        }
    }

    /**
     * Runs on every return to the foreground, so the dashboard picks up settings changed in other
     * screens.
     */
    @Override
    public final void onResume() {
        super.onResume();
        ShieldClient prefs = this.prefs;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            throw null;
        }
        // A stored token means the device is already paired
        if (((SharedPreferences) prefs.prefs).getString("token", null) != null) {
            // Sync, VPN and dashboard run only once a token exists; until then nothing is started
            // and only the pairing form is shown.
            AgentUtilsKt.startSyncService(this, false);
            AgentUtilsKt.startVpnIfPrepared(this);
            showDashboard();
            // Posted on the decor view, so the StartupTask runs on the UI thread about 1.5 seconds
            // after the dashboard is shown.
            getWindow().getDecorView().postDelayed(new StartupTask(this, 0), 1500L);
            return;
        }
        showSetupScreen();
    }
}
