/*
 * Pairs two remote channels to one printer, identified by a unique ID and an RMI registry port.
 * init builds a RemoteConnection as the raw channel and a RemoteStatusConnection as the settings
 * channel; both use the same ID and port, but each has its own read timeouts. The public
 * constructors differ only in whether they take a port and timeouts, and fill in the rest from
 * RemoteConnection's defaults. The ConnectionInfo constructor parses a REMOTE_MULTI string
 * instead. getSimpleConnectionName and toString depend on raw being the RemoteConnection that init
 * assigned.
 */
package com.zebra.sdk.remote.comm;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.ConnectionReestablisher;
import com.zebra.sdk.comm.MultichannelConnection;
import com.zebra.sdk.comm.internal.ConnectionInfo;
import com.zebra.sdk.comm.internal.NotMyConnectionDataException;
import com.zebra.sdk.remote.comm.internal.MultichannelRemoteConnectionReestablisher;
import com.zebra.sdk.util.internal.RegexUtil;

import java.util.List;

/**
 * An Multichannel REMOTE connection.
 */
public class MultichannelRemoteConnection extends MultichannelConnection {

    /**
     * Instantiates a new multichannel remote connection with the given connection info.
     *
     * @param connectionInfo the connection info.
     * @throws NotMyConnectionDataException this exception is thrown when
     *         connection info does not belong to this implementation.
     */
    protected MultichannelRemoteConnection(ConnectionInfo connectionInfo) throws NotMyConnectionDataException {
        // The superclass is constructed first. initRemoteConnection then parses the data and calls
        // init; unreadable data throws NotMyConnectionDataException before any channel is built.
        super();
        initRemoteConnection(connectionInfo);
    }

    /**
     * Instantiates a new, non-connected multichannel remote connection.
     *
     * @param uniqueId the unique id of the target printer
     */
    public MultichannelRemoteConnection(String uniqueId) {
        // Both channels get port 11995, a 5000 ms maximum read wait and 1000 ms between reads.
        this(uniqueId, RemoteConnection.DEFAULT_ZEBRA_WEBSERVICES_RMI_PORT, RemoteConnection.DEFAULT_MAX_TIMEOUT_FOR_READ_REMOTE, RemoteConnection.DEFAULT_TIME_TO_WAIT_FOR_MORE_DATA_REMOTE);
    }

    /**
     * Instantiates a new, non-connected multichannel remote connection.
     *
     * @param uniqueId the unique id of the target printer
     * @param port the port number to try connecting to
     */
    public MultichannelRemoteConnection(String uniqueId, int port) {
        // Only the port is chosen; both channels keep the default timeouts.
        this(uniqueId, port, RemoteConnection.DEFAULT_MAX_TIMEOUT_FOR_READ_REMOTE, RemoteConnection.DEFAULT_TIME_TO_WAIT_FOR_MORE_DATA_REMOTE);
    }

    /**
     * Instantiates a new, non-connected multichannel remote connection.
     *
     * @param uniqueId the unique id of the target printer
     * @param maxTimeoutForRead the maximum timeout in milliseconds to wait for a response.
     * @param timeToWaitForMoreData the time to wait in between reads.
     */
    public MultichannelRemoteConnection(String uniqueId, int maxTimeoutForRead, int timeToWaitForMoreData) {
        // The overloads are told apart only by how many ints they take: (id, a, b) reads a and b
        // as timeouts with the default port, while (id, a, b, c) reads a as the port.
        this(uniqueId, RemoteConnection.DEFAULT_ZEBRA_WEBSERVICES_RMI_PORT, maxTimeoutForRead, timeToWaitForMoreData);
    }

    /**
     * Instantiates a new, non-connected multichannel remote connection.
     *
     * @param uniqueId the unique id of the target printer
     * @param port the port number to try connecting to
     * @param maxTimeoutForRead the maximum timeout in milliseconds to wait for a response.
     * @param timeToWaitForMoreData the time to wait in between reads.
     */
    public MultichannelRemoteConnection(String uniqueId, int port, int maxTimeoutForRead, int timeToWaitForMoreData) {
        // The same pair of timeouts is reused for the settings channel.
        this(uniqueId, port, maxTimeoutForRead, timeToWaitForMoreData, maxTimeoutForRead, timeToWaitForMoreData);
    }

    /**
     * Instantiates a new, non-connected multichannel remote connection.
     *
     * @param uniqueId the unique id of the target printer
     * @param maxTimeoutForRead the maximum timeout in milliseconds to wait for a response for the raw channel.
     * @param timeToWaitForMoreData the time to wait in between reads for the raw channel.
     * @param settingsMaxTimeoutForRead the maximum timeout in milliseconds to wait for a response for the settings channel.
     * @param settingsTimeToWaitForMoreData the time to wait in between reads for the settings channel.
     */
    public MultichannelRemoteConnection(String uniqueId, int maxTimeoutForRead, int timeToWaitForMoreData, int settingsMaxTimeoutForRead, int settingsTimeToWaitForMoreData) {
        // Five ints mean two timeout pairs on the default port; the six-int overload below adds
        // the port in second place.
        init(uniqueId, RemoteConnection.DEFAULT_ZEBRA_WEBSERVICES_RMI_PORT, maxTimeoutForRead, timeToWaitForMoreData,
                settingsMaxTimeoutForRead, settingsTimeToWaitForMoreData);
    }

