/*
 * Value type for one downtime entry that keeps name, days, start and end as strings exactly as
 * given, with equality and hashing over all four fields.
 */
package app.agent.util;

import kotlin.jvm.internal.Intrinsics;

public final class Downtime {
    public final String name;
    public final String days;
    public final String start;
    public final String end;

    public Downtime(String name, String days, String start, String end) {
        this.name = name;
        this.days = days;
        this.start = start;
        this.end = end;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Downtime)) {
            return false;
        }
        Downtime downtime = (Downtime) other;
        if (!Intrinsics.areEqual(this.name, downtime.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.days, downtime.days)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.start, downtime.start)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.end, downtime.end)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Every field must be non-null here. The fields combine in the same order equals compares
        // them, as ((name*31 + days)*31 + start)*31 + end, so equal entries always hash alike.
        return this.end.hashCode() + ((this.start.hashCode() + ((this.days.hashCode() + (this.name.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // For name Bed, days Mon, start 21:00 and end 07:00 this yields Downtime(name=Bed,
        // days=Mon, start=21:00, end=07:00).
        StringBuilder sb = new StringBuilder("Downtime(name=");
        sb.append(this.name);
        sb.append(", days=");
        sb.append(this.days);
        sb.append(", start=");
        sb.append(this.start);
        sb.append(", end=");
        sb.append(this.end);
        sb.append(")");
        return sb.toString();
    }
}
