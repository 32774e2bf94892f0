/*
 * Holds one usage event, compared and hashed on all four fields. Equality treats two null class
 * names as equal.
 */
package app.agent.util;

import java.util.Objects;

// 사용 이벤트 한 건: 이벤트 종류, 패키지, 클래스(없을 수 있음), 시각.
public final class EventRecord {

    public final int type;
    public final String packageName;
    public final String className;
    public final long timestamp;

    public EventRecord(int type, String packageName, String className, long timestamp) {
        this.type = type;
        this.packageName = packageName;
        this.className = className;
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EventRecord)) {
            return false;
        }
        EventRecord other = (EventRecord) obj;
        if (this.type != other.type) {
            return false;
        }
        if (!Objects.equals(this.packageName, other.packageName)) {
            return false;
        }
        if (!Objects.equals(this.className, other.className)) {
            return false;
        }
        // Timestamps must match exactly, so records with the same type, package and class at
        // different times are not equal.
        return this.timestamp == other.timestamp;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with a multiply by 31, so records with equal fields get equal
        // hashes, as equals requires.
        int result = Integer.hashCode(this.type) * 31;
        result = (this.packageName.hashCode() + result) * 31;
        // A null class name adds 0, which matches equals treating two nulls as equal.
        result = (result + (this.className == null ? 0 : this.className.hashCode())) * 31;
        return Long.hashCode(this.timestamp) + result;
    }

    @Override
    public String toString() {
        return "Ev(type=" + this.type + ", pkg=" + this.packageName + ", cls=" + this.className
                + ", ts=" + this.timestamp + ")";
    }
}
