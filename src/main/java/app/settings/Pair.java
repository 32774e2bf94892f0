/*
 * Holds two values as an immutable Serializable pair with value equality. The constructor requires
 * the first value to be Serializable, while the second can be any object.
 */
package app.settings;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(Serializable first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Pair)) return false;
        Pair pair = (Pair) other;
        // Both components must pass Intrinsics.areEqual against the other pair's matching components.
        if (!Intrinsics.areEqual(this.first, pair.first)) return false;
        if (!Intrinsics.areEqual(this.second, pair.second)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Null components hash as 0. For a first of "a" (hash 97) and a null second, the result is
        // 97 * 31 = 3007.
        int firstHash = this.first == null ? 0 : this.first.hashCode();
        return firstHash * 31 + (this.second == null ? 0 : this.second.hashCode());
    }

    @Override
    public final String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }
}
