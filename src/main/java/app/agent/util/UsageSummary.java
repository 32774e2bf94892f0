/*
 * Holds a total minute count with per-app values keyed by string, compared by value: equal totals
 * and equal maps make equal summaries, and hashCode combines the same two fields so that equal
 * objects hash alike.
 */
package app.agent.util;

import java.util.Map;

public final class UsageSummary {

    public final int totalMinutes;
    public final Map<String, Long> perApp;

    public UsageSummary(int totalMinutes, Map<String, Long> perApp) {
        this.totalMinutes = totalMinutes;
        this.perApp = perApp;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof UsageSummary) {
            UsageSummary usageSummary = (UsageSummary) obj;
            return this.totalMinutes == usageSummary.totalMinutes && this.perApp.equals(usageSummary.perApp);
        }
        return false;
    }

    public int hashCode() {
        return this.perApp.hashCode() + (Integer.hashCode(this.totalMinutes) * 31);
    }

    public String toString() {
        return "Usage(totalMinutes=" + this.totalMinutes + ", perApp=" + this.perApp + ")";
    }
}
