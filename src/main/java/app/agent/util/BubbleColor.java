/*
 * The bubble colours of the pop game. Each ordinal matches the symbol PopView draws inside the
 * bubble (0 dot, 1 triangle, 2 square, 3 star), so the hint can name a colour and its symbol.
 */
package app.agent.util;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum BubbleColor {
    BLUE(0xFF3B82F6, "blue", "●"),
    RED(0xFFEF4444, "red", "▲"),
    GREEN(0xFF16A34A, "green", "■"),
    ORANGE(0xFFF97316, "orange", "★");

    public static final EnumEntries all = EnumEntriesKt.enumEntries(values());

    public final int color;
    public final String name;
    public final String shade;

    BubbleColor(int color, String name, String shade) {
        this.color = color;
        this.name = name;
        this.shade = shade;
    }
}
