/*
 * Groups a label, a Boolean flag and a Callback into one immutable Serializable value with
 * field-by-field equality.
 */
package app.settings;

import kotlin.jvm.functions.Function0;

import java.io.Serializable;

public final class Triple implements Serializable {
    public final String label;
    public final Boolean flag;
    public final Function0 value;

    public Triple(String label, Boolean flag, Function0 value) {
        this.label = label;
        this.flag = flag;
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Triple)) return false;
        Triple triple = (Triple) other;
        // Compares label, then flag, then value, calling each field's own equals and stopping at
        // the first difference.
        if (!this.label.equals(triple.label)) return false;
        if (!this.flag.equals(triple.flag)) return false;
        if (!this.value.equals(triple.value)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int labelHash = this.label.hashCode();
        // Combines the hashes as (label * 31 + flag) * 31 + value, extending the Pair scheme to
        // three fields.
        return (labelHash * 31 + this.flag.hashCode()) * 31 + this.value.hashCode();
    }

    @Override
    public final String toString() {
        return "(" + this.label + ", " + this.flag + ", " + this.value + ")";
    }
}
