/*
 * Wraps one host string. invoke(entry) accepts an entry that is host itself or a parent domain of it
 * (example.com for ads.example.com, not for badexample.com), and invoke() returns host.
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
