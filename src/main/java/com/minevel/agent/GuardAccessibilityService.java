package com.minevel.agent;

import app.agent.util.AgentUtilsKt;
import app.agent.util.BlockKind;
import app.agent.util.BlockLauncher;
import app.agent.util.PolicySnapshot;
import app.agent.util.ShieldClient;
import app.agent.util.UsageGuard;
import app.agent.util.Verdict;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Sees which app comes to the front and blocks it at once when the policy says so, instead of
 * waiting for the service's next tick. It also reads a browser's address bar to block sites, and
 * covers the settings screens of this app while the parent has not unlocked them.
 */
public final class GuardAccessibilityService extends AccessibilityService {
    // Set while the service is connected; the tick then lets it enforce verdicts.
    public static volatile GuardAccessibilityService instance;

    @Override public final void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override public final boolean onUnbind(Intent intent) {
        instance = null;
        return super.onUnbind(intent);
    }

    public final void enforceRule(String pkg, Verdict verdict) {
        performGlobalAction(GLOBAL_ACTION_HOME);
        BlockLauncher.launch(this, pkg, verdict, null, 24);
    }

    @Override public final void onAccessibilityEvent(AccessibilityEvent event) {
        int type = event.getEventType();
        CharSequence source = event.getPackageName();
        if (source == null || source.toString().equals(getPackageName())) {
            return;
        }
        String pkg = source.toString();
        if (type != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && type != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            return;
        }
        UsageGuard.loadPolicy(this);
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (isLockedSettingsScreen(pkg, root)) {
            new ShieldClient(this).recordEvent("tamper", "Settings", "Tried to change protection settings");
            BlockLauncher.launch(this, pkg, new Verdict(BlockKind.APP, "Settings are locked", null), null, 0);
            return;
        }
        PolicySnapshot policy = UsageGuard.policy;
        AccessibilityNodeInfo addressBar = findNode(root, pkg + ":id/url_bar", null);
        if (policy != null && addressBar != null && addressBar.getText() != null) {
            String url = addressBar.getText().toString().trim();
            String host = Uri.parse(url.contains("://") ? url : "http://" + url).getHost();
            String reason = host != null ? AgentUtilsKt.findBlockReason(policy, host) : null;
            if (reason != null) {
                performGlobalAction(GLOBAL_ACTION_BACK);
                BlockLauncher.launch(this, pkg, new Verdict(BlockKind.APP, reason, null), host, 16);
                return;
            }
        }
        if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            Verdict verdict = UsageGuard.INSTANCE.evaluate(this, pkg);
            if (verdict != null) {
                enforceRule(pkg, verdict);
            }
        }
    }

    /** A settings screen that shows this app, while the parent's unlock (maintenance_until) has run out. */
    public final boolean isLockedSettingsScreen(String pkg, AccessibilityNodeInfo root) {
        if (!pkg.equals("com.android.settings") && !pkg.equals("com.samsung.android.settings")) {
            return false;
        }
        long unlockedUntil = ((SharedPreferences) new ShieldClient(this).prefs).getLong("maintenance_until", 0L);
        return unlockedUntil <= System.currentTimeMillis() && findNode(root, null, getString(R.string.app_name)) != null;
    }

    /** The first node in the tree with that view id, or (with no id) whose text contains text. */
    public static AccessibilityNodeInfo findNode(AccessibilityNodeInfo node, String viewId, String text) {
        if (node == null) {
            return null;
        }
        CharSequence shown = node.getText();
        if (viewId != null ? viewId.equals(node.getViewIdResourceName()) : shown != null && shown.toString().contains(text)) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = findNode(node.getChild(i), viewId, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override public final void onInterrupt() {
    }
}
