/*
 * A single shared function-reference object for a function named plus over long values, as its
 * toString shows. It implements Function and is Serializable. Equality compares arity and the toKClass
 * results, and hashCode is also derived from toKClass, which keeps the two consistent.
 */
package app.agent.util;

import java.io.Serializable;
import java.util.Objects;

import kotlin.Function;
import kotlin.jvm.internal.CallableReference;
import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.PackageReference;
import kotlin.reflect.KDeclarationContainer;

// Long 의 plus 함수 참조 객체 (Kotlin 리플렉션 없이 동작).
public final class ReflectiveRef implements Function, Serializable {
    public static final ReflectiveRef INSTANCE = new ReflectiveRef();

    /**
     * Set to this on first use by toString; it is transient, so it is not serialized.
     */
    public transient ReflectiveRef cachedSelf;
    public final boolean useLegacy;
    public final int arity;

    public ReflectiveRef() {
        // The constructor fixes useLegacy at false and arity at 0, so toKClass always returns a
        // new ClassReference.
        useLegacy = false;
        arity = 0;
    }

    public final KDeclarationContainer toKClass() {
        Class<Long> type = Long.TYPE;
        if (type == null) return null;
        if (useLegacy) {
            return new PackageReference(type, "");
        }
        return new ClassReference(type);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof ReflectiveRef) {
            ReflectiveRef that = (ReflectiveRef) obj;
            return this.arity == that.arity
                && CallableReference.NO_RECEIVER.equals(CallableReference.NO_RECEIVER)
                && Objects.equals(this.toKClass(), that.toKClass());
        }
        if (obj instanceof ReflectiveRef) {
            ReflectiveRef self = this.cachedSelf;
            if (self == null) {
                this.cachedSelf = this;
                self = this;
            }
            return obj.equals(self);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int subject = toKClass() == null ? 0 : toKClass().hashCode();
        return (3444122 + subject * 31) * 31 - 1850508675;
    }

    @Override
    public String toString() {
        ReflectiveRef self = this.cachedSelf;
        if (self == null) {
            this.cachedSelf = this;
            self = this;
        }
        // cachedSelf is only ever set to this, so the string below is what is returned.
        if (self != this) return self.toString();
        return "function plus (Kotlin reflection is not available)";
    }
}
