package org.belrotra.backend.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's ICE configuration of a call (part of the in-process cloud stand-in).
 */
public class IceConfig implements Parcelable {

    public static final Creator<IceConfig> CREATOR = new Creator<IceConfig>() {
        @Override
        public IceConfig createFromParcel(Parcel in) {
            return new IceConfig(in.createStringArrayList(), in.readString(), in.readString());
        }

        @Override
        public IceConfig[] newArray(int size) {
            return new IceConfig[size];
        }
    };

    private final List<String> urls;
    private final String username;
    private final String password;

    public IceConfig(List<String> urls, String username, String password) {
        this.urls = new ArrayList<>(urls);
        this.username = username;
        this.password = password;
    }

    public List<String> getUrls() {
        return urls;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(urls);
        dest.writeString(username);
        dest.writeString(password);
    }
}
