/*
 * Builds a static table from a BlockKind position to a small case number.
 */
package app.agent.util;

// Maps BlockKind constants to switch case labels.
public abstract class KindSwitchMap {
    public static final int[] $SwitchMap$app$agent$util$BlockKind;

    static {
        // Indexes are ordinals. With the enum order shown, PAUSED→2, DOWNTIME→1, TIME→3,
        // APP_TIME→4 and APP stays 0, so reordering the enum changes the result.
        int[] map = new int[BlockKind.values().length];
        try {
            map[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[0] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[3] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[4] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$agent$util$BlockKind = map;
    }
}
