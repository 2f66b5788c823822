/*
 * Sets up peers for calls, carrying their signaling over a device channel and reporting connection
 * events to the backend; it also hangs up calls through the call API. createCall works out the
 * remote party, builds a SignalChannel and a CallPeer that share the request token as their
 * session id, and starts the peer. The same token also keys the EventReporter, so every connection
 * event a peer reports is filed under the session its signaling uses.
 */
package org.belrotra.call;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import org.belrotra.EventProtos;
import org.belrotra.backend.client.Account;
import org.belrotra.backend.client.AccountManager;
import org.belrotra.backend.client.CallApi;
import org.belrotra.backend.client.SignalingClient;
import org.belrotra.call.api.CallRequest;
import org.belrotra.call.api.CallService;
import org.belrotra.call.api.Frame;
import org.belrotra.device.channel.DeviceChannel;
import org.belrotra.media.api.LocalMedia;
import org.belrotra.media.peer.PeerFactory;
import org.belrotra.signal.Connection;
import org.belrotra.signal.NamedItem;
import org.belrotra.signal.Peer;
import org.belrotra.signal.Session;
import org.belrotra.signal.impl.CallPeer;
import org.belrotra.signal.impl.ConnectionReporter;
import org.json.JSONObject;

/**
 * Cloud call service.
 */
public class CloudCallService extends CallServiceBase implements CallService {

    private static final String TAG = "CloudCallService";

    private DeviceChannel deviceChannel;

    /**
     * Constructor.
     *
     * @param handler Handler instance.
     * @param client SignalingClient instance.
     * @param deviceChannel Device channel instance.
     */
    public CloudCallService(Handler handler, SignalingClient client,
                            DeviceChannel deviceChannel) {
        super(handler, client);
        this.deviceChannel = deviceChannel;
    }

    @Override
    public Peer createCall(LocalMedia localMedia, CallRequest request, Peer.PeerConfigBuilder peerConfig,
                           Peer.PeerListener listener) {
        // The account is looked up through the AccountManager for this service's signaling client.
        Account account = AccountManager.getInstance(client).getAccount();
        // The remote party is whichever side of the call is not the current account.
        String remoteId;
        // For example, with account "A", caller "B" and callee "A", the remote is "B"; with caller
        // "A" and callee "B" it is "B" as well, and an account that matches neither side falls to
        // the else branch, so the remote is the callee.
        if (account.getId().equals(request.getCallee())) {
            remoteId = request.getCaller();
        } else {
            remoteId = request.getCallee();
        }
        SignalChannel signaling = new SignalChannel(handler, request.getToken(), deviceChannel);
        // localMedia is cast to PeerFactory to get its connection factory, so a LocalMedia that is
        // not a PeerFactory fails here with ClassCastException.
        CallPeer peer = new CallPeer(handler, request.getToken(), account.getId(), null,
                signaling, peerConfig, ((PeerFactory) localMedia).getConnectionFactory(),
                new EventReporter(getApi(), request.getToken()));
        // The listener and remote party are set before start(), which runs last, and the started
        // peer is returned to the caller.
        peer.setListener(listener);
        peer.setRemote(remoteId, request.getDate());
        peer.start();
        return peer;
    }

    @Override
    public void hangUp(Frame frame, JSONObject metadata) {
        // The outcome is only logged, so callers of hangUp learn of neither success nor failure.
        getApi().hangUp(frame.getId(), metadata,
                v -> logHangUp(frame, v),
                e -> logHangUpFailure(frame, e));
    }

    private static void logHangUp(Frame frame, Void v) {
        Log.d(TAG, "Call hang up: " + frame.getId());
    }

    private static void logHangUpFailure(Frame frame, Throwable e) {
        Log.e(TAG, "Failed to hang up call: " + frame.getId(), e);
    }

    /**
     * Reports connections for one signaling session: each reportEvent call becomes a CONNECTION
     * event sent to the backend under sessionId.
     */
    private class EventReporter implements ConnectionReporter {

        private final CallApi api;
        private final String sessionId;

        private EventReporter(CallApi api, String sessionId) {
            this.api = api;
            this.sessionId = sessionId;
        }

        @Override
        public void reportEvent(@NonNull NamedItem device, @NonNull Connection remote,
                                @NonNull Session session) {
            try {
                // The event time is the session start time, the local endpoint is identified by
                // the device id and the remote one by the connection id, and the ConnectionInfo is
                // serialized to bytes as the event payload.
                EventProtos.Event e = EventProtos.Event.newBuilder()
                        .setTimestamp(session.getStartTime())
                        .setType(EventProtos.Event.Type.CONNECTION)
                        .setPayload(EventProtos.ConnectionInfo.newBuilder()
                                .setLocal(EventProtos.Endpoint.newBuilder()
                                        .setId(device.getId())
                                        .setAddress(session.getLocal().getAddress())
                                        .setPort(session.getLocal().getPort())
                                        .build())
                                .setRemote(EventProtos.Endpoint.newBuilder()
                                        .setId(remote.getId())
                                        .setAddress(session.getRemote().getAddress())
                                        .setPort(session.getRemote().getPort())
                                        .build())
                                .build()
                                .toByteString())
                        .build();
                // A successful report is ignored and a failed one is logged, so reporting never
                // affects the call.
                api.reportEvent(sessionId, e, EventReporter::ignoreResult, EventReporter::logReportFailure);
            } catch (Exception ex) {
                // Any exception while building or sending the event is logged and swallowed, so
                // the peer calling reportEvent never sees it.
                Log.e(TAG, "Failed to prepare event report.", ex);
            }
        }

        private static void ignoreResult(Void v) {
        }

        private static void logReportFailure(Throwable cause) {
            Log.e(TAG, "Failed to report event.", cause);
        }

    }

}
