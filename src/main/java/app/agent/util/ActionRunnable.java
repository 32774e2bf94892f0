/*
 * Runs one of three jobs picked by kind: 0 invokes a callback, 1 finishes a BlockActivity, and any
 * other value runs the tunnel read loop of a FilterVpnService. The loop parses raw IPv4/UDP
 * packets and queues each qualifying datagram on the service executor as a DeferredAction of kind
 * 1. That action writes its reply through the output stream this loop creates and shares with
 * every queued task.
 */
package app.agent.util;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.minevel.agent.BlockActivity;
import com.minevel.agent.FilterVpnService;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Function0 callback = (Function0) target;
                callback.invoke();
                break;
            case 1:
                ((BlockActivity) target).finish();
                break;
            default:
                // Reads IPv4 packets from the tunnel and hands UDP datagrams sent to port 53 to the executor.
                FilterVpnService service = (FilterVpnService) target;
                ParcelFileDescriptor descriptor = service.tunnelDescriptor;
                // The descriptor must be set before this runs. Both streams wrap the same file
                // descriptor, so replies written by workers go back into the tunnel this loop
                // reads.
                Intrinsics.checkNotNull(descriptor);
                FileInputStream input = new FileInputStream(descriptor.getFileDescriptor());
                FileOutputStream output = new FileOutputStream(descriptor.getFileDescriptor());
                byte[] buffer = new byte[32767];
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        // Reads of zero or fewer bytes are skipped; only an interrupt or an
                        // exception ends the loop.
                        int length = input.read(buffer);
                        if (length > 0) {
                            UdpDatagram datagram = null;
                            // 28 is a minimal 20-byte IPv4 header plus the 8-byte UDP header, so
                            // shorter reads are never parsed.
                            if (length >= 28) {
                                byte firstByte = buffer[0];
                                if (firstByte >> 4 == 4 && buffer[9] == 17) {
                                    int ihl = (firstByte & 0xf) * 4;
                                    int udpPayloadStart = ihl + 8;
                                    if (length >= udpPayloadStart) {
                                        int srcPort = (buffer[ihl] & 0xff) << 8 | buffer[ihl + 1] & 0xff;
                                        int dstPort = (buffer[ihl + 2] & 0xff) << 8 | buffer[ihl + 3] & 0xff;
                                        // The UDP length field counts its own 8-byte header, so
                                        // adding ihl gives the end offset of the data, capped at
                                        // the bytes read. With ihl 20 and UDP length 40, end is 60
                                        // and the data spans bytes 28 to 59.
                                        int end = Math.min(length, ((buffer[ihl + 4] & 0xff) << 8 | buffer[ihl + 5] & 0xff) + ihl);
                                        if (end > udpPayloadStart) {
                                            datagram = new UdpDatagram(ArraysKt.copyOfRange(buffer, 12, 16), ArraysKt.copyOfRange(buffer, 16, 20), srcPort, dstPort, ArraysKt.copyOfRange(buffer, udpPayloadStart, end));
                                        }
                                    }
                                }
                            }
                            if (datagram == null || datagram.destinationPort != 53) {
                                continue;
                            }
                            service.executor.execute(new DeferredAction(service, datagram, output, 1));
                        }
                    }
                } catch (Exception ex) {
                    // An exception raised after the running flag is cleared ends the loop without
                    // a log line.
                    if (FilterVpnService.running) {
                        Log.w("SafeNestVpn", "dns loop ended", ex);
                    }
                }
                break;
        }
    }
}
