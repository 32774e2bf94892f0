/*
 * Small function objects. The no-argument form does nothing and returns Unit. The one-argument
 * form either strips the first label off a dotted name (kind 1) or renders a byte as two hex
 * digits (any other kind).
 */
package app.agent.util;

import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class StringTransform implements Function0, Function1 {
    public final int kind;

    public StringTransform(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object arg) {
        switch (kind) {
            case 1:
                // Drops everything up to and including the first dot, or yields null if there is none.
                String current = (String) arg;
                Intrinsics.checkNotNullParameter(current, "cur");
                int dot = StringsKt.indexOf(current, '.', 0, false);
                Number number = dot;
                String result = null;
                if (dot < 0) {
                    number = null;
                }
                if (number != null) {
                    // For ads.example.com this yields example.com. Calling again on the result
                    // gives com, and once more gives null.
                    result = current.substring(number.intValue() + 1);
                    Intrinsics.checkNotNullExpressionValue(result, "substring(...)");
                }
                return result;
            default:
                Byte value = (Byte) arg;
                // Formats two lowercase hex digits: 10 gives 0a, and a negative byte such as -1
                // gives ff.
                return String.format("%02x", Arrays.copyOf(new Object[]{value}, 1));
        }
    }
}
