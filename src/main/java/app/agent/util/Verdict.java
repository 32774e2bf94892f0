/*
 * Immutable result of UsageGuard.evaluate: the kind of block, a message for the user, and the
 * package it applies to. The package is null for device-wide blocks such as a pause, downtime or
 * the daily limit. Equality and hashing cover all three fields, so two verdicts for the same block
 * compare equal.
 */
package app.agent.util;

import kotlin.jvm.internal.Intrinsics;

public final class Verdict {
    public final String appKey;
    public final BlockKind kind;
    public final String reason;

    public Verdict(BlockKind kind, String reason, String appKey) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.kind = kind;
        this.reason = reason;
        this.appKey = appKey;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Verdict)) {
            return false;
        }
        Verdict verdict = (Verdict) obj;
        if (this.kind != verdict.kind) {
            return false;
        }
        if (!Intrinsics.areEqual(this.reason, verdict.reason)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.appKey, verdict.appKey)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines reason, kind and appKey with the usual factor of 31; a null appKey adds 0.
        int iHashCode = this.reason.hashCode();
        int iHashCode2 = (this.kind.hashCode() * 31) + iHashCode;
        String str = this.appKey;
        return (iHashCode2 * 31) + (str == null ? 0 : str.hashCode());
    }

    @Override
    public final String toString() {
        return "Verdict(kind=" + this.kind + ", reason=" + this.reason + ", appKey=" + this.appKey + ')';
    }
}
