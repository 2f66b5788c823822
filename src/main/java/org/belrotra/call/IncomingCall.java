package org.belrotra.call;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrotra.backend.client.IceConfig;
import org.belrotra.call.api.CallRequest;
import org.belrotra.util.Network;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Incoming call.
 */
class IncomingCall extends CallInfo implements CallRequest {

    public static final Parcelable.Creator<IncomingCall> CREATOR
            = new Parcelable.Creator<IncomingCall>() {
        @Override
        public IncomingCall createFromParcel(Parcel in) {
            return new IncomingCall(in);
        }

        @Override
        public IncomingCall[] newArray(int size) {
            return new IncomingCall[size];
        }
    };

    private Date date;
    private String token;
    private IceConfig iceConfig;
    private boolean trickleIce;

    /**
     * Constructor.
     *
     * @param id     Frame ID.
     * @param caller Caller ID.
     * @param callee Callee ID.
     * @param metadata     Call metadata.
     * @param date   Call date.
     * @param token  Token.
     * @param iceConfig ICE configuration.
     * @param trickleIce Whether candidates are exchanged one by one.
     */
    IncomingCall(String id, String caller, String callee, JSONObject metadata, Date date,
                 String token, IceConfig iceConfig, boolean trickleIce) {
        super(id, caller, callee, metadata);
        this.date = date;
        this.token = token;
        this.iceConfig = iceConfig;
        this.trickleIce = trickleIce;
    }

    /**
     * Fields must be read in the same order writeToParcel writes them: parent fields, then date,
     * token, ICE config and trickle flag.
     */
    protected IncomingCall(Parcel in) {
        super(in);
        this.date = (Date) in.readSerializable();
        this.token = in.readString();
        this.iceConfig = in.readParcelable(IceConfig.class.getClassLoader());
        this.trickleIce = in.readInt() != 0;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String getToken() {
        return this.token;
    }

    @Override
    public String getRemoteSession() {
        // Incoming calls carry no remote session.
        return null;
    }

    @Override
    public boolean isTrickleIce() {
        return trickleIce;
    }

    @Override
    public PeerConnection.IceServer[] getIceServers() {
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        // One server is built per URL, in order; an empty URL list gives an empty array.
        for (String uri : iceConfig.getUrls()) {
            uri = Network.normalizeUrl(uri);
            PeerConnection.IceServer.Builder builder;
            // STUN servers need no credentials.
            if (uri.startsWith("stun:")) {
                builder = PeerConnection.IceServer.builder(uri);
            } else {
                builder = PeerConnection.IceServer.builder(uri)
                        .setUsername(iceConfig.getUsername())
                        .setPassword(iceConfig.getPassword());
            }
            servers.add(builder.createIceServer());
        }
        return servers.toArray(new PeerConnection.IceServer[servers.size()]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parent fields are written first, matching the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(this.date);
        dest.writeString(this.token);
        dest.writeParcelable(this.iceConfig, flags);
        dest.writeInt(this.trickleIce ? 1 : 0);
    }

}
