/*
 * Wraps a Throwable as a Serializable value. Equality compares the wrapped errors through Intrinsics.areEqual,
 * and the hash is the error's own hash.
 */
package app.settings;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Failure implements Serializable {
    public final Throwable error;

    public Failure(Throwable error) {
        this.error = error;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof Failure && Intrinsics.areEqual(this.error, ((Failure) other).error);
    }

    @Override
    public final int hashCode() {
        return this.error.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(" + this.error + ")";
    }
}
