/*
 * Immutable first question of a DNS message: the queried name, the query type and the offset just
 * past the question, with both numbers as plain ints.
 */
package app.agent.util;

public final class DnsQuestion {
    public final String name;
    public final int type;
    public final int end;
    public DnsQuestion(String name, int type, int end) {
        this.name = name;
        this.type = type;
        this.end = end;
    }
}
