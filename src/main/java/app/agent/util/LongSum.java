/*
 * A raw BiFunction that adds two Number arguments as longs and returns a boxed Long, so 3 and 4L
 * give 7L.
 */
package app.agent.util;

import java.util.function.BiFunction;

// 두 숫자 값을 long 으로 더한 결과를 돌려주는 BiFunction.
public final class LongSum implements BiFunction {
    @Override
    public final Object apply(Object obj, Object obj2) {
        ReflectiveRef.INSTANCE.getClass();
        return Long.valueOf(((Number) obj2).longValue() + ((Number) obj).longValue());
    }
}
