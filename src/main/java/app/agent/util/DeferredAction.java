/*
 * Runs one of three follow-up steps chosen by kind, with first, second and third holding that
 * kind's inputs. Kind 0 runs on the UI thread and acts on a polled time request: approved or
 * denied stop the game and end polling, and anything else reposts the ServiceTask. Kind 1 runs on
 * the VPN executor, resolves one captured DNS query and writes the reply packet into the tunnel.
 * Other kinds show a connection error on MainActivity.
 */
package app.agent.util;

import android.os.Handler;
import android.widget.TextView;

import com.minevel.agent.BlockActivity;
import com.minevel.agent.FilterVpnService;
import com.minevel.agent.MainActivity;

import java.io.FileOutputStream;

import org.json.JSONObject;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Each kind casts first, second and third to different types, so callers must pass them in the
     * order run expects for that kind.
     */
    public DeferredAction(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object none = null;
        switch (kind) {
            case 0: {
                JSONObject request = (JSONObject) first;
                BlockActivity activity = (BlockActivity) this.second;
                Handler handler = activity.mainHandler;
                ServiceTask service = (ServiceTask) this.third;
                String status;
                if (request != null) {
                    // A null request, a missing status (empty string) or any value other than
                    // approved or denied falls to the last branch and polls again in five seconds.
                    status = request.optString("status");
                } else {
                    status = null;
                }
                if (Intrinsics.areEqual(status, "approved") || Intrinsics.areEqual(status, "denied")) {
                    // Both decisions clear running, so only a later ViewUpdateRunnable of kind 1
                    // can start the game again.
                    PopView game = activity.gameView;
                    if (game == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("game");
                        throw null;
                    }
                    game.running = false;
                }
                if (Intrinsics.areEqual(status, "approved")) {
                    TextView statusView = activity.statusView;
                    if (statusView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                    ViewFactory viewBuilder = activity.viewBuilder;
                    if (viewBuilder == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ui");
                        throw null;
                    }
                    statusView.setTextColor(viewBuilder.successColor);
                    // A missing minutes_granted reads as 0. A value of 15 gives the text with +15
                    // minutes, while 0 or less gives the plain yes message.
                    int minutes = request.optInt("minutes_granted");
                    statusView = activity.statusView;
                    if (statusView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                    statusView.setText(minutes > 0 ? "Your parent said yes: +" + minutes + " minutes 🎉" : "Your parent said yes 🎉");
                    // Clearing pendingRequestId drops the stored request id once the request is
                    // decided.
                    activity.pendingRequestId = null;
                    AgentUtilsKt.startSyncService(activity, true);
                    // The block screen closes itself 2.5 seconds later, after the sync service
                    // start is requested.
                    handler.postDelayed(new ActionRunnable(1, activity), 2500L);
                } else if (Intrinsics.areEqual(status, "denied")) {
                    TextView statusView = activity.statusView;
                    if (statusView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                    ViewFactory viewBuilder = activity.viewBuilder;
                    if (viewBuilder == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ui");
                        throw null;
                    }
                    statusView.setTextColor(viewBuilder.errorColor);
                    statusView = activity.statusView;
                    if (statusView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                    statusView.setText("Your parent said not right now.");
                    // A denial neither reposts polling nor closes the screen, so the message stays
                    // shown.
                    activity.pendingRequestId = null;
                } else {
                    handler.postDelayed(service, 5000L);
                }
                break;
            }
            case 1: {
                FilterVpnService service = (FilterVpnService) first;
                UdpDatagram query = (UdpDatagram) this.second;
                FileOutputStream output = (FileOutputStream) this.third;
                Object response;
                try {
                    response = service.resolveQuery(query.data);
                } catch (Throwable error) {
                    response = new Result.Failure(error);
                }
                // A failed lookup yields null, so that query gets no reply and is dropped.
                byte[] reply = (byte[]) (!(response instanceof Result.Failure) ? response : none);
                if (reply != null) {
                    // Builds an IPv4/UDP reply with source and destination swapped.
                    int length = reply.length + 28;
                    byte[] packet = new byte[length];
                    // 69 sets version 4 with a five-word (20-byte) header, matching what the read
                    // loop parses. Byte 8, the time-to-live, is 64, and byte 9 marks UDP with 17.
                    // All other header bytes not written below stay zero.
                    packet[0] = 69;
                    packet[8] = 64;
                    packet[9] = 17;
                    AgentUtilsKt.writeUint16(packet, 2, length);
                    // The reply goes from the query's destination back to its source.
                    System.arraycopy(query.destinationAddress, 0, packet, 12, 4);
                    System.arraycopy(query.sourceAddress, 0, packet, 16, 4);
                    // IPv4 header checksum: one's complement sum of the 16-bit header words.
                    long sum = 0L;
                    // The checksum field at bytes 10–11 is still zero while summing, as the sum
                    // requires. For example, a sum of 0x1A2B3 folds to 0xA2B3 + 0x1 = 0xA2B4, and
                    // its complement 0x5D4B is stored.
                    for (int j = 0; j < 20; j += 2) {
                        sum += (long) AgentUtilsKt.readUint16(packet, j);
                    }
                    while (true) {
                        long carry = sum >> 16;
                        if (carry == 0L) {
                            break;
                        }
                        sum = (sum & 0xffffL) + carry;
                    }
                    AgentUtilsKt.writeUint16(packet, 10, (int) (~sum & 0xffffL));
                    // Bytes 20–23 hold the UDP ports and 24–25 the UDP length, the answer plus 8
                    // header bytes. Bytes 26–27, the UDP checksum, stay zero, which IPv4 UDP reads
                    // as no checksum.
                    AgentUtilsKt.writeUint16(packet, 20, query.destinationPort);
                    AgentUtilsKt.writeUint16(packet, 22, query.sourcePort);
                    AgentUtilsKt.writeUint16(packet, 24, reply.length + 8);
                    System.arraycopy(reply, 0, packet, 28, reply.length);
                    // Many executor tasks write to this one stream, so the lock keeps each packet
                    // in a single write. A failed write is ignored and that reply is lost.
                    synchronized (output) {
                        try {
                            output.write(packet);
                        } catch (Throwable ignored) {
                        }
                    }
                }
                break;
            }
            default: {
                TextView statusView = (TextView) first;
                MainActivity activity = (MainActivity) this.second;
                Throwable error = (Exception) this.third;
                ViewFactory ui = activity.ui;
                if (ui == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ui");
                    throw null;
                }
                statusView.setTextColor(ui.errorColor);
                // third must be an Exception. Its message, or Couldn't connect. when it has none,
                // is shown in the error color.
                String message = error.getMessage();
                statusView.setText(message == null ? "Couldn't connect." : message);
                break;
            }
        }
    }
}
