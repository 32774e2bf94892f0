/*
 * Tests FilterVpnService's DNS filter against a small resolver that the test runs on a loopback
 * socket. Setup starts the responder thread, saves a web policy with a blocked domain, an allowed
 * name under it, a blocked keyword, a safe-search rewrite and that resolver as upstream, then
 * creates the service. Most tests call resolveQuery with hand-built queries and check the reply
 * bytes and the events queued in prefs. One writes a whole packet into a file that stands in for
 * the tunnel and checks what the service writes back, and two shadows let protect and
 * VpnService.Builder run under Robolectric.
 */
package com.minevel.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import app.agent.util.AgentUtilsKt;
import app.agent.util.UsageGuard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

/** Job 10: the DNS filter of FilterVpnService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebFilterTest.ShadowVpnBuilder.class, WebFilterTest.ShadowProtectingVpnService.class})
public class WebFilterTest {
    // The upstream resolver listens on a loopback address of its own, port 53.
    static final String UPSTREAM = "127.83.83.1";

    /** Sockets need no protecting from a tunnel here. */
    @Implements(VpnService.class)
    public static class ShadowProtectingVpnService extends ShadowVpnService {
        /**
         * protect does nothing and reports success, so the service's upstream sockets talk to the
         * loopback resolver as they are.
         */
        @Implementation protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    /**
     * Lets the Builder chain run here: records what it is given and hands out the tunnel, a file
     * that holds the packets written to it (Robolectric's socket pairs have no real descriptors).
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        /**
         * Both are static because Robolectric makes a shadow for each Builder instance; a test
         * clears calls and sets tunnel before starting the service.
         */
        static final List<String> calls = new ArrayList<>();
        static ParcelFileDescriptor tunnel;
        /**
         * The Builder being shadowed, returned from each method so the service's call chain
         * continues.
         */
        @RealObject VpnService.Builder real;

        @Implementation protected VpnService.Builder addAddress(String address, int prefix) {
            calls.add("address " + address + "/" + prefix);
            return real;
        }

        @Implementation protected VpnService.Builder addDnsServer(String address) {
            calls.add("dns " + address);
            return real;
        }

        @Implementation protected VpnService.Builder addRoute(String address, int prefix) {
            calls.add("route " + address + "/" + prefix);
            return real;
        }

        /**
         * Hands out whatever descriptor the test set, which stays null in tests that never start
         * the tunnel.
         */
        @Implementation protected ParcelFileDescriptor establish() {
            return tunnel;
        }
    }

    DatagramSocket upstream;
    // Counts the queries reaching the resolver per name; it is concurrent because the responder
    // thread writes while the test thread reads.
    final ConcurrentHashMap<String, Integer> upstreamQueries = new ConcurrentHashMap<>();
    ServiceController<FilterVpnService> controller;
    FilterVpnService service;

    @Before
    public void start() throws Exception {
        // Bound before the service is created so the resolver already listens when the first query
        // is forwarded.
        upstream = new DatagramSocket(new InetSocketAddress(UPSTREAM, 53));
        Thread responder = new Thread(this::answerQueries);
        // A daemon thread cannot keep the JVM alive while blocked in receive; closing the socket
        // in stop ends the loop.
        responder.setDaemon(true);
        responder.start();
        UsageGuard.policy = null;
        UsageGuard.savePolicy(TestSupport.context(), new JSONObject()
                .put("web", new JSONObject()
                        .put("blocked_domains", new JSONArray().put("bad.example"))
                        .put("allowed_domains", new JSONArray().put("fine.bad.example"))
                        .put("blocked_keywords", new JSONArray().put("casino"))
                        .put("safe_search_rewrites", new JSONObject().put("search.example", "safe.search.example"))
                        .put("upstream_dns", new JSONArray().put(UPSTREAM)))
                .toString());
        controller = Robolectric.buildService(FilterVpnService.class);
        service = controller.create().get();
    }

    @After
    public void stop() {
        controller.destroy();
        upstream.close();
    }

    /** A stand-in resolver: safe.search.example has two addresses, every other name one. */
    void answerQueries() {
        // One 512-byte buffer serves every query; each query is copied out at its own length
        // before the reply is built.
        byte[] buffer = new byte[512];
        while (!upstream.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                upstream.receive(packet);
                byte[] query = Arrays.copyOf(packet.getData(), packet.getLength());
                String name = AgentUtilsKt.parseDnsQuery(query).name;
                upstreamQueries.merge(name, 1, Integer::sum);
                // safe.search.example gets two addresses so the rewrite test can check that both
                // are passed on; every other name gets one.
                byte[][] addresses = name.equals("safe.search.example")
                        ? new byte[][] {{(byte) 192, 0, 2, 7}, {(byte) 192, 0, 2, 8}} : new byte[][] {{(byte) 198, 51, 100, 1}};
                byte[] reply = answer(query, addresses);
                upstream.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception closed) {
                return;
            }
        }
    }

    // Copies the query up to the end of its question as parseDnsQuery finds it, sets the reply
    // flags and the answer count, then appends one fixed record per address; the count byte holds
    // only the low byte, enough for one or two addresses.
    static byte[] answer(byte[] query, byte[][] addresses) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = Arrays.copyOf(query, AgentUtilsKt.parseDnsQuery(query).end);
        head[2] = (byte) 0x81;
        head[3] = (byte) 0x80;
        head[7] = (byte) addresses.length;
        out.write(head);
        for (byte[] address : addresses) {
            out.write(new byte[] {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4});
            out.write(address);
        }
        return out.toByteArray();
    }

    // Writes a fixed header, the name as length-prefixed ASCII labels ended by a zero byte, then
    // type and class; the type takes a single byte, which fits the 1 and 28 used here.
    static byte[] query(String name, int type) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) {
            out.write(label.length());
            out.write(label.getBytes(StandardCharsets.US_ASCII));
        }
        out.write(new byte[] {0, 0, (byte) type, 0, 1});
        return out.toByteArray();
    }

    static int rcode(byte[] reply) {
        // The low four bits of the fourth byte; blocked replies are expected to carry 3 and
        // answered ones 0.
        return reply[3] & 0x0F;
    }

    static JSONArray events() throws Exception {
        return new JSONArray(TestSupport.prefs().getString("events", "[]"));
    }

    @Test
    public void blockedNamesGetNxdomainAndOneEventAMinute() throws Exception {
        // The blocked reply keeps the query's id and carries the reply flag.
        byte[] reply = service.resolveQuery(query("bad.example", 1));
        assertEquals(3, rcode(reply));
        assertEquals((byte) 0x81, reply[2]);
        assertEquals(0x12, reply[0]);
        // A subdomain in mixed case is blocked as well, the event records it lowercased, and a
        // type 28 query is blocked like type 1.
        assertEquals(3, rcode(service.resolveQuery(query("Ads.Bad.Example", 28))));
        // A second block of the same name within a minute adds no event, so four blocked queries
        // leave three events.
        assertEquals(3, rcode(service.resolveQuery(query("bad.example", 1))));
        // The keyword matches inside a label, not only a whole one.
        assertEquals(3, rcode(service.resolveQuery(query("www.casino-games.example", 1))));
        JSONArray events = events();
        assertEquals(events.toString(), 3, events.length());
        assertEquals("domain", events.getJSONObject(0).getString("kind"));
        assertEquals("bad.example", events.getJSONObject(0).getString("value"));
        assertEquals("ads.bad.example", events.getJSONObject(1).getString("value"));
        assertEquals("keyword", events.getJSONObject(2).getString("kind"));
        assertEquals("Blocked word: casino", events.getJSONObject(2).getString("reason"));

        // A minute after the last event for a name, its next block is reported again.
        service.lastNotifiedAt.put("bad.example", System.currentTimeMillis() - 61_000L);
        service.resolveQuery(query("bad.example", 1));
        assertEquals(4, events().length());
        // Blocked names are answered locally and never reach the resolver.
        assertEquals(0, upstreamQueries.size());
    }

    @Test
    public void allowedAndOtherNamesAreForwardedUpstream() throws Exception {
        // fine.bad.example sits under a blocked domain but is allowed, so it is forwarded and the
        // resolver's answer comes back byte for byte.
        byte[] allowed = query("fine.bad.example", 1);
        assertArrayEquals(answer(allowed, new byte[][] {{(byte) 198, 51, 100, 1}}), service.resolveQuery(allowed));
        // notbad.example only ends with the blocked name's text without being under it, so it is
        // forwarded too.
        byte[] other = query("notbad.example", 1);
        assertArrayEquals(answer(other, new byte[][] {{(byte) 198, 51, 100, 1}}), service.resolveQuery(other));
        assertEquals(0, events().length());
    }

    @Test
    public void safeSearchHostsAnswerWithTheTargetsAddresses() throws Exception {
        // The second round must be served from the cache, which the single upstream query counted
        // below proves.
        for (int round = 0; round < 2; round++) {
            byte[] query = query("search.example", 1);
            byte[] reply = service.resolveQuery(query);
            assertEquals(0, rcode(reply));
            assertEquals(2, AgentUtilsKt.readUint16(reply, 6));
            // The answers start right after the question, at the query's own length, and each
            // record here is 16 bytes.
            int at = query.length;
            assertArrayEquals(new byte[] {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 1, 44, 0, 4, (byte) 192, 0, 2, 7},
                    Arrays.copyOfRange(reply, at, at + 16));
            // The second address the resolver gave for the target comes back as the second record.
            assertArrayEquals(new byte[] {(byte) 192, 0, 2, 8}, Arrays.copyOfRange(reply, at + 28, at + 32));
            // The reply ends after the second record, so nothing else is appended.
            assertEquals(at + 32, reply.length);
        }
        assertEquals("resolved once, then cached", Integer.valueOf(1), upstreamQueries.get("safe.search.example"));
        // A type 28 question for the rewritten host gets no error and no records.
        byte[] aaaa = service.resolveQuery(query("search.example", 28));
        assertEquals(0, rcode(aaaa));
        assertEquals(0, AgentUtilsKt.readUint16(aaaa, 6));
    }

    @Test
    public void tunnelPacketsComeBackAsReplies() throws Exception {
        // The packet carries 28 header bytes ahead of the query, sent from port 40000 to port 53,
        // which the reply has to swap.
        byte[] dnsQuery = query("bad.example", 1);
        byte[] packet = new byte[28 + dnsQuery.length];
        packet[0] = 0x45;
        packet[8] = 64;
        packet[9] = 17;
        AgentUtilsKt.writeUint16(packet, 2, packet.length);
        System.arraycopy(new byte[] {10, 111, 1, 1, 10, 111, 2, 2}, 0, packet, 12, 8);
        AgentUtilsKt.writeUint16(packet, 20, 40000);
        AgentUtilsKt.writeUint16(packet, 22, 53);
        AgentUtilsKt.writeUint16(packet, 24, 8 + dnsQuery.length);
        System.arraycopy(dnsQuery, 0, packet, 28, dnsQuery.length);
        // The temporary file stands in for the tunnel: the service reads the packet from it and
        // its reply is appended after it.
        File tunnel = File.createTempFile("tun", null);
        Files.write(tunnel.toPath(), packet);
        ShadowVpnBuilder.calls.clear();
        ShadowVpnBuilder.tunnel = ParcelFileDescriptor.open(tunnel, ParcelFileDescriptor.MODE_READ_WRITE);

        // Starting the service builds the tunnel through the shadowed Builder, which hands it the
        // file.
        controller.startCommand(0, 1);
        assertTrue(FilterVpnService.running);
        // The tunnel has an address of its own, and the DNS server's address is routed into it.
        List<String> calls = ShadowVpnBuilder.calls;
        assertTrue(calls.toString(), calls.get(0).startsWith("address ") && calls.get(1).startsWith("dns "));
        // substring(4) drops the "dns " prefix, leaving the DNS server's address; a /32 route
        // sends only that address into the tunnel.
        assertTrue(calls.toString(), calls.contains("route " + calls.get(1).substring(4) + "/32"));
        // The reply is written after the packet, so the file growing past the packet's length
        // means a reply arrived.
        TestSupport.waitFor("the reply packet", () -> tunnel.length() > packet.length);
        controller.destroy();
        assertFalse(FilterVpnService.running);

        byte[] written = Files.readAllBytes(tunnel.toPath());
        byte[] reply = Arrays.copyOfRange(written, packet.length, written.length);
        // The reply's source and destination addresses are the packet's swapped.
        assertArrayEquals(Arrays.copyOfRange(packet, 16, 20), Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(Arrays.copyOfRange(packet, 12, 16), Arrays.copyOfRange(reply, 16, 20));
        assertEquals(53, AgentUtilsKt.readUint16(reply, 20));
        assertEquals(40000, AgentUtilsKt.readUint16(reply, 22));
        // The total length must equal the reply's size, and the UDP length is that size minus the
        // 20 header bytes.
        assertEquals(reply.length, AgentUtilsKt.readUint16(reply, 2));
        assertEquals(reply.length - 20, AgentUtilsKt.readUint16(reply, 24));
        // Sums the ten 16-bit words of the IP header, checksum included, and folds carries into
        // the low 16 bits, for example 0x2FFFD becomes 0xFFFD + 0x2 = 0xFFFF; a correct checksum
        // makes the folded sum 0xFFFF.
        long sum = 0;
        for (int i = 0; i < 20; i += 2) sum += AgentUtilsKt.readUint16(reply, i);
        while (sum >> 16 != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        assertEquals("header checksum", 0xFFFF, sum);
        // The DNS message starts after the 28 header bytes, and the blocked name still gets rcode
        // 3 through the tunnel.
        assertEquals(3, rcode(Arrays.copyOfRange(reply, 28, reply.length)));
    }

    @Test
    public void revokingTheVpnIsReportedAsTampering() throws Exception {
        // onRevoke is called directly and must queue a tamper event that names the web filter.
        service.onRevoke();
        JSONObject event = events().getJSONObject(0);
        assertEquals("tamper", event.getString("kind"));
        assertEquals("Web filter", event.getString("value"));
        assertNotNull(event.getString("reason"));
    }
}
