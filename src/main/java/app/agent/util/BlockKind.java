/*
 * Kinds of block, each with a text label; TIME and APP_TIME share the label time.
 */
package app.agent.util;

public enum BlockKind {
    PAUSED("paused"),
    DOWNTIME("downtime"),
    APP("app"),
    TIME("time"),
    APP_TIME("time");

    public final String label;

    BlockKind(String str) {
        this.label = str;
    }
}
