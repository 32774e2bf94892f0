/*
 * One bubble of the pop game: fixed position, size, colour and lifetime, plus two mutable
 * timestamps.
 */
package app.agent.util;

import kotlin.jvm.internal.Intrinsics;

public final class Bubble {
    public final float posX;
    public final float posY;
    public final float size;

    public final BubbleColor kind;
    public final long lifeMs;

    /**
     * lastTick and spawnedAt aren't set by the constructor, so they start at 0.
     */
    public long lastTick;
    public long spawnedAt;

    public Bubble(float x, float y, float size, BubbleColor bubbleColor, long lifeMs) {
        Intrinsics.checkNotNullParameter(bubbleColor, "kind");
        this.posX = x;
        this.posY = y;
        this.size = size;
        this.kind = bubbleColor;
        this.lifeMs = lifeMs;
    }
}
