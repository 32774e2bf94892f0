/*
 * Runs a VPN whose only route is a private DNS server address, so the device's DNS queries arrive
 * at this service, and starts a named worker thread once the tunnel exists. resolveQuery decides
 * each answer from UsageGuard's shared policy snapshot: blocked names get NXDOMAIN plus a
 * rate-limited event, names with a SafeSearch rewrite get the IPv4 addresses of the rewrite
 * target, resolved upstream and cached for ten minutes, and everything else goes through
 * forwardUpstream. stopTunnel clears the static running flag, interrupts the worker and closes the
 * descriptor; onDestroy and onRevoke both call it.
 */
package com.minevel.agent;

import app.agent.util.ActionRunnable;
import app.agent.util.AgentUtilsKt;
import app.agent.util.DnsQuestion;
import app.agent.util.PolicySnapshot;
import app.agent.util.ShieldClient;
import app.agent.util.UsageGuard;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local DNS filter: the device's DNS goes through a tun interface, blocked names are answered
 * with NXDOMAIN, SafeSearch hosts are rewritten and everything else is forwarded upstream.
 */
public final class FilterVpnService extends VpnService {
    /**
     * Eight-thread pool, stopped with shutdownNow in onDestroy.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(8);
    /**
     * Volatile so stopTunnel sees the current worker even when called from another thread.
     */
    public volatile Thread workerThread;
    /**
     * Non-null means a tunnel is established; onStartCommand checks it to avoid building a second
     * one.
     */
    public ParcelFileDescriptor tunnelDescriptor;
    // SafeSearch target host -> (time resolved, its addresses), reused for ten minutes
    public final ConcurrentHashMap dnsAnswerCache = new ConcurrentHashMap();
    // Normalized domain -> time the last block event was sent for it
    public final ConcurrentHashMap lastNotifiedAt = new ConcurrentHashMap();

    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        // The policy is reloaded on every start command, including a stop request.
        UsageGuard.loadPolicy(this);
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "stop")) {
            stopTunnel();
            stopSelf();
            return START_NOT_STICKY;
        }
        // With a live tunnel, a repeated start command only reloads the policy.
        if (tunnelDescriptor != null) return START_STICKY;

        // Only the /32 route to the announced DNS address enters the tun, so other traffic
        // bypasses it and only DNS sent to that server arrives here.
        VpnService.Builder builder = new VpnService.Builder()
            .setSession(getString(R.string.app_name))
            .addAddress("10.111.222.1", 32)
            .addDnsServer("10.111.222.2")
            .addRoute("10.111.222.2", 32)
            .setBlocking(true);
        try {
            // Excluding this app keeps its own traffic out of the tunnel; if the call fails, the
            // tunnel is built without the exclusion.
            builder.addDisallowedApplication(getPackageName());
        } catch (Throwable ignored) {}
        ParcelFileDescriptor pfd = builder.establish();
        // establish returns null when the VPN is not prepared; START_STICKY still lets the system
        // restart the service later.
        if (pfd == null) return START_STICKY;
        tunnelDescriptor = pfd;
        running = true;

        Thread worker = new Thread(new ActionRunnable(2, this), "dns-filter");
        worker.start();
        workerThread = worker;
        return START_STICKY;
    }

    public final void stopTunnel() {
        // The flag and worker are cleared before the descriptor closes; close errors are ignored
        // and the field is nulled anyway, so a later start builds a fresh tunnel.
        running = false;
        Thread worker = workerThread;
        if (worker != null) worker.interrupt();
        workerThread = null;
        try {
            ParcelFileDescriptor pfd = tunnelDescriptor;
            if (pfd != null) pfd.close();
        } catch (Throwable ignored) {}
        tunnelDescriptor = null;
    }

    @Override public final void onDestroy() {
        stopTunnel();
        executor.shutdownNow();
        super.onDestroy();
    }

    // Called when the VPN is switched off from outside; reported as tampering.
    @Override public final void onRevoke() {
        // The tamper event is recorded before the tunnel is torn down.
        new ShieldClient(this).recordEvent("tamper", "Web filter", "Web filter was switched off");
        stopTunnel();
        super.onRevoke();
    }

    public final byte[] resolveQuery(byte[] query) {
        try {
            // A query that cannot be parsed is forwarded unchanged instead of being dropped.
            DnsQuestion question = AgentUtilsKt.parseDnsQuery(query);
            if (question == null) return forwardUpstream(query);

            PolicySnapshot snap = UsageGuard.policy;
            if (snap == null) return forwardUpstream(query); // no policy loaded — forward as is

            String domain = question.name;
            String reason = AgentUtilsKt.findBlockReason(snap, domain); // null = allowed
            if (reason != null) {
                // A (1) and AAAA (28) lookups send an event, at most once a minute per domain
                if (question.type == 1 || question.type == 28) {
                    long now = System.currentTimeMillis();
                    // Lowercasing makes the rate-limit key case-insensitive, so Example.com and
                    // example.com share one entry.
                    String domainKey = domain.toLowerCase(Locale.ROOT);
                    ConcurrentHashMap map = lastNotifiedAt;
                    Long last = (Long) map.get(domainKey);
                    // A missing entry counts as time 0, so the first block notifies. With the last
                    // event at 100000 and now at 130000, 30000 < 60000 sends nothing.
                    if (now - (last != null ? last.longValue() : 0L) >= 60_000L) {
                        map.put(domainKey, now);
                        // Reasons starting with "Blocked word" are reported as keyword events, all
                        // others as domain events.
                        boolean keyword = reason.startsWith("Blocked word");
                        new ShieldClient(this).recordEvent(keyword ? "keyword" : "domain", domainKey, reason);
                    }
                }
                // NXDOMAIN
                return AgentUtilsKt.buildResponse(query, question, /* rcode= */ 3);
            }

            // SafeSearch rewrite: A lookups are answered with the target host's IPv4 addresses
            String targetIp = (String) ((Map) snap.safeSearchRewrites).get(domain);
            // The map is keyed by the queried name; its value is the host whose addresses are
            // returned instead.
            if (targetIp != null) {
                // AAAA lookups for rewritten names get rcode 0 with no records appended here, so
                // clients are left with the A answers below.
                if (question.type == 28) {
                    // AAAA(28)
                    return AgentUtilsKt.buildResponse(query, question, /* rcode= */ 0);
                } else if (question.type == 1) {
                    // A(1)
                    // reuse addresses resolved in the last ten minutes
                    List resolvedIps = EmptyList.INSTANCE;
                    ConcurrentHashMap cache = dnsAnswerCache;
                    Pair cached = (Pair) cache.get(targetIp);
                    if (cached != null) {
                        long savedAt = ((Number) cached.getFirst()).longValue();
                        List ips = (List) cached.getSecond();
                        // Entries older than 600000 ms are ignored but not removed; the next
                        // successful lookup overwrites them.
                        if (System.currentTimeMillis() - savedAt < 600_000L) resolvedIps = ips;
                    }

                    if (resolvedIps.isEmpty()) {
                        // build a query for the target host
                        int id = Random.Default.nextInt();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bos.write(new byte[] {(byte) (id >> 8), (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                        // Empty labels are dropped so a trailing or doubled dot adds no
                        // zero-length label. Each label is written as a length byte and its text,
                        // e.g. safe.example.org becomes 4 safe 7 example 3 org.
                        Iterable parts = StringsKt.split(targetIp, new char[] {'.'}, false, 0);
                        ArrayList arrayList = new ArrayList();
                        for (Object item : parts) {
                            if (((String) item).length() > 0) arrayList.add(item);
                        }
                        int n = arrayList.size();
                        for (int j = 0; j < n; j++) {
                            Object objP = arrayList.get(j);
                            String p = (String) objP;
                            bos.write(p.length());
                            byte[] bytes = p.getBytes(Charsets.UTF_8);
                            byte[] arr = bytes;
                            bos.write(arr);
                        }
                        // The root label 0 ends the name, then QTYPE 1 (A) and QCLASS 1 (IN).
                        bos.write(new byte[] {0, 0, 1, 0, 1});
                        byte[] q = bos.toByteArray();

                        // forward it and read the A records of the reply
                        byte[] upstreamResp = forwardUpstream(q);
                        if (upstreamResp != null) {
                            // The reply is parsed only to find where its question ends; ANCOUNT is
                            // read from bytes 6 and 7.
                            DnsQuestion respId = AgentUtilsKt.parseDnsQuery(upstreamResp);
                            if (respId != null) {
                                int anCount = AgentUtilsKt.readUint16(upstreamResp, 6);
                                int pos = respId.end; // start of the answer records
                                ArrayList extractedIps = new ArrayList();

                                for (int i = 0; i < anCount; i++) {
                                    // skip the name (labels or a 2-byte compression pointer)
                                    while (pos < upstreamResp.length) {
                                        int lb = upstreamResp[pos] & 0xFF;
                                        if (lb == 0) {
                                            pos++; // 0 length root label
                                            break;
                                        }
                                        if ((lb & 0xC0) == 0xC0) {
                                            pos += 2; // compression pointer
                                            break;
                                        }
                                        pos += lb + 1;
                                    }
                                    // TYPE(2) CLASS(2) TTL(4) RDLENGTH(2)
                                    if (pos + 10 > upstreamResp.length) break;
                                    // Type is read from bytes 0–1 and RDLENGTH from bytes 8–9;
                                    // class and TTL are skipped.
                                    int type = ((upstreamResp[pos] & 0xFF) << 8) | (upstreamResp[pos + 1] & 0xFF);
                                    int rdLength = ((upstreamResp[pos + 8] & 0xFF) << 8) | (upstreamResp[pos + 9] & 0xFF);
                                    pos += 10;

                                    // A record whose data would run past the packet ends parsing;
                                    // addresses found so far are kept.
                                    if (pos + rdLength > upstreamResp.length) break;
                                    // Only A records with 4 data bytes are collected, so CNAME and
                                    // other records are skipped.
                                    if (type == 1 && rdLength == 4) {
                                        byte[] addr = ArraysKt.copyOfRange(upstreamResp, pos, pos + 4);
                                        extractedIps.add(InetAddress.getByAddress(addr));
                                    }
                                    pos += rdLength;
                                }
                                // A reply with no usable A record leaves the list empty and caches
                                // nothing, so the next query asks upstream again.
                                resolvedIps = extractedIps.isEmpty() ? resolvedIps : extractedIps;
                                if (!resolvedIps.isEmpty()) {
                                    Pair newPair = new Pair(System.currentTimeMillis(), extractedIps);
                                    cache.put(targetIp, newPair);
                                }
                            }
                        }
                    }

                    // When no address was found, control falls through to forwarding the original
                    // query.
                    if (!resolvedIps.isEmpty()) {
                        // answer with every IPv4 address of the target
                        ArrayList ipv4s = new ArrayList();
                        Iterator it = resolvedIps.iterator();
                        while (it.hasNext()) {
                            Object item = it.next();
                            if (((InetAddress) item).getAddress().length == 4) ipv4s.add(item);
                        }

                        byte[] response = AgentUtilsKt.buildResponse(query, question, /* rcode= */ 0);
                        // ANCOUNT is overwritten with the number of records appended below, e.g.
                        // two addresses give 0x0002.
                        AgentUtilsKt.writeUint16(response, 6, ipv4s.size()); // ANCOUNT

                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        out.write(response);
                        for (Object objIp : ipv4s) {
                            InetAddress ip = (InetAddress) objIp;
                            // Each answer starts with the pointer C0 0C to offset 12, where the
                            // question name begins, then type A and class IN; after the TTL come
                            // RDLENGTH 4 and the four address bytes.
                            out.write(new byte[] {(byte) 0xC0, 0x0C});
                            out.write(new byte[] {0, 1, 0, 1});
                            // TTL = 5 minutes
                            out.write(new byte[] { 0x00, 0x00, 0x01, (byte) 300 });
                            out.write(new byte[] {0, 4});
                            out.write(ip.getAddress());
                        }
                        byte[] reply = out.toByteArray();
                        return reply;
                    }
                }
            }

            // Allowed names, rewritten names with other query types and rewrites that found no
            // address all end here.
            return forwardUpstream(query);
        } catch (Throwable t) {
            // I/O errors are passed on unchecked
            throw sneakyThrow(t);
        }
    }

    // Sends the query to the upstream DNS servers in turn and returns the first reply, or null
    public final byte[] forwardUpstream(byte[] query) {
        PolicySnapshot snap = UsageGuard.policy;
        List upstreams = snap != null ? snap.upstreamDns : null;
        // These two servers are used when no policy or no upstream list is loaded.
        if (upstreams == null) upstreams = CollectionsKt.listOf(new String[] { "1.1.1.2", "1.0.0.2" });

        Iterator it = upstreams.iterator();
        while (it.hasNext()) {
            String upstream = (String) it.next();
            try {
                // Each server gets a fresh socket; protect exempts it from the VPN so the query
                // leaves on the real network.
                DatagramSocket socket = new DatagramSocket();
                byte[] copyOf;
                try {
                    protect(socket);
                    // A 2.5 s timeout per server bounds the wait, about 5 s with the two fallback
                    // servers.
                    socket.setSoTimeout(2500);
                    socket.send(new DatagramPacket(query, query.length, new InetSocketAddress(upstream, 53)));
                    // The reply is read into 4096 bytes and copied to its real length.
                    byte[] buffer = new byte[4096];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    copyOf = Arrays.copyOf(packet.getData(), packet.getLength());
                } catch (Throwable t) {
                    // The socket is closed on failure and the error rethrown; the outer catch then
                    // tries the next server.
                    CloseableKt.closeFinally(socket, t);
                    throw t;
                }
                socket.close();
                return copyOf;
            } catch (Exception ignored) {}
        }
        // Null means every server failed or timed out.
        return null;
    }

    /**
     * The cast to the erased type T lets a checked exception be thrown without being declared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Static, so it is shared by every instance: set when the tunnel is established and cleared in
     * stopTunnel.
     */
    public static volatile boolean running;
}
