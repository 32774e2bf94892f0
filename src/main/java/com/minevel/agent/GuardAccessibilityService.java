package com.minevel.agent;

import app.agent.util.BlockLauncher;
import app.agent.util.UsageGuard;
import app.agent.util.Verdict;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Sees which app comes to the front and blocks it at once when the policy says so, instead of
 * waiting for the service's next tick.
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
        UsageGuard.loadPolicy(this);
        if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            Verdict verdict = UsageGuard.INSTANCE.evaluate(this, pkg);
            if (verdict != null) {
                enforceRule(pkg, verdict);
            }
        }
    }

    @Override public final void onInterrupt() {
    }
}
