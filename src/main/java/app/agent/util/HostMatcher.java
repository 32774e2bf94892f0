/*
 * Wraps one host string. b accepts a candidate when r.c_2.E with '.' holds or when it equals host
 * exactly, and a returns host.
 */
package app.agent.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class HostMatcher implements Function1, Function0 {
    public final String host;

    public HostMatcher(String host) {
        this.host = host;
    }

    @Override
    public Object invoke(Object it) {
        String it2 = (String) it;
        Intrinsics.checkNotNullParameter(it2, "it");
        return host.endsWith("." + it2) || it2.equals(host);
    }

    @Override
    public Object invoke() {
        return host;
    }
}
