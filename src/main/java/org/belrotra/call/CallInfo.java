/*
 * Holds one call's ID, caller, callee and JSON metadata, and moves them through an Android Parcel,
 * where the metadata travels as its JSON text.
 */
package org.belrotra.call;

import android.os.Parcel;

import org.belrotra.call.api.Frame;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call between two parties, with its metadata.
 */
class CallInfo implements Frame {

    private String id;
    private String caller;
    private String callee;
    private JSONObject metadata;

    CallInfo(String id, String caller, String callee, JSONObject metadata) {
        this.id = id;
        this.caller = caller;
        this.callee = callee;
        this.metadata = metadata;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected CallInfo(Parcel in) {
        this.id = in.readString();
        this.caller = in.readString();
        this.callee = in.readString();
        // Null metadata is written as a null string, so it reads back as null instead of reaching
        // the JSON parser.
        String json = in.readString();
        try {
            this.metadata = json != null ? new JSONObject(json) : null;
        } catch (JSONException e) {
            // Malformed JSON becomes an unchecked exception, so a bad parcel fails construction
            // rather than giving a call without metadata.
            throw new IllegalArgumentException("Malformed call metadata", e);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    public String getCaller() {
        return caller;
    }

    public String getCallee() {
        return callee;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(caller);
        dest.writeString(callee);
        // JSONObject is not Parcelable, so the metadata is flattened to its text here and parsed
        // again on reading.
        dest.writeString(metadata != null ? metadata.toString() : null);
    }
}
