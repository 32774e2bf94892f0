/*
 * Immutable per-app rule holding the app's name, its daily limit and the amount already used
 * today, with both amounts as plain ints.
 */
package app.agent.util;

public final class AppRule {
    public final String name;
    public final int dailyLimit;
    public final int usedToday;
    public AppRule(String name, int dailyLimit, int usedToday) {
        this.name = name;
        this.dailyLimit = dailyLimit;
        this.usedToday = usedToday;
    }
}
