package org.belrotra.signal;

/**
 * An RTC session with its start time and the credentials of both endpoints.
 */
public interface Session {

    /**
     * @return The time marking the beginning of this session.
     */
    long getStartTime();

    /**
     * @return Local connection credentials.
     */
    Credentials getLocal();

    /**
     * @return Remote connection credentials.
     */
    Credentials getRemote();

    /**
     * Credentials describing an endpoint within the session.
     */
    interface Credentials {

        /**
         * @return Endpoint username.
         */
        String getUsername();

        /**
         * @return Endpoint password.
         */
        String getPassword();

        /**
         * @return Candidate type, such as {@code host}.
         */
        String getName();

        /**
         * @return Endpoint IP address.
         */
        String getAddress();

        /**
         * @return Endpoint port.
         */
        int getPort();
    }
}
