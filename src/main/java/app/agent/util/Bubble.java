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
    public final long spawnedAt;

    /**
     * wrongTapAt and poppedAt aren't set by the constructor, so they start at 0.
     */
    public long wrongTapAt;
    public long poppedAt;

    public Bubble(float x, float y, float size, BubbleColor bubbleColor, long spawnedAt) {
        Intrinsics.checkNotNullParameter(bubbleColor, "kind");
        this.posX = x;
        this.posY = y;
        this.size = size;
        this.kind = bubbleColor;
        this.spawnedAt = spawnedAt;
    }
}
