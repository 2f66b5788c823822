package org.belrotra.signal.impl;

import android.support.annotation.NonNull;

import org.belrotra.signal.Connection;
import org.belrotra.signal.NamedItem;
import org.belrotra.signal.Session;

/**
 * Reports an established connection between this device and a remote.
 */
public interface ConnectionReporter {

    /**
     * @param device The local device.
     * @param remote The connection with the remote.
     * @param session The session with both endpoints.
     */
    void reportEvent(@NonNull NamedItem device, @NonNull Connection remote, @NonNull Session session);
}
