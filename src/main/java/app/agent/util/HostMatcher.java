/*
 * Wraps one host string. b accepts a candidate when r.c_2.E with '.' holds or when it equals host
 * exactly, and a returns host.
 */
package app.agent.util;

public final class HostMatcher implements k.l_2, k.a_2 {
    public final String host;

    public HostMatcher(String host) {
        this.host = host;
    }

    @Override
    public Object b(Object it) {
        String it2 = (String) it;
        l.d_2.e(it2, "it");
        return r.c_2.E(it2, '.') || it2.equals(host);
    }

    @Override
    public Object a() {
        return host;
    }
}