    /**
     * Instantiates a new, non-connected multichannel remote connection.
     *
     * @param uniqueId the unique id of the target printer
     * @param port the port number to try connecting to
     * @param maxTimeoutForRead the maximum timeout in milliseconds to wait for a response for the raw channel.
     * @param timeToWaitForMoreData the time to wait in between reads for the raw channel.
     * @param settingsMaxTimeoutForRead the maximum timeout in milliseconds to wait for a response for the settings channel.
     * @param settingsTimeToWaitForMoreData the time to wait in between reads for the settings channel.
     */
    public MultichannelRemoteConnection(String uniqueId, int port, int maxTimeoutForRead, int timeToWaitForMoreData,
                                        int settingsMaxTimeoutForRead, int settingsTimeToWaitForMoreData) {
        init(uniqueId, port, maxTimeoutForRead, timeToWaitForMoreData, settingsMaxTimeoutForRead, settingsTimeToWaitForMoreData);
    }

    private String getConnectionBuilderPrefix() {
        return "REMOTE_MULTI";
    }

    private void initRemoteConnection(ConnectionInfo connectionInfo) throws NotMyConnectionDataException {

        String myData = connectionInfo.getMyData();

        // Look for this with any letters capitalized and make sure to allow
        // for any whitespace.
        String regex = "^\\s*((?i)" + getConnectionBuilderPrefix() + ":)?([^:]+)(:([\\d]{1,5}))?\\s*$"; // REMOTE_MULTI:uniqueid[:port]

        // The pattern accepts an optional prefix, made case-insensitive by (?i), then an ID
        // without colons, then an optional colon with 1 to 5 digits, with outer whitespace
        // ignored. For example, " remote_multi:PRN01:12000 " gives PRN01 and 12000, and a bare
        // "PRN01" is accepted too.
        List<String> matches = RegexUtil.getMatches(regex, myData);

        // An empty match list means the text did not fit the pattern at all.
        if (matches.isEmpty()) {
            throw new NotMyConnectionDataException("REMOTE Connection doesn't understand " + myData);
        }

        int port = RemoteConnection.DEFAULT_ZEBRA_WEBSERVICES_RMI_PORT;
        // Integer.parseInt throws NumberFormatException on null or empty text, so a string without
        // a port keeps the default 11995.
        try {
            port = Integer.parseInt(matches.get(4));
        } catch (NumberFormatException e) {
            // If this is incorrect for some reason use the default and continue on.
        }

        // Both channels get the default timeouts, because a parsed string cannot carry timeouts.
        init(matches.get(2), port, RemoteConnection.DEFAULT_MAX_TIMEOUT_FOR_READ_REMOTE, RemoteConnection.DEFAULT_TIME_TO_WAIT_FOR_MORE_DATA_REMOTE,
             RemoteConnection.DEFAULT_MAX_TIMEOUT_FOR_READ_REMOTE, RemoteConnection.DEFAULT_TIME_TO_WAIT_FOR_MORE_DATA_REMOTE);
    }

    @Override
    public ConnectionReestablisher getConnectionReestablisher(long timeoutInMs) throws ConnectionException {
        return new MultichannelRemoteConnectionReestablisher(this, timeoutInMs);
    }

    @Override
    public String getSimpleConnectionName() {
        // Every constructor path in this class reaches init, which assigns a RemoteConnection to
        // raw; the cast depends on that. The name returned is the printer's unique ID.
        return ((RemoteConnection) raw).getSimpleConnectionName();
    }

    protected void init(String uniqueId, int port, int maxTimeoutForRead, int timeToWaitForMoreData,
                        int settingsMaxTimeoutForRead, int settingsTimeToWaitForMoreData) {
        // raw and settings are inherited fields. They share the ID and port but read with separate
        // timeouts.
        raw = new RemoteConnection(uniqueId, port, maxTimeoutForRead, timeToWaitForMoreData);
        // Building the settings channel already looks up the RMI portal, whereas the raw channel
        // waits until open.
        settings = new RemoteStatusConnection(uniqueId, port, settingsMaxTimeoutForRead, settingsTimeToWaitForMoreData);
    }

    @Override
    public String toString() {
        // Produces text that the parsing constructor accepts, for example
        // "REMOTE_MULTI:PRN01:11995".
        return getConnectionBuilderPrefix() + ":" + ((RemoteConnection) raw).getUniqueId() + ":" + ((RemoteConnection) raw).getRmiServerPort();
    }
}
